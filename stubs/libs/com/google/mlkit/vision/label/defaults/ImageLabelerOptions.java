/*
 * Stand-in for ML Kit image labeling's
 * com.google.mlkit.vision.label.defaults.ImageLabelerOptions (not served).
 */
package com.google.mlkit.vision.label.defaults;

import com.google.mlkit.vision.label.ImageLabelerOptionsBase;

/**
 * Holds only the confidence threshold; ML Kit's builder also sets an executor.
 */
public class ImageLabelerOptions extends ImageLabelerOptionsBase {

    private ImageLabelerOptions(Builder builder) {
        super(builder);
    }

    public static class Builder extends ImageLabelerOptionsBase.Builder<Builder> {

        public ImageLabelerOptions build() {
            return new ImageLabelerOptions(this);
        }
    }
}
