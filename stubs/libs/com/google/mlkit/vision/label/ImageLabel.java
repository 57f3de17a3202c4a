/*
 * Stand-in for ML Kit image labeling's com.google.mlkit.vision.label.ImageLabel (not served).
 */
package com.google.mlkit.vision.label;

public class ImageLabel {

    private final String text;
    private final float confidence;

    ImageLabel(String text, float confidence) {
        this.text = text;
        this.confidence = confidence;
    }

    public String getText() {
        return text;
    }

    /** 0 to 1. */
    public float getConfidence() {
        return confidence;
    }
}
