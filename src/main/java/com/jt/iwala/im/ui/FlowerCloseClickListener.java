/*
 * Click handler that finishes the activity it was built with, closing that screen.
 */
package com.jt.iwala.im.ui;

import android.app.Activity;
import android.view.View;

/**
 * Close button of OpenFlowerActitivy: closes the screen.
 */
class FlowerCloseClickListener implements View.OnClickListener {

    private final Activity activity;

    FlowerCloseClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
