/*
 * Keeps the send button's selected state matching whether the chat input holds any text.
 */
package com.jt.iwala.im.ui;

import android.text.Editable;
import android.text.TextWatcher;

/** The send button looks active while there is text. */
class ChatInputWatcher implements TextWatcher {
    private final IMActivity activity;

    ChatInputWatcher(IMActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // A button that is not set up yet is skipped. Text that is only whitespace still has a
        // non-zero length and selects the button.
        if (activity.sendButton != null) {
            activity.sendButton.setSelected(s.length() != 0);
        }
    }
}
