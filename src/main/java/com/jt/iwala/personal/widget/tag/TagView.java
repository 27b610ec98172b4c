/*
 * Lays out one TextView per TagItem in rows, moving to a new row when the next tag would pass the
 * right edge. The tags list is the source: setTags, addTags and removeAllTags change it and call
 * refresh, which discards all child views and builds new ones. Each view gets a state-list
 * background from the item's colours, and its click passes the tag's index and item to the
 * listener. onMeasure and onLayout use the same wrapping rule and spacing.
 */
package com.jt.iwala.personal.widget.tag;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows tags as rounded labels that wrap onto new lines; a tap on one tells the OnTagClickListener.
 */
public class TagView extends ViewGroup {
    /**
     * Items shown, in display order; positions passed to the listener index into this list.
     */
    private final List<TagItem> tags = new ArrayList<>();
    private OnTagClickListener listener;
    /**
     * Gap in pixels between tags in a row and between rows, from 8 dp.
     */
    private final int spacing;
    private final int paddingH;
    private final int paddingV;

    public TagView(Context context) {
        this(context, null);
    }

    public TagView(Context context, AttributeSet attrs) {
        super(context, attrs);
        spacing = dp(8);
        paddingH = dp(10);
        paddingV = dp(4);
    }

    /**
     * e.g. 8 dp at density 2 gives 16 px; the cast drops any fraction.
     */
    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public void setTags(List<TagItem> items) {
        tags.clear();
        addTags(items);
    }

    public void addTags(List<TagItem> items) {
        tags.addAll(items);
        refresh();
    }

    public void removeAllTags() {
        tags.clear();
        refresh();
    }

    public void setOnTagClickListener(OnTagClickListener listener) {
        this.listener = listener;
    }

    /** Draws the tags again from their items (after an item's colours changed). */
    public void refresh() {
        removeAllViews();
        for (int i = 0; i < tags.size(); i++) {
            // Position and item are captured per view, while listener is read at click time, so a
            // later setOnTagClickListener still takes effect.
            final int position = i;
            final TagItem item = tags.get(i);
            TextView view = new TextView(getContext());
            view.setText(item.text);
            view.setTextColor(item.textColor);
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.textSize);
            view.setGravity(Gravity.CENTER);
            view.setPadding(paddingH, paddingV, paddingH, paddingV);
            view.setBackground(background(item));
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onTagClick(position, item);
                    }
                }
            });
            addView(view);
        }
    }

    private Drawable background(TagItem item) {
        GradientDrawable normal = shape(item.backgroundColor, item.borderColor);
        // A non-zero mask is drawn as a layer over the normal shape; a mask of 0 falls back to the
        // pressed background colour.
        Drawable pressed = item.maskColor != 0
                ? new LayerDrawable(new Drawable[]{shape(item.backgroundColor, item.borderColor), shape(item.maskColor, 0)})
                : shape(item.pressedBackgroundColor, item.borderColor);
        StateListDrawable states = new StateListDrawable();
        // The pressed entry must come before the empty one, since a StateListDrawable uses the
        // first match and the empty set matches every state.
        states.addState(new int[]{android.R.attr.state_pressed}, pressed);
        states.addState(new int[0], normal);
        return states;
    }

    private GradientDrawable shape(int color, int border) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dp(14));
        // A border of 0 draws no stroke.
        if (border != 0) {
            shape.setStroke(dp(1), border);
        }
        return shape;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An unbounded width means no wrapping; otherwise the row limit excludes horizontal
        // padding.
        int maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int x = 0, lineHeight = 0, height = 0, width = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Each tag is measured at its natural size and never squeezed.
            child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            // x > 0 keeps a first tag on its row even when too wide; e.g. with a limit of 300 and
            // spacing 16, two 120 px tags bring x to 272, and a third of 50 would end at 322, so
            // it wraps.
            if (x > 0 && x + child.getMeasuredWidth() > maxWidth) {
                height += lineHeight + spacing;
                x = 0;
                lineHeight = 0;
            }
            // x carries a trailing spacing, which the width subtracts so a row's last gap is not
            // counted.
            x += child.getMeasuredWidth() + spacing;
            width = Math.max(width, x - spacing);
            lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
        }
        // The last row is added here, as rows are only closed when a wrap happens.
        height += lineHeight + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Right limit in the view's own coordinates.
        int maxX = r - l - getPaddingRight();
        int x = getPaddingLeft(), y = getPaddingTop(), lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
            // Same rule as onMeasure, with x offset by the left padding.
            if (x > getPaddingLeft() && x + w > maxX) {
                x = getPaddingLeft();
                y += lineHeight + spacing;
                lineHeight = 0;
            }
            child.layout(x, y, x + w, y + h);
            x += w + spacing;
            lineHeight = Math.max(lineHeight, h);
        }
    }
}
