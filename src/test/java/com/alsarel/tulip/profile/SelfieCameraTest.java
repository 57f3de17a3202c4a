/*
 * Drives the selfie flow end to end under Robolectric. A shadow front camera is registered, camera
 * permission is granted and a member logs in; then the update screen's button must start the
 * camera screen for a result. On the camera screen the help dialog is dismissed and the shutter is
 * shown to do nothing before the live checks. A run of synthetic portraits is then pushed through
 * the screen's private analyzeFrame as fake YUV_420_888 ImageProxy objects, which Frame builds
 * from a Bitmap and answering wraps. The camera must be registered before the activity is built,
 * so that CameraX finds it when it binds.
 */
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
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.Image;
import android.os.Looper;
import android.util.Size;
import android.view.View;

import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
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

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.Map;

import app.chat.SelfieHelpDialog;
import app.util.AppPreferences;

/**
 * The camera selfie: CameraX binds the front camera Robolectric's camera shadows provide. Those
 * shadows deliver no frames, so the test hands frames to the screen's own frame analysis.
 */
@RunWith(RobolectricTestRunner.class)
public class SelfieCameraTest {

    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    /** A front camera with JPEG, YUV and preview sizes no larger than the screen. */
    private static void frontCamera() {
        // The characteristics start empty and are filled through the shadow; CameraX reads them
        // when it binds.
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        // A front-facing sensor mounted at 270 degrees.
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 270);
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
        // The single capability is the value of
        // REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE.
        shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[]{0});
        StreamConfigurationMapBuilder sizes = StreamConfigurationMapBuilder.newBuilder();
        // the HAL formats of JPEG (BLOB), preview (IMPLEMENTATION_DEFINED) and YUV_420_888
        for (int format : new int[]{0x21, 0x22, 0x23}) {
            // Each of the three formats gets both sizes, so capture, preview and analysis can each
            // pick 640x480 or 320x240.
            sizes.addOutputSize(format, new Size(640, 480)).addOutputSize(format, new Size(320, 240));
        }
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, sizes.build());
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CAMERA_SERVICE);
        // The camera is added under id "1" and is the only one added here, so it is the front
        // camera that CameraX can select.
        shadowOf(manager).addCamera("1", characteristics);
    }

    @Test
    public void cameraScreenOpensOnTheFrontCameraWithItsHelpAndTakesThePictureAfterABlinkAndTurns() throws Exception {
        frontCamera();
        // Permission is granted up front so the camera screen can bind without a runtime prompt.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Member.logIn();
        SelfieUpdateActivity update = Robolectric.buildActivity(SelfieUpdateActivity.class).setup().get();
        Member.tap(update.findViewById(R.id.selfie_update_button));
        // The update screen must start the camera for a result, not with a plain start; this same
        // intent then builds the camera screen so it sees the same extras.
        Intent cameraIntent = shadowOf(update).getNextStartedActivityForResult().intent;
        assertEquals(SelfieCameraActivity.class.getName(), cameraIntent.getComponent().getClassName());

        SelfieCameraActivity camera = Robolectric.buildActivity(SelfieCameraActivity.class, cameraIntent).setup().get();
        // help() returns the dialog only once its Dialog exists, so this waits until the help is
        // actually on screen.
        StandIn.waitFor(() -> help(camera) != null);
        // As the next three lines check, OK dismisses the help, records the stop-showing
        // preference and leaves the camera screen open.
        Member.tap(help(camera).getDialog().findViewById(R.id.ok_button));
        StandIn.waitFor(() -> help(camera) == null);
        assertTrue(AppPreferences.isStopShowSelfieHelp());
        assertFalse(camera.isFinishing());
        // the shutter stays locked until the live checks pass
        View shutter = camera.findViewById(R.id.shutterButton);
        Member.tap(shutter);
        // No bitmap was captured, which shows the tap was ignored.
        assertNull(camera.photoBitmap);

        // with the server's parameters in (no fast mode): eyes open, a blink, the head turned to
        // one side, to the front, to the other side, and to the front again
        StandIn.waitFor(() -> !(boolean) field(camera, "isFastAuth"));
        // The six frames share the first two arguments and differ only in the last two, following
        // the order in the comment above.
        for (Bitmap frame : new Bitmap[] {PhotoTest.portrait(800, true, true, 0), PhotoTest.portrait(800, true, false, 0),
                PhotoTest.portrait(800, true, true, 70), PhotoTest.portrait(800, true, true, 0),
                PhotoTest.portrait(800, true, true, -70), PhotoTest.portrait(800, true, true, 0)}) {
            analyze(camera, frame);
        }
        // the shutter now takes the picture (and stays off while it is checked)
        Member.tap(shutter);
        // A disabled shutter is taken as the sign that the capture started.
        StandIn.waitFor(() -> !shutter.isEnabled());
    }

    /**
     * getDeclaredField searches only the object's own runtime class, not its superclasses; any
     * reflection failure is rethrown unchecked, so the helper can be called inside the lambdas
     * given to waitFor.
     */
    public static Object field(Object object, String name) {
        try {
            Field field = object.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Hands the picture to the screen's frame analysis as CameraX's image analysis does: upright, YUV_420_888. */
    private static void analyze(SelfieCameraActivity camera, Bitmap picture) throws Exception {
        // Rotation 0 tells the analysis that the frame is already upright.
        ImageInfo info = answering(ImageInfo.class, Map.of("getRotationDegrees", 0));
        // Only getImage and getImageInfo answer; every other ImageProxy method gets null from the
        // proxy.
        ImageProxy image = answering(ImageProxy.class, Map.of("getImage", new Frame(picture), "getImageInfo", info));
        Method analyzeFrame = SelfieCameraActivity.class.getDeclaredMethod("analyzeFrame", ImageProxy.class);
        analyzeFrame.setAccessible(true);
        // Any exception thrown inside analyzeFrame arrives wrapped in InvocationTargetException
        // and fails the test.
        analyzeFrame.invoke(camera, image);
        // Idling the main looper runs whatever the analysis posted to the main thread before the
        // next frame arrives, so frames are judged in order.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The interface with the methods named answering as given (the others do nothing). */
    private static <T> T answering(Class<T> type, Map<String, Object> answers) {
        // Answers are looked up by method name alone, so overloads share one answer; an unlisted
        // method returns null, which throws NullPointerException when the declared return type is
        // primitive.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> answers.get(method.getName())));
    }

    /** A camera frame of the picture in YUV_420_888 (chroma at half resolution). */
    private static final class Frame extends Image {
        private final int width;
        private final int height;
        /**
         * Y, U and V planes in that order, each packed with no row padding.
         */
        private final byte[][] planes;

        Frame(Bitmap picture) {
            width = picture.getWidth();
            height = picture.getHeight();
            int[] pixels = new int[width * height];
            picture.getPixels(pixels, 0, width, 0, 0, width, height);
            // Each chroma plane holds a quarter of the luma size, which needs an even width and
            // height so that every 2x2 block has exactly one U and one V sample.
            planes = new byte[][] {new byte[width * height], new byte[width * height / 4], new byte[width * height / 4]};
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int color = pixels[y * width + x];
                    // BT.601 luma weights: for example (200, 100, 50) gives 59.8 + 58.7 + 5.7 =
                    // 124.2, stored as 124.
                    float luma = 0.299f * Color.red(color) + 0.587f * Color.green(color) + 0.114f * Color.blue(color);
                    planes[0][y * width + x] = (byte) Math.round(luma);
                    // Only the top-left pixel of each 2x2 block sets the chroma; the other three
                    // are not averaged in.
                    if (x % 2 == 0 && y % 2 == 0) {
                        // The index evaluates as ((y / 2) * width) / 2 + x / 2; with width 4,
                        // pixel (2, 2) lands at 4 / 2 + 1 = 3, row 1 column 1 of the 2-wide plane.
                        // U for (200, 100, 50) is (50 - 124.2) / 1.772 + 128 ≈ 86.
                        planes[1][y / 2 * width / 2 + x / 2] = (byte) Math.round((Color.blue(color) - luma) / 1.772f + 128);
                        // V for the same pixel is (200 - 124.2) / 1.402 + 128 ≈ 182; values above
                        // 127 become negative Java bytes with the same bit pattern.
                        planes[2][y / 2 * width / 2 + x / 2] = (byte) Math.round((Color.red(color) - luma) / 1.402f + 128);
                    }
                }
            }
        }

        @Override
        public Plane[] getPlanes() {
            // Luma rows are width bytes long and chroma rows half that, matching the layout the
            // constructor built.
            return new Plane[] {plane(planes[0], width), plane(planes[1], width / 2), plane(planes[2], width / 2)};
        }

        private static Plane plane(byte[] bytes, int rowStride) {
            return new Plane() {
                @Override
                public int getRowStride() {
                    return rowStride;
                }

                @Override
                public int getPixelStride() {
                    // A pixel stride of 1 marks the chroma as planar rather than interleaved.
                    return 1;
                }

                @Override
                public ByteBuffer getBuffer() {
                    // Wrapping anew on each call returns a buffer at position 0, so every reader
                    // starts from the first byte.
                    return ByteBuffer.wrap(bytes);
                }
            };
        }

        @Override
        public int getFormat() {
            return ImageFormat.YUV_420_888;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public long getTimestamp() {
            return 0;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        /**
         * Nothing to release: the planes are plain heap arrays.
         */
        @Override
        public void close() {
        }
    }

    private static DialogFragment help(SelfieCameraActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // A SelfieHelpDialog with no Dialog does not count, so the helper returns null both
            // before the dialog is shown and after it is dismissed.
            if (fragment instanceof SelfieHelpDialog && ((DialogFragment) fragment).getDialog() != null) {
                return (DialogFragment) fragment;
            }
        }
        return null;
    }
}
