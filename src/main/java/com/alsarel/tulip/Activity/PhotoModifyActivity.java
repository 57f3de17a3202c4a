/*
 * Lets the user replace their profile photo. Tapping the preview asks for storage permission,
 * opens a gallery chooser (request 200) and hands the pick to CropActivity (request 9998); the
 * crop is then read back from a fixed private file and the original is copied into another.
 * Depending on preference settings, the crop goes through face detection, and the outcome in
 * detectResult decides whether the save button uploads both files. loadContent fetches the current
 * photo, and initViews runs both then and on every resume, re-binding all listeners each time;
 * onDestroy deletes both files and recycles the bitmap.
 */
package com.alsarel.tulip.Activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.alsarel.tulip.R;
import com.alsarel.tulip.TULIP;
import com.alsarel.tulip.Type.Photo;
import com.alsarel.tulip.Type.TulipType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.landmark.Face;
import app.landmark.FaceDetectorFactory;
import app.landmark.FaceDetectorOptions;
import app.landmark.FaceLandmark;

import com.google.mlkit.vision.common.InputImage;

import app.util.AppPreferences;
import app.util.Callback;
import app.util.ResultCallback;
import app.util.TulipUtils;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import app.image.ImagePicker;

public class PhotoModifyActivity extends TulipActivity {
  ImageView previewView;
  /**
   * Non-null only after a crop result arrives, so it also serves as the "unsaved change" flag
   * checked by the back button and the save button.
   */
  Bitmap croppedBitmap;
  /**
   * Both point to fixed names inside getFilesDir(), so each new pick overwrites the previous
   * files.
   */
  File originalFile, cropFile;
  Photo photo;

  // facedetect
  int detectResult = 0; //0 success, 1 no face, 2 small face, 3 covered face, 4 dropped face, 5 closed eye, 9 multiple
  int modifyMode = AppPreferences.getFaceDetectApplyLevel(); // 2 always detect, 1 detect unless skipped by skipCode

  /**
   * The pitch and yaw limits are applied symmetrically, so a limit of 20 accepts angles from -20
   * to 20. These five settings are read from AppPreferences once, when the activity object is
   * built.
   */
  int maxHeadPitch = AppPreferences.getMaxHeadAngleX();

  int maxHeadYaw = AppPreferences.getMaxHeadAngleY();

  float minFaceWidthRatio = AppPreferences.getMinFaceRatio();

  float minEyeScore = AppPreferences.getMinEyeOpenProb();

  int skipCode = AppPreferences.getUserVerified(); // 101 and 108 skip face detection when modifyMode is 1

  // request code 200 - gallery

  private void showFaceErrorDialog() {
    // Shows the same messages as showFaceError, but as dialogs; it is used when the user tries to
    // save. A result of 0, or any code not listed, shows nothing.
    if (detectResult == 1)
      TulipUtils.showAlertDialog(this, getString(R.string.photo_detect_no_face));
    else if (detectResult == 2)
      TulipUtils.showAlertDialog(this, getString(R.string.photo_detect_small_face));
    else if (detectResult == 3)
      TulipUtils.showAlertDialog(this, getString(R.string.photo_detect_covered_face));
    else if (detectResult == 4)
      TulipUtils.showAlertDialog(this, getString(R.string.photo_detect_dropped_face));
    else if (detectResult == 5)
      TulipUtils.showAlertDialog(this, getString(R.string.photo_detect_closed_eyes));
    else if (detectResult == 9) {
      TulipUtils.showAlertDialog(this, getString(R.string.photo_detect_multi_face));
    }
  }

  /**
   * Returns the fixed app-private file path, or null when copying failed.
   */
  private File copyUriToFile(Uri selectedImage) {
    // JPEG and PNG bytes are copied unchanged. Any other type, or an unknown (null) type, is
    // decoded and re-encoded as JPEG at quality 95.
    try {
      InputStream inputStream = getContentResolver().openInputStream(selectedImage);
      FileOutputStream outputStream = openFileOutput("2ulip_original_origin.jpg", MODE_PRIVATE);

      String type = getContentResolver().getType(selectedImage);
      if (type != null && (type.contentEquals("image/jpeg") || type.contentEquals("image/png"))) {
        byte[] buf = new byte[8192];
        int len;
        while ((len = inputStream.read(buf)) != -1) {
          outputStream.write(buf, 0, len);
        }
      }  else {
        // If the stream can't be decoded, decodeStream returns null and compress throws; the catch
        // below then deletes the partial file and returns null.
        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, outputStream);
      }
      outputStream.close();
      inputStream.close();
    } catch (Exception e) {
      e.printStackTrace();
      new File(getFilesDir(), "2ulip_original_origin.jpg").delete();
      return null;
    }
    return new File(getFilesDir(), "2ulip_original_origin.jpg");
  }

  private void detectFaces(Bitmap bitmap) {
    // Rotation 0 means the bitmap is taken as upright. Detection is asynchronous, so detectResult
    // keeps its previous value until onSuccess runs.
    InputImage image = InputImage.fromBitmap(bitmap, 0);
    //detector
    FaceDetectorOptions highAccuracyOpts =
        new FaceDetectorOptions.Builder()
            .setPerformanceMode(2)
            .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
            .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
            .setMinFaceSize(0.25f)
            .build();
    FaceDetectorFactory.create(highAccuracyOpts).process(image)
            .addOnSuccessListener(
                new OnSuccessListener<List<Face>>() {
                  @Override
                  public void onSuccess(List<Face> faces) {
                    // Resets the result so each new crop starts out passing. Only the first
                    // failing check sets a code, in this order: covered, head angle, closed eyes,
                    // small face.
                    detectResult = 0;
                    if (faces.size() == 0)
                    {
                      detectResult = 1;
                      showFaceError();
                    }
                    else if (faces.size() == 1)
                    {
                      // widthRatio is the bounding-box width over 512; for example, a 128px-wide
                      // box gives 0.25. It is compared with minFaceWidthRatio only after the angle
                      // and eye checks pass.
                      Face face = faces.get(0);
                      FaceLandmark leftEye       = face.getLandmark(FaceLandmark.LEFT_EYE);
                      FaceLandmark rightEye      = face.getLandmark(FaceLandmark.RIGHT_EYE);
                      FaceLandmark mouthBottom   = face.getLandmark(FaceLandmark.MOUTH_BOTTOM);

                      //check if face parts are covered (out of the centre of the 512px crop)
                      float widthRatio = face.getBoundingBox().width() / 512F;
                      // A landmark the detector didn't return skips its check instead of failing
                      // it.
                      if (leftEye != null) {
                        PointF position = leftEye.getPosition();
                        // Eyes may sit within 90% of the half-width from the centre (230.4px), the
                        // mouth bottom anywhere in the inscribed circle (256px).
                        if (!isFaceCentered(position, 0.9f))
                        {
                          detectResult = 3;
                          showFaceError();
                          return;
                        }
                      }
                      if (rightEye != null) {
                        PointF position = rightEye.getPosition();
                        if (!isFaceCentered(position, 0.9f))
                        {
                          detectResult = 3;
                          showFaceError();
                          return;
                        }
                      }
                      if (mouthBottom != null) {
                        PointF position = mouthBottom.getPosition();
                        if (!isFaceCentered(position, 1.0f))
                        {
                          detectResult = 3;
                          showFaceError();
                          return;
                        }
                      }
                      //check if face is dropped
                      if (face.getHeadEulerAngleX() > maxHeadPitch || face.getHeadEulerAngleX() < -maxHeadPitch)
                      {
                        // The angle is outside ±maxHeadPitch; for example, with a limit of 15, an
                        // angle of -18 fails.
                        detectResult = 4;
                        showFaceError();
                      } else if (face.getHeadEulerAngleY() > maxHeadYaw || face.getHeadEulerAngleY() < -maxHeadYaw)
                      {
                        detectResult = 4;
                        showFaceError();
                      }
                      //check if eyes are closed
                      else if (face.getRightEyeOpenProbability() != null && face.getRightEyeOpenProbability() < minEyeScore)
                      {
                        // A null eye-open probability passes, so only a reported low score counts
                        // as closed.
                        detectResult = 5;
                        showFaceError();
                      } else if (face.getLeftEyeOpenProbability() != null && face.getLeftEyeOpenProbability() < minEyeScore)
                      {
                        detectResult = 5;
                        showFaceError();
                      }
                      //check if face is small
                      else if (widthRatio < minFaceWidthRatio)
                      {
                        detectResult = 2;
                        showFaceError();
                      }
                    }
                    else
                    {
                      // Two or more faces were found.
                      detectResult = 9;
                      showFaceError();
                    }
                  }
                })
            .addOnFailureListener(
                new OnFailureListener() {
                  // A detector failure shows nothing and leaves detectResult unchanged.
                  @Override
                  public void onFailure(Exception e) {
                  }
                });
  }

  private void requestGalleryPermission() {
    // The request code 8002 must match the one checked in onRequestPermissionsResult.
    TulipUtils.requestStoragePermission(this, 8002, new Callback() {
      @Override
      public void onComplete() {
        openGalleryPicker();
      }
    });
  }

  private boolean isFaceCentered(PointF point, float rangeRatio)
  {
    // Measures the Euclidean distance from the centre (256, 256) of a 512px square; the point
    // passes when it lies at most 256 × rangeRatio away. For example, an eye at (40, 256) is 216px
    // away, inside the 230.4px allowed at 0.9, while one at (20, 256) is 236px away and fails.
    double distance = Math.sqrt((point.x - 256) * (point.x - 256) + (point.y - 256) * (point.y - 256));
    return !(distance > 256 * rangeRatio) ;
  }

  private void openGalleryPicker()
  {
    Intent galleryIntent = new Intent(Intent.ACTION_PICK);
    galleryIntent.setType("image/*");
    galleryIntent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg", "image/png"});
    startActivityForResult(Intent.createChooser(galleryIntent, getString(R.string.choose_photo_picker)), 200);
  }

  private void showFaceError()
  {
    // Toast version shown right after detection finishes.
    if (detectResult == 1)
      TulipUtils.showToast(this, getString(R.string.photo_detect_no_face));
    else if (detectResult == 2)
      TulipUtils.showToast(this, getString(R.string.photo_detect_small_face));
    else if (detectResult == 3)
      TulipUtils.showToast(this, getString(R.string.photo_detect_covered_face));
    else if (detectResult == 4)
      TulipUtils.showToast(this, getString(R.string.photo_detect_dropped_face));
    else if (detectResult == 5)
      TulipUtils.showToast(this, getString(R.string.photo_detect_closed_eyes));
    else if (detectResult == 9) {
      TulipUtils.showToast(this, getString(R.string.photo_detect_multi_face));
    }
  }

  @Override
  protected void initViews()
  {
    super.initViews();

    // Values 0 and 3 also occur, and both hide the banner below.
    int status = AppPreferences.getPhotoStatus(); // 1 rejected, 2 in review
    String photoUrl = AppPreferences.getProfilePhotoUrl();

    LinearLayout statusWrapper = findViewById(R.id.photo_status_wrapper);
    TextView statusText = findViewById(R.id.photo_status_text);
    // Loads the server photo only when there is no local crop. Because onResume calls this again
    // after cropping, this keeps the new crop from being replaced by the old remote image.
    if (photoUrl.length() > 0 && croppedBitmap == null) {
      previewView = findViewById(R.id.cropped_preview);
      Glide.with(PhotoModifyActivity.this).load(TulipUtils.resolveImageUrl(photoUrl)).circleCrop().placeholder(R.drawable.sample).into(previewView);
    }

    // The status banner is shown only to users in the primary list.
    if (TulipUtils.isInPrimaryList())
    {
      if (status == 0)
      {
        statusWrapper.setVisibility(View.GONE);
      } else if (status == 1)
      {
        statusWrapper.setVisibility(View.VISIBLE);
        statusText.setText(getString(R.string.photo_modify_status_rejected));
      } else if (status == 2)
      {
        statusWrapper.setVisibility(View.VISIBLE);
        statusText.setText(getString(R.string.photo_modify_status_in_review));
      } else if (status == 3)
      {
        statusWrapper.setVisibility(View.GONE);
      }
    } else
    {
      statusWrapper.setVisibility(View.GONE);
    }

    setToolbarWithMenuText("", true,
        getString(R.string.toolbar_save_button));
    // Asks for confirmation only when an unsaved crop exists; otherwise it goes straight back.
    backButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (croppedBitmap != null)
          TulipUtils.showConfirmDialog(PhotoModifyActivity.this, getString(R.string.photo_back_without_save), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
              onBackPressed();
            }
          });
        else
        {
          onBackPressed();
        }
      }
    });
    previewView = findViewById(R.id.cropped_preview);
    previewView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        requestGalleryPermission();
      }
    });
    menuButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Needs both the crop and the copied original; originalFile is null when copyUriToFile
        // failed.
        if (croppedBitmap != null && originalFile != null)
        {
          // detectResult stays 0 when detection is skipped, so those users can always save.
          if (detectResult == 0)
          {
            setLoading(true);
            // On success, the server's verified flag, the per-section statuses and the new small
            // photo URL replace the cached preferences. A missing key throws JSONException, which
            // is logged, and the keys after it are not stored, but the activity still finishes
            // with RESULT_OK.
            JsonHttpResponseHandler callback = new JsonHttpResponseHandler() {
              @Override
              public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                //save status to preference and finish
                try {
                  AppPreferences.setUserVerified(response.getInt("verified"));

                  AppPreferences.setPhotoStatus(response.getInt("photoStatus"));
                  AppPreferences.setEssayStatus(response.getInt("essayStatus"));
                  AppPreferences.setInfoStatus(response.getInt("infoStatus"));

                  AppPreferences.setProfilePhotoUrl(response.getString("smallPhoto1"));
                } catch (JSONException e) {
                  e.printStackTrace();
                }
                logEvent("Setting", "setting_photo_modified");
                TulipUtils.showToast(PhotoModifyActivity.this, getString(R.string.photo_success));
                setLoading(false);
                setResult(RESULT_OK);
                finish();
              }

              @Override
              public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                setLoading(false);
                TulipUtils.showToast(PhotoModifyActivity.this, getString(R.string.network_error_retry));
              }

              @Override
              public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                setLoading(false);
                TulipUtils.showToast(PhotoModifyActivity.this, getString(R.string.network_error_retry));
              }
            };
            // For these users the upload waits until they confirm a dialog.
            if (TulipUtils.isUserEleven())
            {
              TulipUtils.showConfirmDialog(PhotoModifyActivity.this, getString(R.string.profile_modify_suspended), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                  TULIP.getReporter().putProfilePhoto(originalFile, cropFile, false, callback);
                }
              });

            }
            else
              TULIP.getReporter().putProfilePhoto(originalFile, cropFile, false, callback);
          }
          else
          {
            showFaceErrorDialog();
          }
        } else
          TulipUtils.showToast(PhotoModifyActivity.this, getString(R.string.no_photo_select));

      }
    });
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (resultCode == RESULT_OK)
    {
      // 9998 is the crop result. The crop is read from its fixed private file, and the original is
      // copied from the imageURL extra returned with the result.
      if (requestCode == 9998)
      {
        //crop activity(gallery)
        try {
          FileInputStream fis = openFileInput("2ulip_crop_origin.jpg");
          croppedBitmap = BitmapFactory.decodeStream(fis);
          fis.close();

          cropFile = new File(getFilesDir(), "2ulip_crop_origin.jpg");
          Uri uri = Uri.parse(data.getStringExtra("imageURL"));
          originalFile = copyUriToFile(uri);

          // Any modifyMode other than 1 or 2 skips detection and leaves detectResult as it was.
          if (modifyMode == 2)
            detectFaces(croppedBitmap);
          else if (modifyMode == 1)
          {
            if (skipCode == 101 || skipCode == 108)
            {
              // skip face detection
            } else
              detectFaces(croppedBitmap);
          }
        } catch (Exception ex) {
          ex.printStackTrace();
        }
        if (previewView == null)
          previewView = findViewById(R.id.cropped_preview);

        // Clears Glide first so a remote load still pending from initViews can't overwrite the
        // local bitmap. This runs even when the try block above failed.
        Glide.with(PhotoModifyActivity.this).clear(previewView);
        previewView.setImageBitmap(TulipUtils.toCircularBitmap(croppedBitmap));
        setLoading(false);
      } else if (requestCode == 200)
      {
        // Frees the previous crop before a new pick. Until the crop result arrives, back and save
        // treat the screen as unchanged.
        if (croppedBitmap != null)
        {
          croppedBitmap.recycle();
          croppedBitmap = null;
        }

        Uri selectedImage = ImagePicker.getPickedImageUri(this, data);
        Intent intent = new Intent(PhotoModifyActivity.this, CropActivity.class);
        intent.putExtra("imageURL", selectedImage.toString());
        startActivityForResult(intent, 9998);
      }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_photo_modify);
    loadContent();
  }

  @Override
  protected void onDestroy() {
    // Deleting the fixed-name files here means a later instance never finds images left from this
    // session.
    if (croppedBitmap != null)
    {
      croppedBitmap.recycle();
      croppedBitmap = null;
    }
    if (originalFile != null)
    {
      originalFile.delete();
      originalFile = null;
    }
    if (cropFile != null)
    {
      cropFile.delete();
      cropFile = null;
    }
    super.onDestroy();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    // 8002 is the code used by requestGalleryPermission; on a grant, the picker opens the same
    // way.
    if (requestCode == 8002)
      TulipUtils.handleMediaPermissionResult(this, permissions, grantResults, new Callback() {
        @Override
        public void onComplete() {
          openGalleryPicker();
        }
      });
  }

  @Override
  public void onResume() {
    super.onResume();
    // Rebuilds the views and listeners each time the screen returns, for example after the crop
    // screen.
    initViews();
  }

  @Override
  protected void loadContent() {
    //fetch photo and initViews
    TULIP.getReporter().getProfilePhoto(new ResultCallback() {
      @Override
      public void onFail(TulipType result) {
        TulipUtils.showToast(PhotoModifyActivity.this, getString(R.string.network_error_retry));
        finish();
      }

      @Override
      public void onSuccess(TulipType result) {
        // On a non-Photo result the activity finishes, but initViews below still runs once.
        if (result.getClass() == Photo.class) {
          photo = (Photo) result;

          // Caches the fetched status and URL, because initViews reads them only from
          // AppPreferences.
          AppPreferences.setPhotoStatus(photo.photoStatus);
          AppPreferences.setProfilePhotoUrl(photo.smallPhoto1);
        } else {
          TulipUtils.showToast(PhotoModifyActivity.this, getString(R.string.network_error_retry));
          finish();
        }
        initViews();
      }
    });
  }
}
