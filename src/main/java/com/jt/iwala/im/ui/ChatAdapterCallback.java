/*
 * Click handler that opens the profile of the activity's peer, reading peerUser at each click
 * rather than once.
 */
package com.jt.iwala.im.ui;

import android.view.View;

import com.jt.iwala.core.utils.IntentUtils;

/** The peer's avatar in a row opens the peer's home page. */
class ChatAdapterCallback implements View.OnClickListener {
    private final IMActivity activity;

    ChatAdapterCallback(IMActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        IntentUtils.openProfile(activity, activity.peerUser.get_uid());
    }
}
