/*
 * Stand-in for ML Kit image labeling's com.google.mlkit.vision.label.ImageLabelerOptionsBase
 * (not served): the confidence a label needs to be reported.
 */
package com.google.mlkit.vision.label;

public class ImageLabelerOptionsBase {

    private final float confidenceThreshold;

    protected ImageLabelerOptionsBase(Builder<?> builder) {
        this.confidenceThreshold = builder.confidenceThreshold;
    }

    public float getConfidenceThreshold() {
        return confidenceThreshold;
    }

    public abstract static class Builder<B extends Builder<B>> {
        private float confidenceThreshold = 0.5f;

        /** Labels below this confidence (0 to 1) are left out. */
        @SuppressWarnings("unchecked")
        public B setConfidenceThreshold(float confidenceThreshold) {
            if (confidenceThreshold < 0f || confidenceThreshold > 1f) {
                throw new IllegalArgumentException("Threshold value must be between 0 and 1");
            }
            this.confidenceThreshold = confidenceThreshold;
            return (B) this;
        }
    }
}
