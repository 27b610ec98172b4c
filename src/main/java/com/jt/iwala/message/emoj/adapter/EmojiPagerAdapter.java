/*
 * Hands prebuilt grids to a ViewPager; each page object is its GridView itself, which is why
 * isViewFromObject compares identity.
 */
package com.jt.iwala.message.emoj.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import java.util.List;

/** One emoji grid per page. */
public class EmojiPagerAdapter extends PagerAdapter {
    private final List<GridView> pages;

    public EmojiPagerAdapter(List<GridView> pages) {
        this.pages = pages;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The same GridView is added each time its page is shown and removed in destroyItem, so it
        // must have no other parent.
        container.addView(pages.get(position));
        return pages.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
