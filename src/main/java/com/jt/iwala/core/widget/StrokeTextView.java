/*
 * Draws the text once with a stroke-style paint, then lets TextView draw the normal fill on top,
 * so the fill covers the inner half of the stroke and leaves a visible outline. The setters only
 * change fields and invalidate. onDraw copies the colour, size and the view's typeface into the
 * paint on every frame.
 */
package com.jt.iwala.core.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView whose (one-line) text has an outline in the stroke colour, drawn under the text; setStrokeTextSize sets the
 * outline's text size.
 */
public class StrokeTextView extends TextView {
    /**
     * One paint is reused for every frame. Its typeface, size and colour are refreshed in onDraw.
     */
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Opaque white until setStrokeColor is called.
     */
    private int strokeColor = 0xFFFFFFFF;
    /**
     * 0 means the outline follows the view's own text size.
     */
    private float strokeTextSize;

    public StrokeTextView(Context context) {
        this(context, null);
    }

    public StrokeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokePaint.setStyle(Paint.Style.STROKE);
        // A 2 dp stroke is 6 px on a density-3.0 screen, and about half of it shows outside the
        // glyphs.
        strokePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));
    }

    public void setStrokeColor(int color) {
        strokeColor = color;
        invalidate();
    }

    public void setStrokeTextSize(int unit, float size) {
        // unit is a TypedValue unit, so (COMPLEX_UNIT_SP, 14) is turned into pixels for the
        // current display.
        strokeTextSize = TypedValue.applyDimension(unit, size, getResources().getDisplayMetrics());
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Layout layout = getLayout();
        if (layout != null && layout.getLineCount() > 0) {
            strokePaint.setTypeface(getPaint().getTypeface());
            // When a stroke size is set that differs from the text size, outline and fill are
            // drawn at different sizes and no longer line up.
            strokePaint.setTextSize(strokeTextSize > 0 ? strokeTextSize : getTextSize());
            strokePaint.setColor(strokeColor);
            CharSequence text = getText();
            canvas.drawText(text, 0, text.length(), getCompoundPaddingLeft() + layout.getLineLeft(0),
                    getExtendedPaddingTop() + layout.getLineBaseline(0), strokePaint);
        }
        // super runs last, so the fill is painted over the outline.
        super.onDraw(canvas);
    }
}
