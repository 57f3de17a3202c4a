/*
 * Shows one image full screen, loaded with Glide from the imageURL intent extra after it passes
 * through TulipUtils.resolveImageUrl.
 */
package com.alsarel.tulip.Activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.alsarel.tulip.R;

import app.util.TulipUtils;

public class PhotoViewActivity extends AppCompatActivity {
  private void loadPhotoFromIntent() {
    // If the extra is missing or empty, a wrong-request toast appears and the screen closes before
    // any view is looked up.
    if (!getIntent().hasExtra("imageURL")) {
      TulipUtils.showToast(this, getString(R.string.wrong_request));
      finish();
      return;
    }

    String imageURL = getIntent().getStringExtra("imageURL");
    if (TextUtils.isEmpty(imageURL)) {
      TulipUtils.showToast(this, getString(R.string.wrong_request));
      finish();
      return;
    }
    ImageView photo = findViewById(R.id.photo_container);
    Glide.with(PhotoViewActivity.this).load(TulipUtils.resolveImageUrl(imageURL)).into(photo);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_photo_view);
    loadPhotoFromIntent();
  }
}
