/*
 * Draws a horizontal seek bar and turns touches into values. min, max and xOf map values to
 * pixels, valueAt maps a touch back to a value of the range's number type, and the listener hears
 * drags and the release. setRangeValues must come first, since touches are ignored while there is
 * no maximum.
 */
package kr.ixtevio.lib.zoneplayer.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The player's seek bar: the current position between a minimum and a maximum, and an A-B repeat
 * range marked on it. Dragging reports values through OnRangeSeekBarChangeListener.
 */
public class RangeSeekBar<T extends Number> extends View {

    /**
     * A repeat range must be at least this long (in the bar's units, milliseconds).
     */
    public static final int MIN_REPEAT_RANGE = 3000;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private T absoluteMin;
    private T absoluteMax;
    /**
     * The position is kept as a double whatever T is, so one drawing path serves every number
     * type.
     */
    private double current;
    /**
     * -1 means "not set"; positions are expected to be zero or more.
     */
    private double repeatStart = -1;
    private double repeatEnd = -1;
    private OnRangeSeekBarChangeListener<T> listener;

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRangeSeekBarListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    public void setRangeValues(T min, T max) {
        absoluteMin = min;
        absoluteMax = max;
        invalidate();
    }

    public void setCurrentValue(T value) {
        current = value.doubleValue();
        invalidate();
    }

    public void resetSelectedValues() {
        repeatStart = repeatEnd = -1;
        invalidate();
    }

    /**
     * Marks the repeat range at the position, one end at a time: 1002 the start was set, 1003 the
     * end was set, 1001 a complete range was cleared; -1 the range would be too short, -2 the end
     * would come before the start (nothing changes then).
     */
    public int setRepeatRange(int position) {
        // Trace: a first call at 10000 sets the start and gives 1002. A call at 12000 is only 2000
        // long and gives -1, keeping the start. A call at 15000 sets the end and gives 1003. The
        // next call clears both ends and gives 1001.
        int result;
        if (repeatStart < 0) {
            repeatStart = position;
            result = 1002;
        } else if (repeatEnd < 0) {
            if (position < repeatStart) {
                // This returns before invalidate because nothing changed.
                return -2;
            }
            if (position - repeatStart < MIN_REPEAT_RANGE) {
                return -1;
            }
            repeatEnd = position;
            result = 1003;
        } else {
            repeatStart = repeatEnd = -1;
            result = 1001;
        }
        invalidate();
        return result;
    }

    private double min() {
        // A missing bound counts as 0. With both bounds missing, xOf places everything at the left
        // padding.
        return absoluteMin == null ? 0 : absoluteMin.doubleValue();
    }

    private double max() {
        return absoluteMax == null ? 0 : absoluteMax.doubleValue();
    }

    private float xOf(double value) {
        double span = max() - min();
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        // Example: with range 0–60000, width 600 and no padding, 15000 maps to x 150. A span of
        // zero or less puts every value at the left padding.
        return getPaddingLeft() + (span <= 0 ? 0 : (float) ((value - min()) / span) * width);
    }

    @SuppressWarnings("unchecked")
    private T valueAt(float x) {
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        // The ratio is clamped to 0–1, so dragging past either end gives the minimum or the
        // maximum.
        double ratio = width <= 0 ? 0 : Math.max(0, Math.min(1, (x - getPaddingLeft()) / width));
        double value = min() + ratio * (max() - min());
        // The returned type follows absoluteMax's class. Long values are rounded; any other class
        // is returned as a rounded Integer.
        if (absoluteMax instanceof Long) {
            return (T) Long.valueOf(Math.round(value));
        } else if (absoluteMax instanceof Double) {
            return (T) Double.valueOf(value);
        } else if (absoluteMax instanceof Float) {
            return (T) Float.valueOf((float) value);
        }
        return (T) Integer.valueOf((int) Math.round(value));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float y = getHeight() / 2f;
        // Line thickness scales with the view: one sixth of its height.
        paint.setStrokeWidth(getHeight() / 6f);
        paint.setColor(Color.GRAY);
        canvas.drawLine(xOf(min()), y, xOf(max()), y, paint);
        if (repeatStart >= 0) {
            paint.setColor(Color.YELLOW);
            // With only the start set, a 2 px yellow sliver marks it.
            canvas.drawLine(xOf(repeatStart), y, xOf(repeatEnd >= 0 ? repeatEnd : repeatStart) + 2, y, paint);
        }
        // The progress line and the thumb are drawn last, so they sit on top of the repeat range.
        paint.setColor(Color.WHITE);
        canvas.drawLine(xOf(min()), y, xOf(current), y, paint);
        canvas.drawCircle(xOf(current), y, getHeight() / 4f, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are refused while disabled or before setRangeValues, so the parent can handle
        // them.
        if (!isEnabled() || absoluteMax == null) {
            return false;
        }
        T value = valueAt(event.getX());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Stops a scrolling parent from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                setCurrentValue(value);
                if (listener != null) {
                    // The listener receives absoluteMin as its first value and the dragged value
                    // as its second.
                    listener.onRangeSeekBarValuesChanged(this, absoluteMin, value);
                }
                return true;
            case MotionEvent.ACTION_UP:
                // The final position is applied again on release before onStopTrackingTouch
                // reports it.
                setCurrentValue(value);
                if (listener != null) {
                    listener.onStopTrackingTouch(this, value);
                }
                return true;
            default:
                // Other actions, such as cancel, are consumed without changing anything.
                return true;
        }
    }

    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);

        void onStopTrackingTouch(RangeSeekBar<?> bar, T value);
    }
}
