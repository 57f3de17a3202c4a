/*
 * Lets the user replace the profile selfie, either by handing off to a camera activity or by
 * picking a gallery photo that must pass a chain of face checks before SelfieAlbumDialog opens.
 * loadContent fetches the current photo and a set of tuning values from the reporter, and the
 * tuning is copied into faceAnalyzer, which the crop and quality checks read. A picked photo flows
 * through saveOriginalPhoto, detectFace, checkPhotoQuality and analyzePhoto. The three ML Kit
 * requests in analyzePhoto write shared boolean flags and count pendingChecks down. proceedIfValid
 * reads those flags once the count reaches zero, and each failed check ends the flow with an alert
 * dialog.
 */
package com.alsarel.tulip.Activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.chat.SelfieAlbumDialog;
import app.util.AppPreferences;
import app.util.FaceCropper;
import app.util.ResultCallback;
import app.util.TulipUtils;

import com.bumptech.glide.Glide;
import com.alsarel.tulip.R;
import com.alsarel.tulip.TULIP;
import com.alsarel.tulip.Type.Photo;
import com.alsarel.tulip.Type.SelfieParameters;
import com.alsarel.tulip.Type.TulipAmpli;
import com.alsarel.tulip.Type.TulipType;
import com.google.mlkit.vision.common.InputImage;
import app.landmark.Face;
import app.landmark.FaceDetector;
import app.landmark.FaceDetectorOptions;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.label.ImageLabel;
import com.google.mlkit.vision.label.ImageLabeler;
import com.google.mlkit.vision.label.ImageLabeling;
import com.google.mlkit.vision.label.defaults.ImageLabelerOptions;
import com.google.mlkit.vision.pose.Pose;
import com.google.mlkit.vision.pose.PoseDetection;
import com.google.mlkit.vision.pose.PoseDetector;
import com.google.mlkit.vision.pose.PoseLandmark;
import com.google.mlkit.vision.pose.defaults.PoseDetectorOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

public class SelfieUpdateActivity extends TulipActivity {
    /**
     * Set from the reporter's profile photo result in loadContent, which also copies its status,
     * URL and selfie flag into AppPreferences.
     */
    Photo photo;
    /**
     * Assigned from saveOriginalPhoto even when saving failed, because that method returns the
     * path regardless.
     */
    public File originalFile;
    /**
     * originalBitmap is the upright copy scaled to at most 1024 px wide, or null after a failed
     * save. portraitBitmap is set in detectFace just before analyzePhoto reads it.
     */
    public Bitmap originalBitmap, portraitBitmap;
    /**
     * Copied from the server's photo record when the profile photo loads.
     */
    public boolean isAuth;
    private FaceDetector faceDetector;
    private ImageLabeler imageLabeler;
    private PoseDetector poseDetector;

    /**
     * One cropper is shared by every check. Its tuning fields are overwritten when the album
     * selfie parameters arrive, so checks that run before that response use whatever values it
     * already holds.
     */
    private FaceCropper faceAnalyzer = new FaceCropper();

    /**
     * isDarkPhoto is written in detectFace and read by checkPhotoQuality. isBlockedByMouthOrSkin
     * comes from the mouth-crop labeling and is read by proceedIfValid.
     */
    boolean isDarkPhoto = false, isBlockedByMouthOrSkin = false;
    /**
     * Written by the asynchronous pose and labeling callbacks and read only by proceedIfValid once
     * every check has reported.
     */
    boolean isHandBlocked = false, isHatBlocked = false, isSunglassesBlocked = false, isHandRaised = false;

    // Number of asynchronous checks still running; the last one to finish calls proceedIfValid().
    int pendingChecks = 3;

    /**
     * Compared with a strict greater-than against each hand landmark's in-frame likelihood, so
     * exactly 0.7 does not count.
     */
    float minHandLikelihood = 0.7f;
    float minMouthConfidence = 0.5f;
    /**
     * handThreshold equals the labeler's own 0.1 cutoff from initImageLabeler, so nearly any
     * returned "hand" label sets the flag, while hat and sunglasses labels need more than 0.9.
     */
    float handThreshold = 0.1f, hatThreshold = 0.9f, sunglassesThreshold = 0.9f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before loadContent, because initViews looks up views in it.
        setContentView(R.layout.activity_selfie_update);
        loadContent();
    }

    /**
     * Rotation 0 is passed because saveOriginalPhoto has already turned the bitmap upright.
     * Exactly one face is required, and every rejection shows its own message and stops the flow.
     */
    private void detectFace(Bitmap bitmap) {
        InputImage image = InputImage.fromBitmap(bitmap, 0);
        faceDetector.process(image)
                .addOnSuccessListener(faces -> {
                    if (faces.size() == 0) {
                        showError(getString(R.string.selfie_select_album_no_face));
                        return;
                    }
                    if (faces.size() > 1) {
                        showError(getString(R.string.selfie_select_album_multiple_faces));
                        return;
                    }
                    final Face face = faces.get(0);
                    // Darkness is judged on the eye-to-mouth crop only, not on the whole photo.
                    Bitmap faceBitmap = faceAnalyzer.cropFace(bitmap, face, FaceCropper.CropMode.EYE_TO_MOUTH);
                    isDarkPhoto = faceAnalyzer.isTooDark(faceBitmap);
                    // checkPhotoQuality shows its own error and returns false on the first failed
                    // test, so analyzePhoto runs only for a photo that passes all of them.
                    if (checkPhotoQuality(bitmap.getWidth(), bitmap.getHeight(), face, true)) {
                        // Must be assigned before analyzePhoto, which builds its portrait input
                        // image from this field.
                        portraitBitmap = faceAnalyzer.cropFace(bitmap, face, FaceCropper.CropMode.PORTRAIT_MILD);
                        analyzePhoto(bitmap, face);
                    }
                })
                .addOnFailureListener(e -> showError(getString(R.string.selfie_select_album_multiple_faces)));
    }

    /**
     * Errors have a fixed priority, and only the first one is shown. Any hand, raised-hand or
     * mouth/skin block comes first, then sunglasses, then hat. For example, with both hat and
     * sunglasses flags true, only the sunglasses message appears. The server's skip flag waives
     * only the first group, so sunglasses and hat are still enforced.
     */
    private void proceedIfValid() {
        if (!AppPreferences.isSkipFaceBlockDetection() && (isHandBlocked || isHandRaised || isBlockedByMouthOrSkin)) {
            showError(getString(R.string.selfie_select_album_block_face));
        } else if (isSunglassesBlocked) {
            showError(getString(R.string.selfie_select_album_wear_sunglasses));
        } else if (isHatBlocked) {
            showError(getString(R.string.selfie_select_album_wear_hat));
        } else {
            SelfieAlbumDialog.newInstance().show(getSupportFragmentManager(), null);
        }
    }

    /**
     * The photo is read twice because the EXIF parser consumes its own stream. The bitmap is
     * rotated upright, then scaled down to 1024 px wide while keeping the aspect ratio, so
     * 4032x3024 becomes 1024x768. It is saved as JPEG at quality 80. On any exception the method
     * still returns the file path, and originalBitmap is null.
     */
    private File saveOriginalPhoto(Uri photoUri) {
        try {
            InputStream inputStream = getContentResolver().openInputStream(photoUri);
            FileOutputStream fos = openFileOutput("2ulip_original_origin.jpg", MODE_PRIVATE);
            InputStream exifStream = getContentResolver().openInputStream(photoUri);
            int exRotate = TulipUtils.getExifRotationDegrees(new androidx.exifinterface.media.ExifInterface(exifStream).getAttributeInt(androidx.exifinterface.media.ExifInterface.TAG_ORIENTATION, 1));
            exifStream.close();
            originalBitmap = TulipUtils.rotateBitmap(BitmapFactory.decodeStream(inputStream), exRotate);
            if (originalBitmap.getWidth() > 1024) {
                double ratio = 1024d / originalBitmap.getWidth();
                // With filter false the scale uses no bilinear smoothing. The height is truncated
                // by the int cast, so 3000x4001 gives ratio 0.341333 and a height of 1365.
                originalBitmap = Bitmap.createScaledBitmap(originalBitmap, 1024, (int) (originalBitmap.getHeight() * ratio), false);
            }
            originalBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            fos.close();
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            originalBitmap = null;
        }
        // Built outside the try, so the same path comes back whether or not the write succeeded;
        // callers must check originalBitmap instead.
        return new File(getFilesDir(), "2ulip_original_origin.jpg");
    }

    private void updateMouthSkinFlag(List<ImageLabel> segments) {
        // Starts as blocked and clears only when a mouth, skin or flesh label scores above
        // minMouthConfidence. An empty segment list therefore counts as blocked.
        isBlockedByMouthOrSkin = true;
        for (ImageLabel segment : segments) {
            String label = segment.getText().toLowerCase();
            float confidence = segment.getConfidence();
            // Labels are lower-cased and matched by substring, so any label containing "skin"
            // counts. The confidence must be strictly above 0.5: a "Skin" label at 0.6 clears the
            // flag, but one at exactly 0.5 does not.
            if ((label.contains("mouth") || label.contains("skin") || label.contains("flesh"))
                    && confidence > minMouthConfidence) {
                isBlockedByMouthOrSkin = false;
            }
        }
    }

    /**
     * Resets all three flags first so results from an earlier photo cannot carry over. Labels must
     * match exactly after lower-casing, unlike the substring match in the mouth check. For
     * example, "Hand" at 0.15 sets isHandBlocked, while "Hat" at exactly 0.9 does not, because the
     * test is strict.
     */
    private void updateObjectFlags(List<ImageLabel> segments) {
        isHandBlocked = false;
        isHatBlocked = false;
        isSunglassesBlocked = false;
        for (ImageLabel segment : segments) {
            String label = segment.getText().toLowerCase();
            float confidence = segment.getConfidence();
            if (label.equals("hand") && confidence > handThreshold)
                isHandBlocked = true;
            if (label.equals("hat") && confidence > hatThreshold)
                isHatBlocked = true;
            if (label.equals("sunglasses") && confidence > sunglassesThreshold)
                isSunglassesBlocked = true;
        }
    }

    /**
     * Reads shoulders 11 and 12 and the thumb, index and pinky points from 17 to 22. In image
     * coordinates a smaller y means higher, so a hand point above its shoulder with likelihood
     * over minHandLikelihood (0.7) sets isHandRaised. If any point is null the flag keeps the
     * false value set by analyzePhoto.
     */
    private void updateHandRaisedFlag(Pose pose) {
        PoseLandmark leftShoulder = pose.getPoseLandmark(11);
        PoseLandmark rightShoulder = pose.getPoseLandmark(12);
        PoseLandmark leftThumb = pose.getPoseLandmark(21);
        PoseLandmark leftIndex = pose.getPoseLandmark(19);
        PoseLandmark leftPinky = pose.getPoseLandmark(17);
        PoseLandmark rightThumb = pose.getPoseLandmark(22);
        PoseLandmark rightIndex = pose.getPoseLandmark(20);
        PoseLandmark rightPinky = pose.getPoseLandmark(18);
        // All eight landmarks must be present. The else-if chain stops at the first hand point
        // that qualifies. For example, a left thumb at y=300 with a left shoulder at y=420 and
        // likelihood 0.8 sets the flag without checking the rest.
        if (leftShoulder != null && rightShoulder != null && leftThumb != null && leftIndex != null
                && leftPinky != null && rightThumb != null && rightIndex != null && rightPinky != null) {
            // A hand point seen above its shoulder with enough likelihood counts as blocking the face.
            if (leftThumb.getPosition().y < leftShoulder.getPosition().y && leftThumb.getInFrameLikelihood() > minHandLikelihood) {
                isHandRaised = true;
            } else if (leftIndex.getPosition().y < leftShoulder.getPosition().y && leftIndex.getInFrameLikelihood() > minHandLikelihood) {
                isHandRaised = true;
            } else if (leftPinky.getPosition().y < leftShoulder.getPosition().y && leftPinky.getInFrameLikelihood() > minHandLikelihood) {
                isHandRaised = true;
            } else if (rightThumb.getPosition().y < rightShoulder.getPosition().y && rightThumb.getInFrameLikelihood() > minHandLikelihood) {
                isHandRaised = true;
            } else if (rightIndex.getPosition().y < rightShoulder.getPosition().y && rightIndex.getInFrameLikelihood() > minHandLikelihood) {
                isHandRaised = true;
            } else if (rightPinky.getPosition().y < rightShoulder.getPosition().y && rightPinky.getInFrameLikelihood() > minHandLikelihood) {
                isHandRaised = true;
            } else {
                // Reached only when no hand point qualifies, which clears any earlier true value.
                isHandRaised = false;
            }
        }
    }

    private void analyzePhoto(Bitmap bitmap, Face face) {
        // Relies on detectFace having set portraitBitmap just before this call.
        InputImage facePortraitImage = InputImage.fromBitmap(portraitBitmap, 0);
        InputImage faceImage = InputImage.fromBitmap(bitmap, 0);
        Bitmap mouthBitmap = faceAnalyzer.cropFace(bitmap, face, FaceCropper.CropMode.MOUTH);
        InputImage mouthImage = InputImage.fromBitmap(mouthBitmap, 0);
        // Reset before the three requests start, because each callback decrements it and only the
        // one that reaches zero calls proceedIfValid(). A failure decrements it too, so a failed
        // request still lets the result be shown.
        pendingChecks = 3;
        // Cleared here because updateHandRaisedFlag leaves the flag untouched when the pose is
        // null or incomplete.
        isHandRaised = false;
        // The pose detector runs on the full bitmap because shoulder and hand points lie outside the
        // face crop.
        poseDetector.process(faceImage)
                .addOnSuccessListener((Pose p) -> {
                    // A null pose skips the update, so the flag stays false from the reset above.
                    if (p != null)
                        updateHandRaisedFlag(p);
                    if (--pendingChecks == 0)
                        proceedIfValid();
                })
                .addOnFailureListener((Exception e) -> {
                    if (--pendingChecks == 0)
                        proceedIfValid();
                });
        // The image labeler runs on the mouth crop for the skin check. On failure the photo counts as
        // not blocked.
        imageLabeler
                .process(mouthImage)
                .addOnSuccessListener((List<ImageLabel> segments) -> {
                    updateMouthSkinFlag(segments);
                    if (--pendingChecks == 0)
                        proceedIfValid();
                })
                .addOnFailureListener((Exception e) -> {
                    isBlockedByMouthOrSkin = false;
                    if (--pendingChecks == 0)
                        proceedIfValid();
                });
        // The same labeler client serves a second request, on the portrait crop. Its labels feed
        // the hand, hat and sunglasses flags, while the mouth crop's labels feed only the skin
        // check.
        imageLabeler
                .process(facePortraitImage)
                .addOnSuccessListener((List<ImageLabel> segments) -> {
                    updateObjectFlags(segments);
                    if (--pendingChecks == 0)
                        proceedIfValid();
                })
                .addOnFailureListener((Exception e) -> {
                    if (--pendingChecks == 0)
                        proceedIfValid();
                });
    }

    private void requestCameraPermission() {
        // The request code 8003 has to match the branch in onRequestPermissionsResult, which opens
        // the camera after the permission is granted.
        TulipUtils.requestCameraPermission(this, 8003, getString(R.string.camera_permission_rationale), this::openCamera);
    }

    private void requestStoragePermission() {
        // Used only below API 33. Its request code 8002 must match onRequestPermissionsResult,
        // which then opens the picker.
        TulipUtils.requestStoragePermission(this, 8002, this::openPhotoPicker);
    }

    /**
     * Tests run in a fixed order, and only the first failure's message is shown. Brightness comes
     * from isDarkPhoto, which detectFace sets just before calling this. The bounds and centre
     * tests take the full bitmap's width and height, not a crop's.
     */
    private boolean checkPhotoQuality(int width, int height, Face face, boolean check) {
        if (isDarkPhoto) {
            showError(getString(R.string.selfie_select_album_dark_photo));
            return false;
        } else if (faceAnalyzer.isEyesClosed(face)) {
            showError(getString(R.string.selfie_select_album_close_eyes));
            return false;
        } else if (faceAnalyzer.isPoseOutOfRange(face)) {
            showError(getString(R.string.selfie_select_album_face_front));
            return false;
        } else if (faceAnalyzer.isRollOutOfRange(face)) {
            showError(getString(R.string.selfie_select_album_tilt_head));
            return false;
        } else if (faceAnalyzer.isOutOfBounds(width, height, face)) {
            showError(getString(R.string.selfie_select_album_face_too_close));
            return false;
        } else if (faceAnalyzer.isOffCenterTilt(width, height, face)){
            showError(getString(R.string.selfie_select_album_face_not_center));
            return false;
        }
        return true;
    }

    private void openCamera() {
        TULIP.getReporter().checkUserStatus(12);
        Intent intent = new Intent(this, SelfieCameraActivity.class);
        // On RESULT_OK for this request code, onActivityResult closes this screen as well.
        startActivityForResult(intent, 9997);
    }

    private void openPhotoPicker() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        // The type filter accepts any image, but the extra narrows the choice to JPEG and PNG. The
        // chooser's result shares request code 9996 with the API 33 photo picker, so both arrive
        // in one branch.
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg", "image/png"});
        startActivityForResult(Intent.createChooser(intent, getString(R.string.choose_photo_picker)), 9996);
    }

    @Override
    protected void initViews() {
        super.initViews();

        final int photoStatus = AppPreferences.getPhotoStatus();
        final String photoUrl = AppPreferences.getProfilePhotoUrl();
        View statusDiv = findViewById(R.id.selfie_status_wrapper);
        TextView statusTxt = findViewById(R.id.selfie_status_text);
        ImageView profileView = findViewById(R.id.selfie_cropped_preview);
        ImageView authTag = findViewById(R.id.selfie_photo_auth_mark);

        if (AppPreferences.getUserVerified() != 5)
            setToolbar("", true);
        // Gender 0 picks the man placeholder; any other value picks the woman placeholder.
        final int drawable = AppPreferences.getUserGender() == 0 ? R.drawable.photo_man : R.drawable.photo_woman;
        // An empty URL shows only the placeholder and always hides the authentication mark.
        if (photoUrl.length() > 0) {
            Glide.with(this)
                    .load(TulipUtils.resolveImageUrl(photoUrl))
                    .circleCrop()
                    .placeholder(drawable)
                    .into(profileView);
            if (AppPreferences.getShowPhotoAuthMark() == true && AppPreferences.isSelfie()) {
                authTag.setVisibility(View.VISIBLE);
            } else {
                authTag.setVisibility(View.GONE);
            }
        } else {
            profileView.setImageResource(drawable);
            authTag.setVisibility(View.GONE);
        }
        // Outside the primary list the banner is hidden. Inside it, status 1 shows rejected and 2
        // shows in review, 0 and 3 hide it, and any other value leaves its visibility unchanged.
        if (TulipUtils.isInPrimaryList()) {
            if (photoStatus == 0) {
                statusDiv.setVisibility(View.GONE);
            } else if (photoStatus == 1) {
                statusDiv.setVisibility(View.VISIBLE);
                statusTxt.setText(getString(R.string.photo_modify_status_rejected));
            } else if (photoStatus == 2) {
                statusDiv.setVisibility(View.VISIBLE);
                statusTxt.setText(getString(R.string.photo_modify_status_in_review));
            } else if (photoStatus == 3) {
                statusDiv.setVisibility(View.GONE);
            }
        } else {
            statusDiv.setVisibility(View.GONE);
        }

        findViewById(R.id.selfie_update_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TulipAmpli.track("settings: tulip camera started");
                TULIP.getReporter().checkUserStatus(30);
                requestCameraPermission();
            }
        });
        findViewById(R.id.selfie_select_album_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TulipAmpli.track("settings: photo selection started");
                // When the server has blocked album selection, an alert replaces the picker.
                if (AppPreferences.isBlockSelectAlbum())
                    TulipUtils.showAlertDialog(SelfieUpdateActivity.this, getString(R.string.selfie_block_select_album_alert));
                else {
                    TULIP.getReporter().checkUserStatus(31);
                    // From API 33 the system photo picker is launched directly with no storage
                    // permission. It uses request code 9996, so its result takes the same path as
                    // the older picker.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        Intent intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
                        startActivityForResult(intent, 9996);
                    } else
                        requestStoragePermission();
                }
            }
        });
        initFaceDetector();
        initImageLabeler();
        initPoseDetector();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 9997) {
            if (resultCode == RESULT_OK) {
                finish();
            }
        } else if (requestCode == 9996) {
            if (resultCode == RESULT_OK) {
                TulipAmpli.track("settings: photo selection completed");
                Uri uri = data.getData();
                try {
                    originalFile = saveOriginalPhoto(uri);
                    if (originalBitmap != null)
                        detectFace(originalBitmap);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                TulipAmpli.track("settings: photo selection canceled");
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each request code is dispatched back to the action that asked for the permission.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 8003) {
            TulipUtils.handleCameraPermissionResult(this, permissions, grantResults, this::openCamera);
        } else if (requestCode == 8002) {
            TulipUtils.handleMediaPermissionResult(this, permissions, grantResults, this::openPhotoPicker);
        }
    }

    @Override
    protected void loadContent() {
        initViews();

        TULIP.getReporter()
                .getProfilePhoto(
                        new ResultCallback() {
                            @Override
                            public void onFail(TulipType obj) {
                                TulipUtils.showToast(SelfieUpdateActivity.this, getString(R.string.network_error_retry));
                                finish();
                            }

                            @Override
                            public void onSuccess(TulipType obj) {
                                // The exact class comparison means a subclass of Photo is treated
                                // as a failure.
                                if (obj.getClass() == Photo.class) {
                                    photo = (Photo) obj;
                                    AppPreferences.setPhotoStatus(photo.photoStatus);
                                    AppPreferences.setProfilePhotoUrl(photo.smallPhoto1);
                                    AppPreferences.setSelfie(photo.is_selfie);
                                    isAuth = photo.is_auth;
                                    // Redraws the screen from the preferences just written above.
                                    initViews();
                                } else {
                                    TulipUtils.showToast(SelfieUpdateActivity.this, getString(R.string.network_error_retry));
                                    finish();
                                }
                            }
                        });
        TULIP.getReporter()
                .getAlbumSelfieParameters(
                        new ResultCallback() {
                            @Override
                            public void onFail(TulipType obj) {
                            }

                            @Override
                            public void onSuccess(TulipType obj) {
                                // Copies the server tuning into faceAnalyzer, which every later
                                // crop and quality check uses. The two preference flags are read
                                // later by the album button and by proceedIfValid.
                                if (obj.getClass() == SelfieParameters.class) {
                                    SelfieParameters params = (SelfieParameters) obj;
                                    faceAnalyzer.eyeSpanScale = params.cropRadiusToEyeDistanceRatio;
                                    faceAnalyzer.faceSizeRatio = params.minFaceDistanceRadiusRatio;
                                    faceAnalyzer.faceWidthRatio = params.safeMarginFaceDistanceRadiusRatio;
                                    faceAnalyzer.centerTolerance = params.minFaceCenterMarginRadiusRatio;
                                    faceAnalyzer.chinOffsetRatio = params.centerPointVerticalAdjustment;
                                    faceAnalyzer.pitchOffsetRatio = params.portraitVerticalAdjustment;
                                    faceAnalyzer.maxPitch = params.maxHeadUpAngleX;
                                    faceAnalyzer.maxPitchLow = params.maxHeadDownAngleX;
                                    faceAnalyzer.maxYaw = params.maxHeadAngleY;
                                    faceAnalyzer.maxRoll = params.maxHeadAngleZ;
                                    faceAnalyzer.darkThreshold = params.darknessThresholdLuminance;
                                    faceAnalyzer.tiltRatio = params.faceCornerMildness;
                                    faceAnalyzer.eyeOpenProbability = params.eyeOpenProbability;
                                    AppPreferences.setBlockSelectAlbum(params.blockSelectAlbum);
                                    AppPreferences.setSkipFaceBlockDetection(params.skipFaceBlockDetection);
                                }
                            }
                        });
    }

    private void initFaceDetector() {
        // Landmarks and classification are enabled for every face. The minimum face size of 0.3
        // is, in ML Kit terms, the smallest head width as a fraction of the image width.
        final FaceDetectorOptions options = new FaceDetectorOptions.Builder()
                .setPerformanceMode(1)
                .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
                .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
                .setMinFaceSize(0.3F)
                .enableTracking()
                .build();
        faceDetector = FaceDetection.getClient(options);
    }

    private void initImageLabeler() {
        // Labels below 0.1 confidence are dropped before either labeling callback sees them.
        ImageLabelerOptions labelerOptions = new ImageLabelerOptions.Builder().setConfidenceThreshold(0.1f).build();
        imageLabeler = ImageLabeling.getClient(labelerOptions);
    }

    private void initPoseDetector() {
        PoseDetectorOptions options = new PoseDetectorOptions.Builder()
                .setDetectorMode(2)
                .build();
        poseDetector = PoseDetection.getClient(options);
    }

    private void showError(String errorMessage) {
        // Every error in this flow ends in a modal alert, and no retry is started.
        TulipUtils.showAlertDialog(this, errorMessage);
    }
}
