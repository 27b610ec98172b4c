/*
 * Holds only the callback for a long press on a row, which is given the row's position.
 */
package com.jt.iwala.message.adapter;

import android.view.View;

/** The conversation list's row callbacks. */
public class PMAdapter {

    public interface OnItemLongClickListener {
        void onItemLongClick(int position, View v);
    }
}
