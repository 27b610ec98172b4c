/*
 * Keeps the indicator dots in step with the gift pager.
 */
package com.jt.iwala.im.ui;

import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;

/** The dot of the gift page shown is selected. */
class GiftPageIndicatorListener extends ViewPager.SimpleOnPageChangeListener {
    private final LinearLayout indicators;

    GiftPageIndicatorListener(IMActivity activity, LinearLayout indicators) {
        this.indicators = indicators;
    }

    @Override
    public void onPageSelected(int position) {
        // Dot i stands for page i. Exactly one dot is selected, or none if position is past the
        // last dot.
        for (int i = 0; i < indicators.getChildCount(); i++) {
            indicators.getChildAt(i).setSelected(i == position);
        }
    }
}
