/*
 * Attaches FindFragment to a bare FragmentActivity and checks that its TabLayout and ViewPager are
 * wired together. There are two tabs labelled for voice and photo, the pager's
 * FragmentPagerAdapter holds AudioListFragment then PicListFragment, and picking a tab drives the
 * pager.
 */
package com.jt.iwala.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.jt.iwala.R;
import com.jt.iwala.find.audio.ui.AudioListFragment;
import com.jt.iwala.find.picture.ui.PicListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FindFragmentTest {

    @Test
    public void voiceAndPhotoTabsHoldTheirLists() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FindFragment find = new FindFragment();
        // commitNow attaches the fragment at once, so its views can be looked up on the next line
        // without idling the looper.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, find).commitNow();
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tab_layout);
        assertEquals(2, tabs.getTabCount());
        assertEquals("语音", tabs.getTabAt(0).getText().toString());
        assertEquals("照片", tabs.getTabAt(1).getText().toString());
        ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);
        FragmentPagerAdapter pages = (FragmentPagerAdapter) pager.getAdapter();
        assertTrue(pages.getItem(0) instanceof AudioListFragment);
        assertTrue(pages.getItem(1) instanceof PicListFragment);
        // Selecting tab 1 moves the pager to page 1 only if the tabs are linked to the pager and
        // not just labelled with its titles.
        tabs.getTabAt(1).select();
        assertEquals(1, pager.getCurrentItem());
    }
}
