package com.alsarel.tulip.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Size;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.alsarel.tulip.Activity.SelfieCameraActivity;
import com.alsarel.tulip.Activity.SelfieUpdateActivity;
import com.alsarel.tulip.R;
import com.alsarel.tulip.StandIn;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import app.chat.SelfieHelpDialog;
import app.util.AppPreferences;

/**
 * The camera selfie: CameraX binds the front camera Robolectric's camera shadows provide. Those
 * shadows deliver no frames, so the live checks never open the shutter.
 */
@RunWith(RobolectricTestRunner.class)
public class SelfieCameraTest {

    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    /** A front camera with JPEG, YUV and preview sizes no larger than the screen. */
    private static void frontCamera() {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 270);
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
        shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[]{0});
        StreamConfigurationMapBuilder sizes = StreamConfigurationMapBuilder.newBuilder();
        // the HAL formats of JPEG (BLOB), preview (IMPLEMENTATION_DEFINED) and YUV_420_888
        for (int format : new int[]{0x21, 0x22, 0x23}) {
            sizes.addOutputSize(format, new Size(640, 480)).addOutputSize(format, new Size(320, 240));
        }
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, sizes.build());
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera("1", characteristics);
    }

    @Test
    public void cameraScreenOpensOnTheFrontCameraWithItsHelp() throws Exception {
        frontCamera();
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Member.logIn(1);
        SelfieUpdateActivity update = Robolectric.buildActivity(SelfieUpdateActivity.class).setup().get();
        Member.tap(update.findViewById(R.id.selfie_update_button));
        Intent cameraIntent = shadowOf(update).getNextStartedActivityForResult().intent;
        assertEquals(SelfieCameraActivity.class.getName(), cameraIntent.getComponent().getClassName());

        SelfieCameraActivity camera = Robolectric.buildActivity(SelfieCameraActivity.class, cameraIntent).setup().get();
        StandIn.waitFor(() -> help(camera) != null);
        Member.tap(help(camera).getDialog().findViewById(R.id.ok_button));
        StandIn.waitFor(() -> help(camera) == null);
        assertTrue(AppPreferences.isStopShowSelfieHelp());
        assertFalse(camera.isFinishing());
        // the shutter stays locked until the live checks pass
        Member.tap(camera.findViewById(R.id.shutterButton));
        assertNull(camera.photoBitmap);
    }

    private static DialogFragment help(SelfieCameraActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SelfieHelpDialog && ((DialogFragment) fragment).getDialog() != null) {
                return (DialogFragment) fragment;
            }
        }
        return null;
    }
}
