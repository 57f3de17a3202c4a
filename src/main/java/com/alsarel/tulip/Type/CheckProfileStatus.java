package com.alsarel.tulip.Type;

/**
 * Reply of the profile status check: the review states, the essay questions and the face-check
 * thresholds. AppPreferences.saveCheckProfileStatus stores it when status is 0.
 */
public class CheckProfileStatus implements TulipType {
    public int status;
    public int verified;
    public int essayStatus;
    public int photoStatus;
    public int infoStatus;
    public int firstEssayLength;
    public int secondEssayLength;
    public int thirdEssayLength;
    public String firstEssayTheme;
    public String firstEssayQuestion;
    public String firstEssayPlaceholder;
    public String secondEssayTheme;
    public String secondEssayQuestion;
    public String secondEssayPlaceholder;
    public String thirdEssayTheme;
    public String thirdEssayQuestion;
    public String thirdEssayPlaceholder;
    /**
     * Integer limits for the head angles the face check accepts.
     */
    public int maxHeadAngleX;
    public int maxHeadAngleY;
    /**
     * Ratio and probability are fractions, so these are floats, unlike the angle limits.
     */
    public float minFaceRatio;
    public float minEyeOpenProb;
    public int faceDetectApplyLevel;
    public int essayDetectApplyLevel;
}
