/*
 * Clears the gift selection when the pager changes page and redraws the grid on every page.
 */
package com.jt.iwala.im.ui;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.jt.iwala.R;

/** Turning the gift page drops a selection made on another page. */
class GiftPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
    private final IMActivity activity;

    GiftPageChangeListener(IMActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageSelected(int position) {
        activity.selectedGift = null;
        activity.sendGiftButton.setSelected(false);
        // Every child page is refreshed, not only the new one, because the pager keeps
        // neighbouring pages alive and the old page's cell may still show the mark.
        for (int i = 0; i < activity.giftViewPager.getChildCount(); i++) {
            View page = activity.giftViewPager.getChildAt(i).findViewById(R.id.gift_grid);
            ((BaseAdapter) ((GridView) page).getAdapter()).notifyDataSetChanged();
        }
    }
}
