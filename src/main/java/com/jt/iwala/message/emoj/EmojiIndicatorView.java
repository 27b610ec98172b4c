/*
 * Draws the page dots: initPoints builds one oval per page and selects the first, and movePoint
 * recolours them as the pager moves.
 */
package com.jt.iwala.message.emoj;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A row of dots, one per emoji page; the dot of the page shown is dark.
 */
public class EmojiIndicatorView extends LinearLayout {
    private static final int COLOR_SELECTED = 0xff666666;
    private static final int COLOR_NORMAL = 0xffcccccc;

    public EmojiIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void initPoints(int count) {
        removeAllViews();
        // Each dot is 6 dp with a 3 dp margin on both sides, so their centres sit 12 dp apart.
        int size = ScreenUtils.dp2px(getContext(), 6);
        for (int i = 0; i < count; i++) {
            View point = new View(getContext());
            LayoutParams params = new LayoutParams(size, size);
            params.setMargins(size / 2, 0, size / 2, 0);
            point.setLayoutParams(params);
            // Each dot gets its own drawable, so setColor changes that dot only.
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            point.setBackground(dot);
            addView(point);
        }
        movePoint(0, 0);
    }

    public void movePoint(int from, int to) {
        // Only to is read; every dot is recoloured, so an old selection can't remain. Children
        // must be dots from initPoints, because the cast needs their GradientDrawable.
        for (int i = 0; i < getChildCount(); i++) {
            ((GradientDrawable) getChildAt(i).getBackground()).setColor(i == to ? COLOR_SELECTED : COLOR_NORMAL);
        }
    }
}
