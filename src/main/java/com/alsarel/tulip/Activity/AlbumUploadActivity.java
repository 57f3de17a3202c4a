/*
 * Screen for adding one photo to the user's album with an optional comment of up to 100
 * characters. The user picks an image: the system photo picker on newer Android, otherwise a
 * chooser after the media permission step. onActivityResult hands the Uri to saveOriginalImage,
 * which stores a rotated 1024-pixel-wide JPEG and keeps it in originalBitmap, then reveals the
 * comment area and the save button. Save runs uploadPhoto, which derives 256- and 35-pixel-wide
 * copies from originalBitmap, writes them to app-private files and sends all three with the
 * comment through the shared TULIP reporter. onDestroy deletes the files.
 */
package com.alsarel.tulip.Activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;

import app.util.AppPreferences;
import app.util.Callback;
import app.util.TulipUtils;

import com.bumptech.glide.Glide;
import com.alsarel.tulip.R;
import com.alsarel.tulip.TULIP;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

import com.loopj.android.http.JsonHttpResponseHandler;
import cz.msebera.android.httpclient.Header;

public class AlbumUploadActivity extends TulipActivity {

    ImageView previewImage;
    EditText commentInput;
    LinearLayout commentWrapper;
    LinearLayout introWrapper;
    /**
     * Rotated, 1024-wide bitmap set by saveOriginalImage. uploadPhoto scales both smaller copies
     * from it, so it has to be set before save is pressed.
     */
    Bitmap originalBitmap;
    Bitmap blurBitmap;
    Bitmap smallBitmap;
    /**
     * These point to files in the app's private files directory under fixed names, so each pick or
     * upload overwrites the previous ones. onDestroy deletes them.
     */
    File originalFile;
    File smallFile;
    File blurFile;
    /**
     * Read from AppPreferences in initViews and used only to fill the first guideline text; 5 is
     * the value before that read.
     */
    private int photoLimit = 5;

    /**
     * Opens the source twice: ExifInterface uses up one stream reading the orientation, and the
     * other is decoded into the bitmap. The image is turned upright first and then scaled to width
     * 1024, with the height kept in proportion. For example, an upright 3000x4000 photo gives a
     * scale of 0.3413 and a 1024x1365 result. Any failure is rethrown unchecked so
     * onActivityResult can catch it and hide the save button.
     */
    private File saveOriginalImage(final Uri sourceUri) {
        try {
            InputStream inputStream = getContentResolver().openInputStream(sourceUri);  // オリジナルの画像
            String targetName = "2ulip_original_origin.jpg";
            FileOutputStream outputStream = openFileOutput(targetName, Context.MODE_PRIVATE);
            InputStream exifStream = getContentResolver().openInputStream(sourceUri);
            ExifInterface exifInterface = new ExifInterface(exifStream);
            int orientation = exifInterface.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            int degree = TulipUtils.getExifRotationDegrees(orientation);
            exifStream.close();

            originalBitmap = BitmapFactory.decodeStream(inputStream);
            originalBitmap = TulipUtils.rotateBitmap(originalBitmap, degree);
            // Scaling is by width alone, so a narrow image is enlarged to 1024 wide and a tall
            // image keeps its tall proportions.
            double scale = (double) 1024 / originalBitmap.getWidth();
            originalBitmap = Bitmap.createScaledBitmap(originalBitmap, 1024, (int) (originalBitmap.getHeight() * scale), false);
            originalBitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
            outputStream.close();
            inputStream.close();

        } catch(Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        // Points at the file just written, because openFileOutput writes into getFilesDir under
        // that name.
        return new File(getFilesDir(), "2ulip_original_origin.jpg");
    }

    private void requestStoragePermission() {
        // 8002 is the request code that onRequestPermissionsResult matches. This callback and the
        // one there both lead to openPhotoPicker.
        TulipUtils.requestMediaPermission(this, 8002, new Callback() {
            @Override
            public void onComplete() {
                openPhotoPicker();
            }
        });
    }

    private void openPhotoPicker() {
        // Chooser path for older Android, limited to JPEG and PNG through EXTRA_MIME_TYPES. The
        // result returns under request code 9996, the same code the system photo picker uses, so
        // onActivityResult treats both the same way.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg", "image/png"});
        startActivityForResult(
                Intent.createChooser(intent, getString(com.alsarel.tulip.R.string.choose_photo_picker)),
                9996
        );
    }

    private void focusAndShowKeyboard(final View view) {
        if (view.requestFocus()) {
            // The short delay lets the newly shown comment field settle before the keyboard is
            // requested; a request made in the same pass may be ignored.
            view.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputMethodManager.showSoftInput(view, 0);
                        }
                    },
                    100);
        }
    }

    /**
     * Builds the thumbnail and blur sources from originalBitmap; for example, a 1024x1365 original
     * gives 256x341 and 35x46, with heights truncated. It writes both as quality-80 JPEGs, then
     * uploads the original, small and blur files with the comment. On success an OK dialog appears
     * and its button closes the screen. On either failure overload a retry toast appears and save
     * can be pressed again.
     */
    private void uploadPhoto() {
        setLoading(true);

        String comment = commentInput.getText().toString();
        try {
            double scale = (double) 256 / originalBitmap.getWidth();
            smallBitmap = Bitmap.createScaledBitmap(originalBitmap, 256, (int)(originalBitmap.getHeight() * scale), false);
            FileOutputStream smallOutputStream = openFileOutput("2ulip_small_origin.jpg", Context.MODE_PRIVATE);
            smallBitmap.compress(Bitmap.CompressFormat.JPEG, 80, smallOutputStream);
            smallOutputStream.close();
            smallFile = new File(getFilesDir(), "2ulip_small_origin.jpg");

            scale = (double) 35 / originalBitmap.getWidth();
            blurBitmap = Bitmap.createScaledBitmap(originalBitmap, 35, (int)(originalBitmap.getHeight() * scale), false);
            FileOutputStream blurOutputStream = openFileOutput("2ulip_blur_origin.jpg", Context.MODE_PRIVATE);
            blurBitmap.compress(Bitmap.CompressFormat.JPEG, 80, blurOutputStream);
            blurOutputStream.close();
            blurFile = new File(getFilesDir(), "2ulip_blur_origin.jpg");
        } catch(Exception e) {
            e.printStackTrace();
            // On a file error nothing is uploaded, and the screen is released again.
            setLoading(false);
            return;
        }

        JsonHttpResponseHandler apiCallback = new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                setLoading(false);
                TulipUtils.showToast(AlbumUploadActivity.this, getString(R.string.network_error_retry));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject responseBody) {
                setLoading(false);
                TulipUtils.showToast(AlbumUploadActivity.this, getString(R.string.network_error_retry));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject responseBody) {
                setLoading(false);
                TulipUtils.showOkDialog(
                        AlbumUploadActivity.this,
                        getString(R.string.album_upload_success),
                        (DialogInterface dialog, int id) -> {
                            finish();
                        });
            }
        };

        // originalFile was set when the photo was picked, so this sends the 1024-wide file saved
        // at that time.
        TULIP.getReporter().putAlbumPhoto(originalFile, smallFile, blurFile, comment, apiCallback);
    }

    @Override
    protected void initViews(){
        super.initViews();
        commentWrapper = (LinearLayout) findViewById(R.id.album_comment_wrapper);
        introWrapper = (LinearLayout) findViewById(R.id.album_upload_intro_wrapper);
        previewImage = (ImageView) findViewById(R.id.album_preview);
        commentInput = (EditText) findViewById(R.id.album_comment_input);
        setToolbarWithMenuText("", true, getString(R.string.toolbar_save_button));
        // The save button starts hidden; onActivityResult shows it only after saveOriginalImage
        // succeeds, which means originalBitmap is in place before this runs.
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                uploadPhoto();
            }
        });
        menuButton.setVisibility(View.GONE);

        Button selectButton = (Button) findViewById(R.id.album_select_photo_button);
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Android 13 and later use the system photo picker, which needs no storage
                // permission. Older versions go through the media permission request first.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    Intent intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
                    startActivityForResult(intent, 9996);
                } else {
                    requestStoragePermission();
                }
            }
        });

        photoLimit = AppPreferences.getAlbumMaxPhotoNum();
        TextView guide1 = findViewById(R.id.album_upload_guideline_1);
        guide1.setText(String.format(getString(R.string.album_upload_guideline_1_format), photoLimit));

        commentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Over 100 characters, for example a paste that makes 130, shows a notice, cuts
                // the text to its first 100 characters and moves the cursor to the end. The
                // setText call fires this watcher again, but with exactly 100 characters, so the
                // cut does not repeat.
                if (charSequence.length() > 100) {
                    TulipUtils.showOkDialog(
                        AlbumUploadActivity.this,
                        getString(com.alsarel.tulip.R.string.essay_limit_exceeded),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // 何もしない
                            }
                        });
                    commentInput.setText(charSequence.subSequence(0, 100));
                    commentInput.setSelection(100);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_album_upload);

        loadContent();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // Handles only a successful pick under request code 9996; a cancelled pick leaves the
        // screen unchanged.
        if(resultCode == Activity.RESULT_OK && requestCode == 9996) {
            Uri uri = resultData.getData();
            try {
                originalFile = saveOriginalImage(uri);
                // Glide is given the already decoded bitmap, so the preview shows the rotated,
                // scaled image that will be uploaded.
                Glide.with(this).load(originalBitmap).centerCrop().into(previewImage);
                commentWrapper.setVisibility(View.VISIBLE);
                introWrapper.setVisibility(View.GONE);
                menuButton.setVisibility(View.VISIBLE);
                focusAndShowKeyboard(commentInput);
            } catch (Exception e) {
                e.printStackTrace();
                // If saving fails, the save button is hidden, even when an earlier pick had shown
                // it. The comment area stays as it was.
                menuButton.setVisibility(View.GONE);
            }
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the request made by requestStoragePermission is passed to the shared handler, which
        // opens the picker through the callback when it completes.
        if(requestCode == 8002) {
            TulipUtils.handleMediaPermissionResult(
                this,
                permissions,
                grantResults,
                new Callback() {
                    @Override
                    public void onComplete() {
                        openPhotoPicker();
                    }
                });
        }
    }

    @Override
    protected void loadContent() {
        initViews();

    }

    @Override
    protected void onDestroy() {
        // Deletes the three temporary files. Any of them may still be null: originalFile if no
        // photo was picked, and smallFile and blurFile if no upload was attempted.
        if (originalFile != null) {
            originalFile.delete();
            originalFile = null;
        }
        if (smallFile != null) {
            smallFile.delete();
            smallFile = null;
        }
        if (blurFile != null) {
            blurFile.delete();
            blurFile = null;
        }

        super.onDestroy();
    }
}
