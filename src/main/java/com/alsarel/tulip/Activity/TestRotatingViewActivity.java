/*
 * Drives one progress value onto a platform ProgressBar and a library CircularProgressBar at once,
 * with buttons that move it in steps of 5 within 0 to 100 and a text label showing the percentage.
 */
package com.alsarel.tulip.Activity;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alsarel.tulip.R;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;

public class TestRotatingViewActivity extends TulipActivity {
  private ProgressBar progressBar;
  private CircularProgressBar circularProgressBar;
  private TextView progressText;
  private Button decreaseButton, increaseButton;
  /**
   * Starts at 60 and only changes in steps of 5, so it always stays a multiple of 5 and can land
   * exactly on 0 or 100.
   */
  private int progress = 60;
  private float progressFraction;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_test_rotating_view);

    progressBar = (ProgressBar) this.findViewById(R.id.progress_circle);
    circularProgressBar = (CircularProgressBar) this.findViewById(R.id.circularProgressBar);
    progressText = (TextView) this.findViewById(R.id.progress_text);

    decreaseButton = (Button) this.findViewById(R.id.button_decrease);
    decreaseButton.setOnClickListener(this::decrease);

    increaseButton = (Button) this.findViewById(R.id.button_increase);
    increaseButton.setOnClickListener(this::increase);

    updateProgress();
  }

  private void decrease(View v) {
    // From 5 this gives 0, and from 0 it stays at 0.
    progress = Math.max(progress - 5, 0);
    updateProgress();
  }

  private void increase(View v) {
    progress = Math.min(progress + 5, 100);
    updateProgress();
  }

  private void updateProgress() {
    progressFraction = progress;
    if (progressFraction == 0) progressFraction = 0.1f; // the circular bar never gets an exact zero

    // The animated setProgress(int, boolean) overload exists only from API 24 (N); older devices
    // set the value without animation.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      progressBar.setProgress(progress, true);
      circularProgressBar.setProgressWithAnimation(progressFraction, 200L);
    } else {
      progressBar.setProgress(progress);
      circularProgressBar.setProgress(progressFraction);
    }
    // The label uses the integer value, so at 0 it reads "0%" even though the circle is given 0.1.
    String nextText = String.valueOf(progress) + "%";
    progressText.setText(nextText);
  }


}
