/*
 * Shows the selfie just taken by the hosting camera activity and lets the user mirror it, retake
 * it or upload it. onCreate takes the photo and portrait bitmaps from that activity, mirrors them
 * if its flag asks for it, scales both to 512 pixels wide and writes them as JPEGs to app-private
 * files. The preview and the upload both read those files, so every flip rewrites them. Upload
 * takes one of two paths depending on the stored verification value. Each path ends by moving on
 * or closing the activity on success, or shows a toast and leaves the dialog open on failure.
 * onDestroy deletes both files.
 */
package app.chat;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;
import com.alsarel.tulip.Activity.SelfieCameraActivity;
import com.alsarel.tulip.R;
import com.alsarel.tulip.TULIP;
import com.alsarel.tulip.Type.TulipAmpli;
import com.alsarel.tulip.Type.TulipType;
import com.alsarel.tulip.Type.TulipUser;

import app.util.AppPreferences;
import app.util.ResultCallback;
import app.util.TulipUtils;
import com.loopj.android.http.JsonHttpResponseHandler;
import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class SelfieResultDialog extends BaseDialogFragment {

    /**
     * Set by saveBitmaps only after the crop JPEG is written, and reset to null by onDestroy; the
     * preview and the upload read this file, not the bitmap.
     */
    private File cropFile;
    private File originalFile;
    private Bitmap cropBitmap;
    private Bitmap originalBitmap;
    private ImageView croppedPreview;
    private boolean mirrored;

    public SelfieResultDialog() {

    }

    /**
     * Scaling x by -1 around the center pivot mirrors the image within its own bounds: with width
     * 512 the pivot is 256, so pixel x=0 lands at 512. The result is a new filtered bitmap.
     */
    private static Bitmap flipHorizontally(Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.postScale(-1, 1, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Each call mirrors the current bitmaps again, so two taps restore the first orientation. The
     * files are rewritten so the upload sends what the preview shows. The path never changes, so
     * the time-based signature makes Glide reload instead of serving its cached image.
     */
    private void flipImages() {
        originalBitmap = flipHorizontally(originalBitmap);
        cropBitmap = flipHorizontally(cropBitmap);
        saveBitmaps();
        Glide.with(activity)
                .load(cropFile)
                .centerCrop()
                .signature(new ObjectKey(String.valueOf(System.currentTimeMillis())))
                .into(croppedPreview);
    }

    public static SelfieResultDialog newInstance() {
        SelfieResultDialog f = new SelfieResultDialog();
        return f;
    }

    /**
     * Overwrites the same two private files on every call at JPEG quality 80. Any exception, such
     * as a failed write, closes the whole activity instead of leaving the dialog without files to
     * show or upload.
     */
    private void saveBitmaps() {
        try {
            FileOutputStream fos = activity.openFileOutput("2ulip_crop_origin.jpg",
                    Context.MODE_PRIVATE);
            cropBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            fos.close();
            cropFile = new File(activity.getFilesDir(), "2ulip_crop_origin.jpg");

            fos = activity.openFileOutput("2ulip_original_origin.jpg",
                    Context.MODE_PRIVATE);
            originalBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            fos.close();
            originalFile = new File(activity.getFilesDir(), "2ulip_original_origin.jpg");
        } catch (Exception e) {
            closeActivity();
        }
    }

    /**
     * Used when the stored verification value is not 5; setFullscreen(true) covers the request and
     * every callback turns it off again.
     */
    private void uploadSelfie() {
        setFullscreen(true);
        JsonHttpResponseHandler callback = new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // A missing key makes getInt or getString throw, which skips the remaining
                    // setters here, but the success dialog below is still shown.
                    AppPreferences.setUserVerified(response.getInt("verified"));
                    AppPreferences.setPhotoStatus(response.getInt("photoStatus"));
                    AppPreferences.setEssayStatus(response.getInt("essayStatus"));
                    AppPreferences.setInfoStatus(response.getInt("infoStatus"));
                    AppPreferences.setProfilePhotoUrl(response.getString("smallPhoto1"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                setFullscreen(false);
                // RESULT_OK is set before the dialog so the result is in place whenever
                // closeActivity finishes the activity after OK is pressed.
                activity.setResult(Activity.RESULT_OK);
                TulipUtils.showOkDialog(
                        activity,
                        SelfieResultDialog.this.getString(R.string.photo_success),
                        (dialog, which) ->
                                closeOnConfirm(dialog, which));

            }

            private void closeOnConfirm(DialogInterface dialog, int which) {
                closeActivity();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                setFullscreen(false);
                // The dialog stays open, so the user can press upload again with the same files.
                TulipUtils.showToast(activity, SelfieResultDialog.this.getString(R.string.network_error_retry));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                setFullscreen(false);
                TulipUtils.showToast(activity, SelfieResultDialog.this.getString(R.string.network_error_retry));
            }
        };
        TULIP.getReporter().putProfilePhoto(originalFile, cropFile, true, callback);
    }

    /**
     * Sends the same upload as uploadSelfie, then logs the signup events and fetches the user
     * again to learn the new verification state before choosing where to navigate.
     */
    private void signupAndUpload() {
        setFullscreen(true);
        JsonHttpResponseHandler signupCallback = new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                SelfieResultDialog.this.trackEvent(
                        "Signup",
                        "signup_move_finish"
                );
                getEventLogger().logEvent("fb_mobile_complete_registration");

                TULIP.getReporter().getMyUser(new ResultCallback() {

                    @Override
                    public void onFail(TulipType result) {
                        setFullscreen(false);
                        TulipUtils.showToast(activity, SelfieResultDialog.this.getString(R.string.network_error_retry));
                    }

                    @Override
                    public void onSuccess(TulipType data) {

                        setFullscreen(false);
                        TulipUser user = (TulipUser) data;

                        // Stored first because createIntentForState below reads the value back
                        // through AppPreferences.getUserVerified.
                        AppPreferences.setUserVerified(user.verified);

                        if (TulipUtils.isInPrimaryList()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            // Not cancelable, so the only way out is OK, which navigates and
                            // closes the activity just as the else branch does without a prompt.
                            builder
                                    .setMessage(SelfieResultDialog.this.getString(R.string.photo_welcome_join_text))
                                    .setCancelable(false)
                                    .setPositiveButton(SelfieResultDialog.this.getString(R.string.dialog_ok_button), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            SelfieResultDialog.this.startActivity(TulipUtils.createIntentForState(AppPreferences.getUserVerified(), activity));
                                            closeActivity();
                                        }
                                    });

                            AlertDialog alert = builder.create();

                            alert.show();
                        } else {
                            SelfieResultDialog.this.startActivity(TulipUtils.createIntentForState(AppPreferences.getUserVerified(), activity));
                            closeActivity();
                        }
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                setFullscreen(false);
                TulipUtils.showToast(activity, SelfieResultDialog.this.getString(R.string.network_error_retry));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject errorRes) {
                setFullscreen(false);
                TulipUtils.showToast(activity, SelfieResultDialog.this.getString(R.string.network_error_retry));
            }
        };

        TULIP.getReporter().putProfilePhoto(originalFile, cropFile, true, signupCallback);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_selfie_result_dialog, container, false);
        return v;
    }

    @Override
    public void onDestroy() {
        // Removes the temporary JPEGs so a later dialog starts from freshly written files.
        if(originalFile != null) {
            originalFile.delete();
            originalFile = null;
        }
        if(cropFile != null) {
            cropFile.delete();
            cropFile = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Store access variables for window and blank point
        Window window = getDialog().getWindow();
        Point size = new Point();
        // Store dimensions of the screen in `size`
        Display display = window.getWindowManager().getDefaultDisplay();
        display.getSize(size);
        // Set the width of the dialog proportional to 80% of the screen width
        window.setLayout((int) (size.x * 0.8), WindowManager.LayoutParams.WRAP_CONTENT);
        // Center the window on the screen
        window.setGravity(Gravity.CENTER);
        // Replaces the default dialog background, so only the inflated layout's own drawing is
        // visible.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        super.onResume();
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        croppedPreview = (ImageView)  v.findViewById(R.id.cropped_preview);
        ImageView flipButton = (ImageView)  v.findViewById(R.id.selfie_flip_button);
        Button uploadBtn = (Button) v.findViewById(R.id.upload_button);
        Button retryBtn = (Button) v.findViewById(R.id.retry_button);

        // cropFile already exists here because onCreate ran saveBitmaps before the view was
        // created.
        Glide.with(activity)
                .load(cropFile)
                .centerCrop()
                .signature(new ObjectKey(String.valueOf(System.currentTimeMillis())))
                .into(croppedPreview);


        // Retake only dismisses this dialog, leaving the camera activity open for another capture.
        retryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TulipAmpli.track("settings: tulip camera retake selected");
                TULIP.getReporter().checkUserStatus(20);
                dismiss();
            }
        });

        uploadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TulipAmpli.track("settings: tulip camera completed");
                TULIP.getReporter().checkUserStatus(21);
                // A stored verification value of 5 sends the user through the signup flow; any
                // other value does a plain photo upload.
                if (AppPreferences.getUserVerified() == 5) {
                    signupAndUpload();
                }
                else {
                    uploadSelfie();
                }
            }
        });

        // Tapping the preview mirrors the image just as the flip button does.
        croppedPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flipImages();
            }
        });

        flipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flipImages();
            }
        });

        // Keeps an outside tap from dismissing the dialog; only the retry button dismisses it
        // directly.
        getDialog().setCanceledOnTouchOutside(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast requires the host to be SelfieCameraActivity, whose public bitmaps and flip
        // flag are read directly.
        SelfieCameraActivity activity = (SelfieCameraActivity) getActivity();

        // The assignment records the activity's flag in mirrored and tests it in the same step.
        if (mirrored = activity.isFlipOutput) {
            originalBitmap = flipHorizontally(activity.photoBitmap);
            cropBitmap = flipHorizontally(activity.portraitBitmap);
        }
        else {
            originalBitmap = activity.photoBitmap;
            cropBitmap = activity.portraitBitmap;
        }

        // Both images are scaled to 512 pixels wide with the height kept in proportion and
        // truncated. For example, 1024x1365 gives a ratio of 0.5 and a result of 512x682.
        double ratio = 512.0 / cropBitmap.getWidth();
        cropBitmap = Bitmap.createScaledBitmap(cropBitmap, 512, (int) (cropBitmap.getHeight() * ratio), false);

        ratio = 512.0 / originalBitmap.getWidth();
        originalBitmap = Bitmap.createScaledBitmap(originalBitmap, 512, (int) (originalBitmap.getHeight() * ratio), false);

        // Writes the files before onViewCreated loads the preview from them.
        saveBitmaps();
    }
}
