/*
 * Builds styled text for a TextView by finding substrings in one mutable spannable buffer and
 * attaching image or color spans to them or replacing them. Every edit works on that shared buffer
 * and returns the same instance for chaining, so later searches see earlier insertions and
 * replacements. Nothing shows until display pushes the buffer to the view.
 */
package app.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public class TextSpanner {

    private final Context context;
    private final TextView textView;
    /**
     * Length of the placeholder inserted for BEFORE_TEXT and AFTER_TEXT images, which the image
     * span then covers.
     */
    private final static int MARKER_LENGTH = "[*]".length();
    /**
     * The buffer that every method edits in place and that display shows.
     */
    private SpannableStringBuilder text;


    public TextSpanner(Context context, TextView textView, String text) {
        this.context = context;
        this.textView = textView;
        this.text = new SpannableStringBuilder(text);
    }

    public static TextSpanner create(Context context, TextView textView, String text) {
        return new TextSpanner(context, textView, text);
    }

    /**
     * Scales the drawable to fit a square whose side is width density-independent pixels, keeping
     * its aspect ratio, then hands it to applyImageSpans; returns null when the drawable resource
     * cannot be loaded.
     */
    public TextSpanner addImage(String trigger, int drawable, float width, int fromIndex, InsertMode insertMode, ImageAlignment alignment, RepeatMode repeatMode) {
        Drawable drawableRes = ContextCompat.getDrawable(context, drawable);
        if (drawableRes != null) {
            int realPixelSize = Math.round(width * context.getResources().getDisplayMetrics().density);
            // The smaller ratio keeps both sides within the square: width 20 at density 2 gives 40
            // px, and an 80 by 40 drawable gives ratios 0.5 and 1.0, so 0.5 and bounds of 40 by
            // 20.
            float zoomRatio = Math.min(realPixelSize / (float)drawableRes.getIntrinsicWidth(), realPixelSize / (float)drawableRes.getIntrinsicHeight());
            int imageWidth = (int)Math.ceil(drawableRes.getIntrinsicWidth() * zoomRatio);
            int imageHeight = (int)Math.ceil(drawableRes.getIntrinsicHeight() * zoomRatio);

            drawableRes.setBounds(0, 0, imageWidth, imageHeight);
            String TAG = "TextSpanner";
            Log.d(TAG, "drawableRes=" + drawableRes + ", zoomRatio=" + zoomRatio);
            Log.d(TAG, "width=" + imageWidth + ", height=" + imageHeight + " (PX)");
            Log.d(TAG, "width=" + drawableRes.getIntrinsicWidth() + ", height=" + drawableRes.getIntrinsicHeight() + "(intrinsic)");

            return applyImageSpans(trigger, drawableRes, fromIndex, insertMode, alignment, repeatMode);
        }
        return null;
    }
    /**
     * A fromIndex of -1 makes indexOf search from the start of the text.
     */
    public TextSpanner addImage(String trigger, int drawable, float width, InsertMode insertMode, ImageAlignment alignment) {
        return addImage(trigger, drawable, width, -1, insertMode, alignment, RepeatMode.ONCE);
    }

    public TextSpanner applyImageSpans(String trigger, Drawable drawableRes, int fromIndex, InsertMode insertMode, ImageAlignment alignment, RepeatMode repeatMode) {
        int idx = text.toString().indexOf(trigger, fromIndex);

        while (idx >= 0) {
            int end = idx + trigger.length();

            ImageSpan imageSpan;
            switch (alignment) {
                case BASELINE:
                    imageSpan = new ImageSpan(drawableRes, ImageSpan.ALIGN_BASELINE);
                    break;
                case CENTER:
                    // ALIGN_CENTER exists only from API 29; earlier versions use the one-argument
                    // constructor, which aligns to the bottom.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        imageSpan = new ImageSpan(drawableRes, ImageSpan.ALIGN_CENTER);
                    }
                    else {
                        imageSpan = new ImageSpan(drawableRes);
                    }
                    break;
                case BOTTOM:
                    imageSpan = new ImageSpan(drawableRes, ImageSpan.ALIGN_BOTTOM);
                    break;
                default:
                    imageSpan = new ImageSpan(drawableRes);
            }

            // BEFORE_TEXT and AFTER_TEXT insert a marker for the image and move end past it, so
            // the next search starts after the trigger. With trigger ':' in 'a:x', BEFORE_TEXT
            // gives 'a[*]:x' with the span on 1 to 4 and end 5.
            switch (insertMode) {
                case BEFORE_TEXT:
                    text.insert(idx, "[*]");
                    text.setSpan(imageSpan, idx, idx + MARKER_LENGTH, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    end += MARKER_LENGTH;
                    break;
                case AFTER_TEXT:
                    text.insert(end, "[*]");
                    text.setSpan(imageSpan, end, end + MARKER_LENGTH, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    end += MARKER_LENGTH;
                    break;
                // These modes add no characters: the image is drawn in place of the trigger's own
                // characters.
                case REPLACE_TEXT:
                case ON_TEXT:
                default:
                    text.setSpan(imageSpan, idx, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }
            String TAG = "TextSpanner";
            Log.d(TAG, text.toString());

            // ONCE stops after the first match; RECURSIVELY searches again from just past this
            // match.
            if (repeatMode == RepeatMode.RECURSIVELY)
                idx = text.toString().indexOf(trigger, end);
            else
                idx = -1; // break loop
        }
        return this;
    }

    public TextSpanner replace(String trigger, String replacement) {
        return replace(trigger, replacement, -1, RepeatMode.ONCE);
    }

    /**
     * Searching resumes after the inserted replacement, so a replacement that contains the
     * trigger, such as 'a' to 'aa', is not matched again and the loop ends.
     */
    public TextSpanner replace(String trigger, String replacement, int fromIndex, RepeatMode repeatMode) {
        int idx = text.toString().indexOf(trigger, fromIndex);

        while (idx >= 0) {
            int matchLength = trigger.length();

            text.replace(idx, idx + matchLength, replacement);

            if (repeatMode == RepeatMode.RECURSIVELY)
                idx = text.toString().indexOf(trigger, idx + replacement.length());
            else
                idx = -1; // break loop
        }

        String TAG = "TextSpanner";
        Log.d(TAG, text.toString());
        return this;
    }

    public TextSpanner colorText(String trigger, int color) {
        return colorText(trigger, color, -1, RepeatMode.ONCE);
    }

    /**
     * color is a color resource id, resolved for each match. Only spans are added, so indices do
     * not shift and the next search starts right after the match.
     */
    public TextSpanner colorText(String trigger, int color, int fromIndex, RepeatMode repeatMode) {
        int idx = text.toString().indexOf(trigger, fromIndex);

        while (idx >= 0) {
            int matchLength = trigger.length();

            int colorRes = ContextCompat.getColor(context, color);
            ForegroundColorSpan span = new ForegroundColorSpan(colorRes);
            text.setSpan(span, idx, idx + matchLength, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            if (repeatMode == RepeatMode.RECURSIVELY)
                idx = text.toString().indexOf(trigger, idx + matchLength);
            else
                idx = -1; // break loop
        }

        String TAG = "TextSpanner";
        Log.d(TAG, text.toString());
        return this;
    }

    /**
     * In applyImageSpans, ON_TEXT and REPLACE_TEXT behave the same.
     */
    public enum InsertMode {
        BEFORE_TEXT,
        AFTER_TEXT,
        ON_TEXT,
        REPLACE_TEXT
    }

    public enum ImageAlignment {
        BASELINE,
        CENTER,
        BOTTOM
    }
    /**
     * These overloads draw the image over the trigger, searching from the start.
     */
    public TextSpanner addImage(String trigger, int drawable, float width, ImageAlignment alignment) {
        return addImage(trigger, drawable, width, -1, InsertMode.REPLACE_TEXT, alignment, RepeatMode.ONCE);
    }
    public TextSpanner addImage(String trigger, int drawable, float width, ImageAlignment alignment, RepeatMode repeatMode) {
        return addImage(trigger, drawable, width, -1, InsertMode.REPLACE_TEXT, alignment, repeatMode);
    }

    /**
     * Whether a search stops after its first match or keeps going to the end of the text.
     */
    public enum RepeatMode {
        ONCE,
        RECURSIVELY
    }

    /**
     * Call after all edits; pushes the current buffer to the TextView and logs its plain text.
     */
    public TextSpanner display() {
        textView.setText(text);
        String TAG = "TextSpanner";
        Log.d(TAG, "-> " + text.toString());
        return this;
    }
}
