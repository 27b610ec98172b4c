/*
 * Fills the hooks BaseActivity calls: the layout id, the title from the intent with null turned
 * into "", and the view setup, which finds the WebView and loads the URL that
 * IntentUtils.openWebPage put in.
 */
package com.jt.iwala.core.web;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jt.iwala.R;
import com.jt.iwala.core.base.ui.BaseActivity;

/**
 * Shows a web page (extra "url") under a title bar (extra "title").
 */
public class WebViewActivity extends BaseActivity {
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_TITLE = "title";

    @Override
    protected int getLayoutId() {
        return R.layout.web_view_activity;
    }

    @Override
    protected String getTitleText() {
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        return title == null ? "" : title;
    }

    @Override
    protected void initViews(View rootView) {
        WebView webView = (WebView) rootView.findViewById(R.id.web_view);
        // A plain WebViewClient keeps links that are followed inside this WebView instead of
        // handing them to an outside browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }
}
