/*
 * Custom view that stores each thumb as a fraction from 0 to 1 of the span between the absolute
 * minimum and maximum, and converts to and from the number type only at the edges: normalize turns
 * a value into a fraction, and toValue turns a fraction back and rounds integral types. Drawing
 * maps fractions to x positions through toScreenX, which leaves one thumb radius of room at each
 * end, and touches map x back through toNormalized. A touch down picks a thumb with findThumb,
 * moves drag it while keeping the minimum at or below the maximum, and lifting reports the final
 * values to the listener.
 */
package app.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * A horizontal bar with two thumbs that selects a range between an absolute minimum and maximum.
 * The track is drawn in the background colour and the selected part in the foreground colour.
 * Values are whole steps of the number type given (an Integer bar moves in steps of 1).
 */
public class RangeSeekBar<T extends Number> extends View {

    /**
     * Told while a thumb is dragged (only with notifyWhileDragging on) and once when it is let go.
     * Setting a value from code notifies nobody.
     */
    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanging(RangeSeekBar<?> bar, T minValue, T maxValue);

        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }

    private final T absoluteMinValue;
    private final T absoluteMaxValue;
    /**
     * Cached as doubles so all arithmetic runs in double whatever T is; the T copy of the minimum
     * decides the return type in toValue.
     */
    private final double absoluteMin;
    private final double absoluteMax;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final float thumbRadius;
    private final float trackHeight;

    /** Positions of the two thumbs, 0 at the absolute minimum and 1 at the absolute maximum. */
    private double normalizedMin = 0d;
    private double normalizedMax = 1d;

    /** 0 none, 1 the minimum thumb, 2 the maximum thumb. */
    private int pressedThumb = 0;
    private boolean notifyWhileDragging = false;
    private OnRangeSeekBarChangeListener<T> listener;

    public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context, int backgroundColor, int foregroundColor) {
        super(context);
        this.absoluteMinValue = absoluteMinValue;
        this.absoluteMaxValue = absoluteMaxValue;
        this.absoluteMin = absoluteMinValue.doubleValue();
        this.absoluteMax = absoluteMaxValue.doubleValue();

        float density = context.getResources().getDisplayMetrics().density;
        thumbRadius = 12 * density;
        trackHeight = 4 * density;

        trackPaint.setColor(backgroundColor);
        rangePaint.setColor(foregroundColor);
        thumbPaint.setColor(Color.WHITE);
        thumbBorderPaint.setColor(foregroundColor);
        thumbBorderPaint.setStyle(Paint.Style.STROKE);
        thumbBorderPaint.setStrokeWidth(2 * density);

        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    public void setNotifyWhileDragging(boolean notifyWhileDragging) {
        this.notifyWhileDragging = notifyWhileDragging;
    }

    /** The minimum can't pass the maximum thumb; a value outside the bounds is clamped. */
    public void setSelectedMinValue(T value) {
        // Clamped between 0 and the current maximum, so moving the whole range upward must set the
        // maximum first: with a range of 0.2 to 0.4, setting the minimum to 0.6 first leaves it at
        // 0.4.
        normalizedMin = Math.max(0d, Math.min(normalize(value), normalizedMax));
        invalidate();
    }

    /** The maximum can't pass the minimum thumb; a value outside the bounds is clamped. */
    public void setSelectedMaxValue(T value) {
        // Likewise, moving the whole range downward needs the minimum set first.
        normalizedMax = Math.min(1d, Math.max(normalize(value), normalizedMin));
        invalidate();
    }

    public T getSelectedMinValue() {
        return toValue(normalizedMin);
    }

    public T getSelectedMaxValue() {
        return toValue(normalizedMax);
    }

    private double normalize(T value) {
        // A bar whose bounds are equal has no span, so every value maps to 0 instead of dividing
        // by zero.
        if (absoluteMax == absoluteMin) {
            return 0d;
        }
        // Example: with bounds 18 and 60, the value 39 gives (39 - 18) / 42 = 0.5.
        return (value.doubleValue() - absoluteMin) / (absoluteMax - absoluteMin);
    }

    /** Rounds to the nearest whole step for integral types, so the value shown and sent agree. */
    @SuppressWarnings("unchecked")
    private T toValue(double normalized) {
        // Example: with bounds 18 and 60, the fraction 0.5 gives 18 + 0.5 × 42 = 39, returned as
        // Integer 39 for an Integer bar.
        double v = absoluteMin + normalized * (absoluteMax - absoluteMin);
        if (absoluteMinValue instanceof Integer) {
            return (T) Integer.valueOf((int) Math.round(v));
        } else if (absoluteMinValue instanceof Long) {
            return (T) Long.valueOf(Math.round(v));
        } else if (absoluteMinValue instanceof Short) {
            return (T) Short.valueOf((short) Math.round(v));
        } else if (absoluteMinValue instanceof Byte) {
            return (T) Byte.valueOf((byte) Math.round(v));
        } else if (absoluteMinValue instanceof Float) {
            return (T) Float.valueOf((float) v);
        }
        return (T) Double.valueOf(v);
    }

    private float usableWidth() {
        // The width left for thumb centres after padding and one thumb radius at each side; it is
        // at least 1, so toNormalized never divides by zero before layout.
        return Math.max(1f, getWidth() - getPaddingLeft() - getPaddingRight() - 2 * thumbRadius);
    }

    private float toScreenX(double normalized) {
        // Example: width 600, no padding and a radius of 24 px give a usable width of 552, so the
        // fraction 0.5 lands at 24 + 276 = 300.
        return (float) (getPaddingLeft() + thumbRadius + normalized * usableWidth());
    }

    private double toNormalized(float x) {
        double n = (x - getPaddingLeft() - thumbRadius) / usableWidth();
        // A touch past either end pins the thumb to that end.
        return Math.max(0d, Math.min(1d, n));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // When the parent sets no width limit, the bar asks for twenty thumb radii of width.
        int width = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED
                ? MeasureSpec.getSize(widthMeasureSpec)
                : (int) (thumbRadius * 20);
        // Tall enough for a thumb plus its border on both sides: a radius of 24 px and a stroke of
        // 4 px give 48 + 8 = 56 px, plus vertical padding; only an exact height from the parent
        // overrides this.
        int height = (int) (thumbRadius * 2 + thumbBorderPaint.getStrokeWidth() * 2)
                + getPaddingTop() + getPaddingBottom();
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerY = getHeight() / 2f;
        float minX = toScreenX(normalizedMin);
        float maxX = toScreenX(normalizedMax);

        // The full track runs from the thumb centre at fraction 0 to the thumb centre at fraction
        // 1 and is centred vertically.
        RectF track = new RectF(toScreenX(0d), centerY - trackHeight / 2, toScreenX(1d), centerY + trackHeight / 2);
        canvas.drawRoundRect(track, trackHeight / 2, trackHeight / 2, trackPaint);

        RectF range = new RectF(minX, centerY - trackHeight / 2, maxX, centerY + trackHeight / 2);
        canvas.drawRect(range, rangePaint);

        drawThumb(canvas, minX, centerY);
        drawThumb(canvas, maxX, centerY);
    }

    private void drawThumb(Canvas canvas, float x, float y) {
        canvas.drawCircle(x, y, thumbRadius, thumbPaint);
        canvas.drawCircle(x, y, thumbRadius, thumbBorderPaint);
    }

    /**
     * Picks the thumb under the touch; when both are under it (thumbs at the same place) the one
     * that can still move towards the touch wins.
     */
    private int findThumb(float x) {
        // A touch within 1.5 thumb radii of a thumb's centre counts as on that thumb.
        boolean onMin = Math.abs(x - toScreenX(normalizedMin)) <= thumbRadius * 1.5f;
        boolean onMax = Math.abs(x - toScreenX(normalizedMax)) <= thumbRadius * 1.5f;
        if (onMin && onMax) {
            // Example: with both thumbs at x 300, a touch at 290 picks the minimum thumb so it can
            // move left, and a touch at 310 picks the maximum thumb.
            return x < toScreenX(normalizedMin) ? 1 : 2;
        } else if (onMin) {
            return 1;
        } else if (onMax) {
            return 2;
        }
        return 0;
    }

    private void moveThumb(float x) {
        double n = toNormalized(x);
        if (pressedThumb == 1) {
            // Each thumb is clamped against the other, so the thumbs can meet but never cross.
            normalizedMin = Math.min(n, normalizedMax);
        } else if (pressedThumb == 2) {
            normalizedMax = Math.max(n, normalizedMin);
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressedThumb = findThumb(event.getX());
                if (pressedThumb == 0) {
                    // Touches away from both thumbs are left to the default View handling.
                    return super.onTouchEvent(event);
                }
                setPressed(true);
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking over the drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                moveThumb(event.getX());
                return true;
            case MotionEvent.ACTION_MOVE:
                if (pressedThumb != 0) {
                    moveThumb(event.getX());
                    if (notifyWhileDragging && listener != null) {
                        listener.onRangeSeekBarValuesChanging(this, getSelectedMinValue(), getSelectedMaxValue());
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (pressedThumb != 0) {
                    moveThumb(event.getX());
                    // Cleared only after the final move, so moveThumb still knows which thumb to
                    // place.
                    pressedThumb = 0;
                    setPressed(false);
                    if (listener != null) {
                        listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled drag leaves the thumb where it was last moved and notifies no
                // listener.
                pressedThumb = 0;
                setPressed(false);
                invalidate();
                return true;
        }
        return super.onTouchEvent(event);
    }
}
