/*
 * Builds a bottom bar of RadioButton tabs and swaps fragments in a single container. Each tab's
 * fragment is created on its first selection and is afterward only shown or hidden. The parallel
 * lists, indexed by tab order, keep each tab's tag, class and arguments. addTab must run inside
 * registerTabs, which comes after tab_bar is found and before the first tab is selected. onCreate
 * sets base_tab_activity as the content after the parent's onCreate, then selects and checks the
 * first tab.
 */
package com.jt.iwala.core.base.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.jt.iwala.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A screen of tabs along the bottom, each showing a fragment. registerTabs() adds them with addTab;
 * a tap on a tab calls onTabSelected(tag), whose base version shows that tab's fragment.
 */
public abstract class BaseActivity2 extends BaseActivity {
    /**
     * tags, fragmentClasses and fragmentArgs are parallel: index i of each belongs to the i-th tab
     * added, which is also its RadioButton's position in tabBar.
     */
    private final List<String> tags = new ArrayList<>();
    private final List<Class<? extends Fragment>> fragmentClasses = new ArrayList<>();
    private final List<Bundle> fragmentArgs = new ArrayList<>();
    /**
     * Holds fragments created here, by tag; findTabFragment falls back to the FragmentManager for
     * fragments it restored when the activity was recreated.
     */
    private final HashMap<String, Fragment> fragments = new HashMap<>();
    private RadioGroup tabBar;
    /**
     * Stays -1 until a tab's fragment is first shown.
     */
    private int checkedIndex = -1;
    private String messageTabTag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.base_tab_activity);
        tabBar = (RadioGroup) findViewById(R.id.tab_bar);
        initExtras();
        registerTabs();
        initViews(findViewById(R.id.tab_root));
        initData();
        // Shows and checks the first registered tab; with no tabs, nothing is selected.
        if (!tags.isEmpty()) {
            onTabSelected(tags.get(0));
            setChecked(0);
        }
    }

    /** Reads the Intent's extras before the tabs are built. */
    protected void initExtras() {
    }

    protected abstract void registerTabs();

    protected void addTab(int iconRes, int titleRes, Class<? extends Fragment> fragmentClass, Bundle args, final String tag) {
        tags.add(tag);
        fragmentClasses.add(fragmentClass);
        fragmentArgs.add(args);
        RadioButton tab = new RadioButton(this);
        // A unique id lets setChecked pass the button to RadioGroup.check.
        tab.setId(View.generateViewId());
        // Removes the radio circle, so only the icon above the text shows.
        tab.setButtonDrawable(null);
        tab.setGravity(Gravity.CENTER);
        tab.setCompoundDrawablesWithIntrinsicBounds(0, iconRes, 0, 0);
        tab.setText(titleRes);
        tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTabSelected(tag);
            }
        });
        // A width of 0 with weight 1 splits the bar equally among the tabs.
        tabBar.addView(tab, new RadioGroup.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    }

    protected void setMessageTabTag(String tag) {
        messageTabTag = tag;
    }

    /** The unread count of the message tab; the main screen (FcMainActivity) shows it on its badge. */
    public void setPendingCount(long count) {
    }

    /** Shows the fragment of tag and hides the others. */
    protected void onTabSelected(String tag) {
        // Unknown tags are ignored; a duplicate tag resolves to its first index.
        int index = tags.indexOf(tag);
        if (index < 0) {
            return;
        }
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        Fragment target = findTabFragment(tag);
        if (target == null) {
            // The class and stored arguments are used only once per tab; later selections reuse
            // this instance.
            target = Fragment.instantiate(this, fragmentClasses.get(index).getName(), fragmentArgs.get(index));
            fragments.put(tag, target);
            transaction.add(R.id.tab_content, target, tag);
        } else {
            transaction.show(target);
        }
        // Hides every other tab fragment in the same transaction, so only the target is visible.
        for (String other : tags) {
            Fragment fragment = findTabFragment(other);
            if (fragment != null && fragment != target) {
                transaction.hide(fragment);
            }
        }
        // Lets a tap that arrives after state saving still switch tabs, but the change may be lost
        // if the activity is recreated.
        transaction.commitAllowingStateLoss();
        checkedIndex = index;
    }

    private Fragment findTabFragment(String tag) {
        Fragment fragment = fragments.get(tag);
        return fragment != null ? fragment : getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Marks tab index as the checked one (without selecting it). */
    protected void setChecked(int index) {
        // Out-of-range indexes are ignored.
        if (index >= 0 && index < tabBar.getChildCount()) {
            tabBar.check(tabBar.getChildAt(index).getId());
        }
    }

    /** The index of the tab whose fragment is shown. */
    protected int getCheckedIndex() {
        return checkedIndex;
    }

    /** Lays a view over the screen, for example a badge on a tab. */
    protected void addOverlayView(View view, RelativeLayout.LayoutParams params) {
        ((RelativeLayout) findViewById(R.id.tab_root)).addView(view, params);
    }
}
