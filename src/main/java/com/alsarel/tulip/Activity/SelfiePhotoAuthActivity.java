/*
 * Takes a selfie with the front camera and uploads a reduced copy as the user's auth photo.
 * initViews disables the shutter and asks for camera permission. startCamera then obtains the
 * CameraX provider, and bindCamera attaches a preview and an image capture to this activity's
 * lifecycle before enabling the shutter. A tap disables the shutter, captures one image, converts
 * it to a bitmap and hands it to uploadAuthPhoto, which shrinks it, writes it to a private file
 * and uploads that file. Every failure after a tap, from capture to the server's answer,
 * re-enables the shutter so the user can try again.
 */
package com.alsarel.tulip.Activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;
import com.alsarel.tulip.R;
import com.alsarel.tulip.TULIP;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.ExecutionException;

import org.json.JSONObject;

import app.util.AppPreferences;
import app.util.ImageConverter;
import app.util.TulipUtils;

/**
 * Self authentication for an album photo: takes a selfie with the front camera and uploads it as
 * the auth photo. On success the photo-auth status becomes 1 (uploaded), which SelfieAlbumDialog
 * reads when it comes back to the front, and this screen closes.
 */
public class SelfiePhotoAuthActivity extends TulipActivity {
    private PreviewView previewView;
    private Button shutterButton;
    /**
     * Null until bindCamera runs; takePhoto ignores taps while it is null.
     */
    private ImageCapture imageCapture;
    private ListenableFuture<ProcessCameraProvider> cameraProviderFuture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selfie_photo_auth);
        loadContent();
    }

    @Override
    protected void loadContent() {
        initViews();
    }

    @Override
    protected void initViews() {
        super.initViews();
        setToolbar("", true);

        previewView = findViewById(R.id.photo_auth_preview);
        shutterButton = findViewById(R.id.photo_auth_shutter_button);
        // The shutter stays off until the camera is bound.
        shutterButton.setEnabled(false);
        shutterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePhoto();
            }
        });

        // The request code 8003 must match the check in onRequestPermissionsResult. startCamera is
        // handed over as the action to run once permission is granted, here or from that result.
        TulipUtils.requestCameraPermission(this, 8003, getString(R.string.camera_permission_rationale), this::startCamera);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Answers to other request codes are left to the superclass call above.
        if (requestCode == 8003) {
            TulipUtils.handleCameraPermissionResult(this, permissions, grantResults, this::startCamera);
        }
    }

    private void startCamera() {
        cameraProviderFuture = ProcessCameraProvider.getInstance(this);
        // The listener runs on the main thread executor, so binding the camera and enabling the
        // shutter happen on the UI thread. By the time it runs the future is complete, so get()
        // does not block.
        cameraProviderFuture.addListener(new Runnable() {
            @Override
            public void run() {
                try {
                    bindCamera(cameraProviderFuture.get());
                } catch (ExecutionException | InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }, ContextCompat.getMainExecutor(this));
    }

    private void bindCamera(ProcessCameraProvider cameraProvider) {
        Preview preview = new Preview.Builder().build();
        preview.setSurfaceProvider(previewView.getSurfaceProvider());
        imageCapture = new ImageCapture.Builder()
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                .build();

        // Clearing any earlier bindings first means a repeated startCamera replaces the old
        // preview and capture instead of adding to them.
        cameraProvider.unbindAll();
        cameraProvider.bindToLifecycle(this, CameraSelector.DEFAULT_FRONT_CAMERA, preview, imageCapture);
        // Enabling the shutter only here guarantees imageCapture is set by the time a tap reaches
        // takePhoto.
        shutterButton.setEnabled(true);
    }

    private void takePhoto() {
        if (imageCapture == null) {
            return;
        }
        // One photo at a time: the shutter comes back only when this one has failed.
        shutterButton.setEnabled(false);
        imageCapture.takePicture(ContextCompat.getMainExecutor(this), new ImageCapture.OnImageCapturedCallback() {
            @Override
            public void onCaptureSuccess(ImageProxy image) {
                Bitmap bitmap = ImageConverter.toBitmapFromPlane(image, true);
                // The ImageProxy is closed right after conversion, releasing its buffer so the
                // camera can capture again.
                image.close();
                uploadAuthPhoto(bitmap);
            }

            @Override
            public void onError(ImageCaptureException exception) {
                TulipUtils.showToast(SelfiePhotoAuthActivity.this, getString(R.string.selfie_photo_auth_camera_error));
                shutterButton.setEnabled(true);
            }
        });
    }

    /**
     * The photo goes up small: wider shots are scaled to 512 px wide, keeping the aspect ratio,
     * and saved as JPEG at quality 80.
     */
    private void uploadAuthPhoto(Bitmap bitmap) {
        // A failed conversion gives null; the user gets the camera error and the shutter back.
        if (bitmap == null) {
            TulipUtils.showToast(this, getString(R.string.selfie_photo_auth_camera_error));
            shutterButton.setEnabled(true);
            return;
        }
        if (bitmap.getWidth() > 512) {
            // For example, a 1080 x 1440 frame gives a ratio of 0.474 and a 512 x 682 bitmap; a
            // frame 512 px wide or narrower is kept as is.
            double ratio = 512d / bitmap.getWidth();
            bitmap = Bitmap.createScaledBitmap(bitmap, 512, (int) (bitmap.getHeight() * ratio), false);
        }
        // authFile names the same path that openFileOutput writes to, since that method creates
        // files in getFilesDir(); each attempt overwrites the previous photo.
        File authFile = new File(getFilesDir(), "auth_small_photo.jpg");
        try {
            FileOutputStream outputStream = openFileOutput("auth_small_photo.jpg", MODE_PRIVATE);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            TulipUtils.showToast(this, getString(R.string.selfie_photo_auth_camera_error));
            shutterButton.setEnabled(true);
            return;
        }

        setLoading(true);
        TULIP.getReporter().uploadAuthSmallPhoto(authFile, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                setLoading(false);
                // Only status 0 counts as accepted; any other status shows the failure alert and
                // lets the user shoot again.
                if (TulipUtils.getJsonInt(response, "status") == 0) {
                    AppPreferences.setPhotoAuthStatus(1);
                    setResult(RESULT_OK);
                    finish();
                } else {
                    TulipUtils.showAlertDialog(SelfiePhotoAuthActivity.this, getString(R.string.selfie_photo_auth_fail));
                    shutterButton.setEnabled(true);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Both failure overloads, for a text body and for a JSON body, are handled alike,
                // so neither leaves the shutter disabled.
                setLoading(false);
                TulipUtils.showToast(SelfiePhotoAuthActivity.this, getString(R.string.network_error_retry));
                shutterButton.setEnabled(true);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                setLoading(false);
                TulipUtils.showToast(SelfiePhotoAuthActivity.this, getString(R.string.network_error_retry));
                shutterButton.setEnabled(true);
            }
        });
    }
}
