/*
 * Holds tuning values for selfie capture checks. Float ratios size the crop and margins against
 * face geometry. Int limits bound head angles on each axis. Float confidence levels and thresholds
 * gate detections, and boolean flags switch capture modes. No value is range-checked here.
 */
package com.alsarel.tulip.Type;

public class SelfieParameters implements TulipType {
    /**
     * These ratios are all floats and are expressed relative to a radius or the eye distance.
     */
    public float cropRadiusToEyeDistanceRatio;
    public float minFaceCenterMarginRadiusRatio;
    public float minFaceDistanceRadiusRatio;
    public float safeMarginFaceDistanceRadiusRatio;
    public float centerPointVerticalAdjustment;
    public float portraitVerticalAdjustment;
    public float faceCornerMildness;

    /**
     * Head angle limits are whole numbers. The X axis has separate up and down bounds.
     */
    public int maxHeadAngleY;
    public int maxHeadAngleZ;
    public int maxHeadUpAngleX;
    public int maxHeadDownAngleX;

    /**
     * One confidence level for each detector: hand, hat, pose, mouth and sunglasses.
     */
    public float handDetectConfidenceLevel;
    public float hatDetectConfidenceLevel;
    public float poseDetectConfidenceLevel;
    public float mouthDetectConfidenceLevel;
    public float sunglassesDetectConfidenceLevel;

    public float eyeOpenProbability;
    public float darknessThresholdLuminance;

    /**
     * Mode switches, plus `frameInterval`, which is an int.
     */
    public boolean skipFaceBlockDetection;
    public boolean blockSelectAlbum;
    public boolean isVideoCapture;
    public int frameInterval;

    public boolean isFlipOutput;
    public boolean isFastAuth;
    public int turnFaceAngle;
}
