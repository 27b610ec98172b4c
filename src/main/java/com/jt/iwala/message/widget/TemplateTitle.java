/*
 * Builds a horizontal title bar in code: a back text, a centred title that takes all remaining
 * width through weight 1, and a right-hand image. The back text finishes the host only when the
 * context is an Activity. The image stays invisible but keeps its space until setMoreImg gives it
 * a picture, and setMoreImgAction attaches its click.
 */
package com.jt.iwala.message.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A chat's title bar: back, the title, and a "more" icon shown once it has a picture.
 */
public class TemplateTitle extends LinearLayout {
    private final TextView titleText;
    private final ImageView moreImg;

    public TemplateTitle(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        TextView back = new TextView(context);
        back.setText("返回");
        // Padding is in raw pixels, so it looks smaller on denser screens.
        back.setPadding(24, 0, 24, 0);
        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getContext() instanceof Activity) {
                    ((Activity) getContext()).finish();
                }
            }
        });
        addView(back, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        titleText = new TextView(context);
        titleText.setGravity(Gravity.CENTER);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        titleText.setTextColor(0xff333333);
        // Width 0 with weight 1 lets the title fill whatever the back text and image leave.
        addView(titleText, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        moreImg = new ImageView(context);
        moreImg.setPadding(24, 0, 24, 0);
        // INVISIBLE rather than GONE keeps the title's width the same before and after an icon is
        // set.
        moreImg.setVisibility(INVISIBLE);
        addView(moreImg, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setTitleText(String text) {
        titleText.setText(text);
    }

    public void setMoreImg(int resId) {
        moreImg.setImageResource(resId);
        moreImg.setVisibility(VISIBLE);
    }

    public void setMoreImgAction(OnClickListener listener) {
        moreImg.setOnClickListener(listener);
    }
}
