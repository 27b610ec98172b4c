/*
 * Hosts a FansFragment inside the new-fans layout, with its title taken from a string resource.
 * initData places the fragment in the container.
 */
package com.jt.iwala.message.ui;

import android.view.View;

import com.jt.iwala.R;
import com.jt.iwala.core.base.ui.BaseActivity;

public class InfoActivity extends BaseActivity {
    @Override protected int getLayoutId() {
        return R.layout.activity_news_fans;
    }

    @Override protected String getTitleText() {
        return getString(R.string.new_fanse);
    }

    @Override protected void initViews(View rootView) {

    }

    @Override protected void initData() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.new_fans_layout, new FansFragment())
                .commit();
    }
}
