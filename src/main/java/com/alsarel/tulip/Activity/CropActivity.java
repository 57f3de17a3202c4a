/*
 * Lets the user crop and rotate the image given by the "imageURL" extra and saves the result. The
 * crop is scaled to 512x512, written as a JPEG at quality 95 to the private file
 * "2ulip_crop_origin.jpg", and the screen finishes with RESULT_OK. The loading indicator covers
 * both the async image load and the async crop. Cancel goes through back handling, so no OK result
 * is set.
 */
package com.alsarel.tulip.Activity;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.util.TulipUtils;

import com.alsarel.tulip.R;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.FileOutputStream;

public class CropActivity extends TulipActivity {
    /**
     * Assigned in initViews; the rotate and save buttons use it after the image has loaded.
     */
    CropImageView cropImageView;
    /**
     * Parsed from the intent in loadContent, which must run before initViews hands it to the crop
     * view.
     */
    Uri imageUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);

        loadContent();
    }

    @Override
    protected void loadContent() {
        setLoading(true);
        String imageUrl = getIntent().getStringExtra("imageURL");
        // A missing or empty extra shows a toast and closes; return keeps initViews from running
        // with no image.
        if(TextUtils.isEmpty(imageUrl)) {
            TulipUtils.showToast(this, getString(R.string.wrong_request));
            finish();
            return;
        }
        imageUri = Uri.parse(imageUrl);

        initViews();
    }

    @Override
    protected void initViews() {
        super.initViews();

        cropImageView = (CropImageView) findViewById(R.id.crop_image_view);
        // Loads asynchronously; the indicator turned on in loadContent is cleared in the
        // load-complete listener below.
        cropImageView.setImageUriAsync(imageUri);

        cropImageView.setOnCropImageCompleteListener(new CropImageView.OnCropImageCompleteListener() {
            @Override
            public void onCropImageComplete(CropImageView view, CropImageView.CropResult result) {
                // The crop is scaled to exactly 512x512 whatever its shape, so a non-square crop
                // is stretched (for example, 800x600 becomes 512x512).
                try {
                    // Store the cropped image as a 512x512 JPEG in private app storage
                    Bitmap resizedBitmap = Bitmap.createScaledBitmap(result.getBitmap(), 512, 512, true);
                    // MODE_PRIVATE replaces any earlier file of the same name, so only the latest
                    // crop is kept.
                    FileOutputStream fos = openFileOutput("2ulip_crop_origin.jpg", MODE_PRIVATE);
                    resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 95, fos);
                    fos.close();

                    // Returns the launching intent itself, so the caller gets back the same
                    // extras, imageURL included.
                    setResult(RESULT_OK, getIntent());
                    finish();
                } catch (Exception e) {
                    // On any error the trace is printed and the screen stays open without a
                    // result.
                    e.printStackTrace();
                }
            }
        });

        cropImageView.setOnSetImageUriCompleteListener(new CropImageView.OnSetImageUriCompleteListener() {
            @Override
            public void onSetImageUriComplete(CropImageView view, Uri uri, Exception error) {
                // Runs whether the load succeeded or not, since the error argument is ignored.
                setLoading(false);
            }
        });

        Button cwRotateButton = (Button) findViewById(R.id.cw_rotate_button);
        cwRotateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cropImageView.rotateImage(90);
            }
        });

        Button ccwRotateButton = (Button) findViewById(R.id.ccw_rotate_button);
        ccwRotateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 270 degrees clockwise equals a 90-degree counter-clockwise turn.
                cropImageView.rotateImage(270);
            }
        });

        TextView saveButton = (TextView) findViewById(R.id.crop_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLoading(true);
                // The cropped bitmap is delivered to the crop-complete listener set above, which
                // saves it and finishes.
                cropImageView.getCroppedImageAsync();
            }
        });

        TextView cancelButton = (TextView) findViewById(R.id.crop_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through the normal back path; with no result set, the caller receives
                // RESULT_CANCELED.
                onBackPressed();
            }
        });
    }
}
