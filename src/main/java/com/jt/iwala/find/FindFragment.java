/*
 * Hosts a two-tab pager where the voice tab shows an audio list and the photos tab shows a picture
 * list. The view is inflated once and kept. The pager's adapter is tied to the tab strip, so tabs
 * take their titles from getPageTitle and switch pages when tapped.
 */
package com.jt.iwala.find;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.f1llib.utils.Logger;
import com.jt.iwala.R;
import com.jt.iwala.core.base.ui.BaseFragment;
import com.jt.iwala.find.audio.ui.AudioListFragment;
import com.jt.iwala.find.picture.ui.PicListFragment;

public class FindFragment extends BaseFragment{

    private final String tag = FindFragment.class.getSimpleName();

    private View rootView;

    private ViewPager viewPager;
    private TabLayout tabLayout;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.e(tag, "FindFragment created");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is kept in rootView, so later onCreateView calls return the same
        // hierarchy, pager and adapter instead of building new ones.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_find, null);

            viewPager = (ViewPager) rootView.findViewById(R.id.view_pager);
            tabLayout = (TabLayout) rootView.findViewById(R.id.tab_layout);

            // The child fragment manager is used because the list pages live inside this fragment
            // rather than directly in the activity.
            viewPager.setAdapter(new FindPagerAdapter(getChildFragmentManager()));

            tabLayout.setupWithViewPager(viewPager);
        }

        return rootView;
    }

    class FindPagerAdapter extends FragmentPagerAdapter {

        public FindPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Only position 0 gives the audio list; every other position gives the picture list,
            // and getCount returning 2 keeps positions at 0 and 1.
            if(position == 0){
                return new AudioListFragment();
            }

            return new PicListFragment();
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles follow the same split as getItem: position 0 is the voice tab and every other
            // position is the photos tab.
            if(position == 0){
                return getString(R.string.str_voice);
            }
            return getString(R.string.str_photos);
        }
    }


}
