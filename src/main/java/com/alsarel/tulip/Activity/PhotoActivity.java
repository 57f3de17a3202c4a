/*
 * Lets the user pick a photo, crop it in a separate screen, optionally check the cropped image for
 * a single, centred, upright, open-eyed face, and upload it as the profile photo. A pick goes
 * through the storage-permission request and the system chooser, then to CropActivity.
 * CropActivity's result is handled in onActivityResult, which loads the cropped bitmap from
 * private storage and copies the source image beside it. Face checking runs asynchronously and
 * stores its outcome in faceResult, which the next button reads before uploading. Detection
 * thresholds come from AppPreferences when the activity is created, and are read again once the
 * profile-status call succeeds.
 */
package com.alsarel.tulip.Activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.alsarel.tulip.R;
import com.alsarel.tulip.TULIP;
import com.alsarel.tulip.Type.TulipType;
import com.alsarel.tulip.Type.TulipUser;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

import com.google.mlkit.vision.common.InputImage;

import app.landmark.Face;
import com.google.mlkit.vision.face.FaceDetection;
import app.landmark.FaceDetectorOptions;
import app.landmark.FaceLandmark;

import app.util.AppPreferences;
import app.util.Callback;
import app.util.ResultCallback;
import app.util.TulipUtils;

import app.image.ImagePicker;

/**
 * Holds the photo step's state across several asynchronous callbacks. cropBitmap, originalFile and
 * cropOriginFile are all filled by the crop result, and all three are released in onDestroy.
 */
public class PhotoActivity extends TulipActivity {
    /**
     * Decoded cropped image; it is shown as a circular preview and is the image passed to face
     * detection. It is recycled before each new pick and on destroy.
     */
    Bitmap cropBitmap;
    /**
     * Private copy of the picked source image made by copyUriToOriginalFile; it is null when that
     * copy failed, and the next button then refuses to upload.
     */
    File originalFile;
    /**
     * Cropped image file written under the fixed name that onActivityResult reads back; it is
     * uploaded together with originalFile.
     */
    File cropOriginFile;

    /**
     * True when getTempPhotos returned data or after an upload succeeded; when true, the next
     * button calls postTempPhoto before putTempPhotoApp.
     */
    boolean registered = false;
    boolean ready = false;

    /**
     * Outcome of the last face check. 0 means passed or not yet checked, 1 means no face, 2 means
     * the face is too narrow, 3 means a landmark is off-centre, 4 means the head is turned too
     * far, 5 means an eye is closed, and 9 means more than one face.
     */
    int faceResult = 0;

    ImageView croppedPreview;
    CropImageView cropImageView;

    /**
     * These thresholds are read when the instance is created, before onCreate runs, and are
     * overwritten in loadContent once checkProfileStatus succeeds.
     */
    int detectMode = AppPreferences.getFaceDetectApplyLevel();
    int maxPitchAngle = AppPreferences.getMaxHeadAngleX();
    int maxYawAngle = AppPreferences.getMaxHeadAngleY();
    float minFaceWidth = AppPreferences.getMinFaceRatio();
    float minEyeOpenProb = AppPreferences.getMinEyeOpenProb();

    /**
     * Blocking variant of showDetectErrorToast, used when next is pressed while faceResult is
     * nonzero. A code without a branch here, such as 0, shows nothing.
     */
    private void showDetectErrorDialog() {
        if (faceResult == 1) {
            TulipUtils.showAlertDialog(this, getString(R.string.photo_detect_no_face));
        } else if (faceResult == 2) {
            TulipUtils.showAlertDialog(this, getString(R.string.photo_detect_small_face));
        } else if (faceResult == 3) {
            TulipUtils.showAlertDialog(this, getString(R.string.photo_detect_covered_face));
        } else if (faceResult == 4) {
            TulipUtils.showAlertDialog(this, getString(R.string.photo_detect_dropped_face));
        } else if (faceResult == 5) {
            TulipUtils.showAlertDialog(this, getString(R.string.photo_detect_closed_eyes));
        } else if (faceResult == 9) {
            TulipUtils.showAlertDialog(this, getString(R.string.photo_detect_multi_face));
        }
    }

    /**
     * Copies the picked image into private storage under a fixed name, so each pick overwrites the
     * previous copy. JPEG and PNG bytes are copied unchanged. Any other type is decoded and
     * re-encoded as JPEG at quality 95, so the stored file name says .jpg regardless of source
     * format. Returns null when copying failed.
     */
    private File copyUriToOriginalFile(Uri uri) {
        try {
            InputStream in = getContentResolver().openInputStream(uri);
            FileOutputStream out = openFileOutput("2ulip_original_origin.jpg", Context.MODE_PRIVATE);

            // A null content type (unknown) falls into the decode-and-re-encode branch, not the
            // byte copy.
            String contentType = getContentResolver().getType(uri);
            if (contentType != null && (contentType.contentEquals("image/jpeg") || contentType.contentEquals("image/png"))) {
                byte[] buffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = in.read(buffer)) != -1) {
                    out.write(buffer, 0, bytesRead);
                }
            } else {
                // decodeStream returns null for data it cannot decode; the following compress call
                // then throws, and the catch removes the partial file.
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
            }

            out.close();
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            // Removes whatever was partly written, so a failed copy leaves no stale file under the
            // fixed name.
            new File(getFilesDir(), "2ulip_original_origin.jpg").delete();
            return null;
        }

        return new File(getFilesDir(), "2ulip_original_origin.jpg");
    }

    /**
     * Runs ML face detection on the cropped bitmap and sets faceResult. It returns before the
     * result is known, so faceResult keeps its old value until the success listener runs.
     */
    private void detectFaces(Bitmap bitmap) {
        // The rotation argument is 0 because any rotation chosen in the cropper is already part of
        // the bitmap's pixels.
        InputImage input = InputImage.fromBitmap(bitmap, 0);

        FaceDetectorOptions options =
                new FaceDetectorOptions.Builder()
                        .setPerformanceMode(2)
                        .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
                        .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
                        .setMinFaceSize(0.25f)
                        .build();

        // The listeners run later, on completion. A failure leaves faceResult unchanged.
        FaceDetection.getClient(options).process(input)
                        .addOnSuccessListener(
                                new OnSuccessListener<List<Face>>() {
                                    @Override
                                    public void onSuccess(List<Face> faces) {
                                        // Reset first so that a photo that passes every check
                                        // clears the error from an earlier pick.
                                        faceResult = 0;
                                        if (faces.size() == 0) {
                                            faceResult = 1;
                                            showDetectErrorToast();
                                        } else if (faces.size() == 1) {
                                            Face face = faces.get(0);

                                            // landmark check
                                            FaceLandmark leftEyeLandmark = face.getLandmark(FaceLandmark.LEFT_EYE);
                                            // The box width is divided by a fixed 512. For
                                            // example, a 160-pixel-wide box gives 0.3125, which
                                            // passes when minFaceWidth is 0.3 and fails when it is
                                            // 0.35. The ratio is computed here but only compared
                                            // after the landmark, angle and eye checks.
                                            float faceWidthRatio = ((float) face.getBoundingBox().width() / 512f);
                                            // A landmark the detector could not place is skipped
                                            // rather than treated as a failure.
                                            if (leftEyeLandmark != null) {
                                                PointF pos = leftEyeLandmark.getPosition();
                                                // The eyes must lie within 0.9 × 256 ≈ 230 pixels of
                                                // the frame centre. The mouth bottom may lie up to the full
                                                // 256.
                                                if (!isPointNearCenter(pos, 0.9f)) {
                                                    faceResult = 3;
                                                    showDetectErrorToast();
                                                    return;
                                                }
                                            }
                                            FaceLandmark rightEyeLandmark = face.getLandmark(FaceLandmark.RIGHT_EYE);
                                            if (rightEyeLandmark != null) {
                                                PointF pos = rightEyeLandmark.getPosition();
                                                if (!isPointNearCenter(pos, 0.9f)) {
                                                    faceResult = 3;
                                                    showDetectErrorToast();
                                                    return;
                                                }
                                            }
                                            FaceLandmark mouthBottomLandmark = face.getLandmark(FaceLandmark.MOUTH_BOTTOM);
                                            if (mouthBottomLandmark != null) {
                                                PointF pos = mouthBottomLandmark.getPosition();
                                                if (!isPointNearCenter(pos, 1.0f)) {
                                                    faceResult = 3;
                                                    showDetectErrorToast();
                                                    return;
                                                }
                                            }

                                            // Pitch must lie within ±maxPitchAngle inclusive. With
                                            // a limit of 20, a pitch of 20.0 passes and 20.5 sets
                                            // code 4. Yaw below uses the same rule with its own
                                            // limit.
                                            float pitch = face.getHeadEulerAngleX();
                                            if (pitch > maxPitchAngle || pitch < -maxPitchAngle) {
                                                faceResult = 4;
                                                showDetectErrorToast();
                                                return;
                                            }
                                            float yaw = face.getHeadEulerAngleY();
                                            if (yaw > maxYawAngle || yaw < -maxYawAngle) {
                                                faceResult = 4;
                                                showDetectErrorToast();
                                                return;
                                            }
                                            // The eye-open probability is null when classification
                                            // produced none, and the check is then skipped. With
                                            // minEyeOpenProb at 0.4, a value of 0.35 sets code 5.
                                            if (face.getRightEyeOpenProbability() != null && face.getRightEyeOpenProbability() < minEyeOpenProb) {
                                                faceResult = 5;
                                                showDetectErrorToast();
                                                return;
                                            }
                                            if (face.getLeftEyeOpenProbability() != null && face.getLeftEyeOpenProbability() < minEyeOpenProb) {
                                                faceResult = 5;
                                                showDetectErrorToast();
                                                return;
                                            }
                                            // Checks run in a fixed order and each failure returns
                                            // at once, so a photo with several problems reports
                                            // only the first one: landmarks, then pitch, yaw, eyes
                                            // and width.
                                            if (faceWidthRatio < minFaceWidth) {
                                                faceResult = 2;
                                                showDetectErrorToast();
                                                return;
                                            }
                                        } else {
                                            // Two or more detected faces are rejected without
                                            // inspecting any of them.
                                            faceResult = 9;
                                            showDetectErrorToast();
                                        }
                                    }
                                })
                        .addOnFailureListener(
                                new OnFailureListener() {
                                    @Override
                                    public void onFailure(Exception e) {

                                    }
                                }
                        );
    }

    /**
     * Opens the picker only after the storage permission is granted. If a system prompt is needed,
     * the answer arrives in onRequestPermissionsResult under the same request code 8002.
     */
    private void requestPickPermission() {
        TulipUtils.requestStoragePermission(this,
                8002, new Callback() {
                    @Override
                    public void onComplete() {
                        openPhotoPicker();
                    }
                });
    }

    // true when the point lies within 256 * rate of (256, 256)
    private boolean isPointNearCenter(PointF pos, float rate) {
        // Euclidean distance from (256, 256). For example, an eye at (400, 300) is about 150.6
        // away, within 230.4 at rate 0.9. An eye at (480, 256) is 224 away, which also passes,
        // while one at (256, 0) is 256 away and fails at 0.9 but passes at 1.0.
        double dist = Math.sqrt((pos.x - 256) * (pos.x - 256) + (pos.y - 256) * (pos.y - 256));
        if (dist > (256 * rate)) return false;

        return true;
    }

    /**
     * The wildcard type together with EXTRA_MIME_TYPES narrows the choice to JPEG and PNG in apps
     * that honour the extra. The result returns to onActivityResult with request code 200.
     */
    private void openPhotoPicker() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"image/jpeg", "image/png"});
        startActivityForResult(Intent.createChooser(intent, getString(R.string.choose_photo_picker)), 200);
    }

    /**
     * Non-blocking message shown directly from the detection callback. The code-to-message mapping
     * matches showDetectErrorDialog.
     */
    private void showDetectErrorToast() {
        if (faceResult == 1) {
            TulipUtils.showToast(this, getString(R.string.photo_detect_no_face));
        } else if (faceResult == 2) {
            TulipUtils.showToast(this, getString(R.string.photo_detect_small_face));
        } else if (faceResult == 3) {
            TulipUtils.showToast(this, getString(R.string.photo_detect_covered_face));
        } else if (faceResult == 4) {
            TulipUtils.showToast(this, getString(R.string.photo_detect_dropped_face));
        } else if (faceResult == 5) {
            TulipUtils.showToast(this, getString(R.string.photo_detect_closed_eyes));
        } else if (faceResult == 9) {
            TulipUtils.showToast(this, getString(R.string.photo_detect_multi_face));
        }
    }

    @Override
    protected void initViews() {
        super.initViews();

        croppedPreview = findViewById(R.id.cropped_preview);
        croppedPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestPickPermission();
            }
        });
        Button photoSelectButton = findViewById(R.id.photo_select_button);
        photoSelectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestPickPermission();
            }
        });

        Button cwRotateButton = findViewById(R.id.cw_rotate_button);
        cwRotateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // CropImageView rotates clockwise by the given degrees.
                cropImageView.rotateImage(90);
            }
        });

        Button ccwRotateButton = findViewById(R.id.ccw_rotate_button);
        ccwRotateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A 270-degree clockwise turn equals a quarter turn the other way.
                cropImageView.rotateImage(270);
            }
        });

        Button nextButton = findViewById(R.id.next_button);
        Button prevButton = findViewById(R.id.prev_button);

        cropImageView = findViewById(R.id.crop_image_view);
        // The cropper area stays hidden and the loading state stays on until an image URI has
        // finished loading into the view.
        cropImageView.setOnSetImageUriCompleteListener(new CropImageView.OnSetImageUriCompleteListener() {
            @Override
            public void onSetImageUriComplete(CropImageView view, Uri uri, Exception error) {
                View cropperWrapper = findViewById(R.id.cropper_wrapper);
                cropperWrapper.setVisibility(View.VISIBLE);
                PhotoActivity.this.setLoading(false);
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An upload needs both the decoded crop and the copied source; cropOriginFile is
                // not checked here.
                if (cropBitmap != null && originalFile != null) {
                    // When detectMode is not 2, detection never runs, so faceResult keeps its
                    // previous value.
                    if (faceResult == 0) {
                        PhotoActivity.this.setLoading(true);
                        ResultCallback uploadCallback = new ResultCallback() {
                            @Override
                            public void onFail(TulipType data) {
                                PhotoActivity.this.setLoading(false);
                                TulipUtils.showToast(PhotoActivity.this, getString(R.string.network_error_retry));
                            }

                            @Override
                            public void onSuccess(TulipType data) {
                                // Marks the user as registered, so a later retry on this screen
                                // goes through postTempPhoto first.
                                registered = true;
                                PhotoActivity.this.setLoading(false);

                                logEvent("Signup", "signup_move_finish");
                                PhotoActivity.this.getEventLogger().logEvent("fb_mobile_complete_registration");

                                // After the upload, the user record is fetched so that the
                                // verified flag stored in AppPreferences decides which screen
                                // comes next.
                                TULIP.getReporter().getMyUser(new ResultCallback() {
                                    @Override
                                    public void onFail(TulipType data) {
                                        TulipUtils.showToast(PhotoActivity.this, getString(R.string.network_error_retry));
                                    }

                                    @Override
                                    public void onSuccess(TulipType data) {
                                        TulipUser user = (TulipUser) data;
                                        AppPreferences.setUserVerified(user.verified);

                                        // Both branches start the same next screen and close this
                                        // one; the primary-list case first shows a non-cancelable
                                        // welcome dialog and waits for OK.
                                        if (TulipUtils.isInPrimaryList()) {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(PhotoActivity.this);
                                                    builder.setMessage(getString(R.string.photo_welcome_join_text))
                                                    .setCancelable(false)
                                                    .setPositiveButton(getString(R.string.dialog_ok_button), new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int i) {
                                                            dialogInterface.dismiss();
                                                            startActivity(TulipUtils.createIntentForState(AppPreferences.getUserVerified(), PhotoActivity.this));
                                                            finish();
                                                        }
                                                    });
                                            AlertDialog alertDialog = builder.create();
                                            alertDialog.show();
                                        } else {
                                            startActivity(TulipUtils.createIntentForState(AppPreferences.getUserVerified(), PhotoActivity.this));
                                            finish();
                                        }

                                    }
                                });
                            }
                        };

                        // An already registered user has postTempPhoto called first, and the photo
                        // is uploaded only when that succeeds. Otherwise the upload happens
                        // directly. Both paths end in uploadCallback.
                        if (registered) {
                            TULIP.getReporter().postTempPhoto(new ResultCallback() {
                                @Override
                                public void onFail(TulipType data) {
                                    PhotoActivity.this.setLoading(false);
                                    TulipUtils.showToast(PhotoActivity.this, getString(R.string.network_error_retry));
                                }

                                @Override
                                public void onSuccess(TulipType data) {
                                    TULIP.getReporter().putTempPhotoApp(originalFile, cropOriginFile, uploadCallback);
                                }
                            });
                        } else {
                            TULIP.getReporter().putTempPhotoApp(originalFile, cropOriginFile, uploadCallback);
                        }
                    } else {
                        showDetectErrorDialog();
                    }
                } else {
                    TulipUtils.showToast(PhotoActivity.this, getString(R.string.no_photo));
                }
            }
        });

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Navigation back is decided by TulipUtils from the verified state, with 20 passed
                // as its argument.
                TulipUtils.navigateByVerified(PhotoActivity.this, 20);
            }
        });

        // Clears the loading state set at the start of loadContent once the views are ready.
        setLoading(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            if (requestCode == 9998) {
                try {
                    // CropActivity's output is read back from private storage under a fixed file
                    // name, not from the result intent.
                    FileInputStream in = openFileInput("2ulip_crop_origin.jpg");
                    cropBitmap = BitmapFactory.decodeStream(in);
                    in.close();

                    cropOriginFile = new File(getFilesDir(), "2ulip_crop_origin.jpg");
                    // The source URI comes from the crop result's imageURL extra. A failed copy
                    // leaves originalFile null, and next then reports no photo.
                    originalFile = copyUriToOriginalFile(Uri.parse(data.getStringExtra("imageURL")));
                    // Face checking runs only when the preference level is 2; with any other
                    // level, the photo is accepted without detection.
                    if (detectMode == 2) {
                        detectFaces(cropBitmap);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Views may not be bound yet if initViews has not run, so they are looked up again
                // here.
                if (croppedPreview == null) croppedPreview = findViewById(R.id.cropped_preview);
                croppedPreview.setImageBitmap(TulipUtils.toCircularBitmap(cropBitmap));
                setLoading(false);

                if (cropImageView == null) {
                    cropImageView = findViewById(R.id.crop_image_view);
                }
            } else if (requestCode == 200) {
                setLoading(true);
                // Frees the previous crop before a new one replaces it; the next button is
                // unusable until the new crop arrives, because cropBitmap is null.
                if (cropBitmap != null) {
                    cropBitmap.recycle();
                    cropBitmap = null;
                }
                // The picked URI is passed to CropActivity as a string extra, and the same extra
                // comes back in the crop result.
                Uri imageUri = ImagePicker.getPickedImageUri(this, data);
                Intent intent = new Intent(PhotoActivity.this, CropActivity.class);
                intent.putExtra("imageURL", imageUri.toString());
                startActivityForResult(intent, 9998);
            }
        } else {
            // Covers every cancelled or failed result, so the loading indicator never stays stuck
            // after backing out of the picker or cropper.
            setLoading(false);
        }
    }

    @Override
    public void onBackPressed() {
        if (TulipUtils.confirmExitOnBack(this)) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);

        loadContent();
    }

    @Override
    protected void onDestroy() {
        if (cropBitmap != null) {
            cropBitmap.recycle();
            cropBitmap = null;
        }
        if (originalFile != null) {
            originalFile.delete();
            originalFile = null;
        }
        if (cropOriginFile != null) {
            cropOriginFile.delete();
            cropOriginFile = null;
        }

        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 8002) {
            TulipUtils.handleMediaPermissionResult(this, permissions, grantResults, new Callback() {
                @Override
                public void onComplete() {
                    openPhotoPicker();
                }
            });
        }
    }

    @Override
    protected void loadContent() {
        this.setLoading(true);
        this.setupToolbarWithoutMenu(getString(R.string.photo_process), false);

        TULIP.getReporter().getTempPhotos(new ResultCallback() {
            @Override
            public void onFail(TulipType data) {
                TulipUtils.showToast(PhotoActivity.this, getString(R.string.network_error_retry));
                // The views are still built after a failure, so the screen stays usable with
                // registered left false.
                PhotoActivity.this.initViews();
            }

            @Override
            public void onSuccess(TulipType data) {
                // Any non-null result counts as an existing temporary photo, which marks the user
                // as registered.
                if (data != null) registered = true;
                PhotoActivity.this.initViews();
            }
        });

        TULIP.getReporter().checkProfileStatus(new ResultCallback() {
            @Override
            public void onFail(TulipType data) {

            }

            @Override
            public void onSuccess(TulipType data) {
                // Replaces the values read at construction. A detection that already ran keeps the
                // result produced under the old thresholds.
                detectMode = AppPreferences.getFaceDetectApplyLevel();
                maxPitchAngle = AppPreferences.getMaxHeadAngleX();
                maxYawAngle = AppPreferences.getMaxHeadAngleY();
                minFaceWidth = AppPreferences.getMinFaceRatio();
                minEyeOpenProb = AppPreferences.getMinEyeOpenProb();
            }
        });

    }
}
