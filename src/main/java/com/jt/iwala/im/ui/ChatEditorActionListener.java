/*
 * Sends the keyboard's send action through the send button's click path, so sending text is
 * handled in one place.
 */
package com.jt.iwala.im.ui;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

/** The keyboard's send key (or Enter) sends like the send button. */
class ChatEditorActionListener implements TextView.OnEditorActionListener {
    private final IMActivity activity;

    ChatEditorActionListener(IMActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The KeyEvent may be null, so it is checked before its key code is read. Returning true
        // consumes the action so the editor takes no default step.
        if (actionId == EditorInfo.IME_ACTION_SEND || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            activity.sendButton.performClick();
            return true;
        }
        return false;
    }
}
