/*
 * Reduces a packed ARGB colour to a luminance between 0 and 1: unpack the channels, scale RGB by
 * alpha, then weight them by one of four formulas.
 */
package app.util;

public class LuminanceUtils {

    public enum LumaMethod { STANDARD, SIMPLE, LUMA, QUICK }
    public enum LumaStandard { REC709, REC601 }

    public static float[] coefficients(LumaStandard standard) {
        switch (standard) {
            case REC601:
                return new float[] {0.299f, 0.587f, 0.114f};
        }
        // Any standard other than REC601 falls through to the Rec. 709 weights.
        return new float[] {0.2126f, 0.7152f, 0.0722f};
    }

    /**
     * 브라이트니스 추정 파이프라인에 사용하기에 적합한 가벼운 휘도 추정치
     */
    public static float quickLuminance(int argb) {
        return luminance(argb, LumaMethod.QUICK);
    }

    public static float luminance(int argb, LumaMethod method) {
        float[] rgb = alphaScaledRgb(argb);
        float luma = 0f;
        // Rec. 709 weights are used for every method; QUICK ignores them.
        float[] coefficients = coefficients(LumaStandard.REC709);
        switch (method) {
            case STANDARD:
                for (int i = 0; i < rgb.length; i++) {
                    // Decodes sRGB to linear light before weighting.
                    float linear = (float) (rgb[i] <= 0.04045 ? (rgb[i] / 12.92) : Math.pow((rgb[i] + 0.055) / 1.055, 2.4));
                    luma += coefficients[i] * linear;
                }
                break;
            case SIMPLE:
                for (int i = 0; i < rgb.length; i++) {
                    luma += coefficients[i] * (float) Math.pow(rgb[i], 2.2);
                }
                break;
            case LUMA:
                for (int i = 0; i < rgb.length; i++) {
                    luma += coefficients[i] * rgb[i];
                }
                break;
            case QUICK:
                // Fixed 0.3, 0.6, 0.1 weights on the alpha-scaled values: opaque pure red gives
                // 0.3.
                luma = (rgb[0] * 3.0f + rgb[1] * 6.0f + rgb[2] * 1.0f) / 10.0f;
                break;
        }
        return luma;
    }

    public static float[] alphaScaledRgb(int argb) {
        float[] float4 = unpackArgb(argb);
        float alpha = float4[3];
        // A fully transparent pixel therefore scores 0 whatever its colour.
        return new float[]{float4[0] * alpha, float4[1] * alpha, float4[2] * alpha};
    }

    /**
     * Channel order in the result is red, green, blue, alpha, each divided by 255.
     */
    public static float[] unpackArgb(int argb) {
        return new float[]{
                (float) ((argb >> 16) & 0xFF) / 255.f,
                (float) ((argb >> 8) & 0xFF) / 255.f,
                (float) ((argb) & 0xFF) / 255.f,
                (float) ((argb >> 24) & 0xFF) / 255.f};
    }
}
