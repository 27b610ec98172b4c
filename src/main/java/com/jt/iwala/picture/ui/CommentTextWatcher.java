/*
 * Updates the activity's counter with the number of characters left after each edit of the
 * comment.
 */
package com.jt.iwala.picture.ui;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Shows how many of the 70 characters of a comment are left.
 */
class CommentTextWatcher implements TextWatcher {
    private static final int MAX_COMMENT_LENGTH = 70;
    private final PictureDetailActivity_new activity;

    CommentTextWatcher(PictureDetailActivity_new activity) {
        this.activity = activity;
    }

    /**
     * Only the final length matters, so the before and during callbacks do nothing.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // e.g. 12 characters typed shows "58"; it is computed in afterTextChanged so it sees the
        // text after the edit.
        activity.commentNumText.setText(String.valueOf(MAX_COMMENT_LENGTH - s.length()));
    }
}
