/*
 * Estimates the mean brightness of a bitmap by sampling a sparse grid of pixels and averaging
 * their quick luminance.
 */
package app.util;

import android.graphics.Bitmap;

public class BrightnessEstimator {
    public static float averageBrightness(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // sample at most 40 columns, keeping the aspect ratio for the rows
        int base = 40;
        int step_width = Math.min(width, base);
        // Rows follow the aspect ratio: a 1920x1080 bitmap gives 40 columns and 40*1080/1920 = 22
        // rows, so 880 samples.
        int step_height = Math.min(height, step_width * height / width);

        float sum = 0;
        int count = 0;

        for (int i = 0; i < step_height; i++) {
            for (int j = 0; j < step_width; j++, count++) {
                // Sample x is width/step_width*j rounded, so a 1920-wide bitmap is sampled at x =
                // 0, 48, ..., 1872; count tracks the samples for the mean.
                sum += LuminanceUtils.quickLuminance(
                            bitmap.getPixel(
                                    Math.round((float)width / step_width * j),
                                    Math.round((float)height / step_height * i)
                            ));
            }
        }

        return (sum / count);
    }
}
