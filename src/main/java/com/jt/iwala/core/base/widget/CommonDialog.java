/*
 * Wraps an Android Dialog built from the shared_common_dialog layout. The constructor finds the
 * views once and puts them in a default state: an OK button that only closes the dialog, and a
 * hidden negative button and sub message. The chained setters then change texts, visibility and
 * click handlers before show() displays the dialog. Every button handler goes through bind, so a
 * tap always dismisses the dialog first and then runs the caller's listener. Calling the same
 * setter again replaces the earlier text and listener.
 */
package com.jt.iwala.core.base.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.jt.iwala.R;

/**
 * A prompt with a title, a message, an optional sub message and one or two buttons. Each button runs its
 * listener (if any) and closes the dialog; the negative button shows only once it is given a text.
 */
public class CommonDialog {
    private final Dialog dialog;
    private final TextView titleView;
    private final TextView messageView;
    private final TextView subMessageView;
    private final Button positiveButton;
    private final Button negativeButton;

    public CommonDialog(Context context) {
        dialog = new Dialog(context);
        // The no-title feature has to be requested before setContentView, because Android refuses
        // window features once content has been added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.shared_common_dialog);
        titleView = (TextView) dialog.findViewById(R.id.common_dialog_title);
        messageView = (TextView) dialog.findViewById(R.id.common_dialog_message);
        subMessageView = (TextView) dialog.findViewById(R.id.common_dialog_sub_message);
        positiveButton = (Button) dialog.findViewById(R.id.common_dialog_positive);
        negativeButton = (Button) dialog.findViewById(R.id.common_dialog_negative);
        positiveButton.setText(R.string.shared_ok);
        // Binding with a null listener gives the default OK button a handler that only closes the
        // dialog.
        bind(positiveButton, null);
        negativeButton.setVisibility(View.GONE);
        subMessageView.setVisibility(View.GONE);
    }

    public CommonDialog setTitle(String title) {
        titleView.setText(title);
        // A null or empty title collapses the title row, so setTitle("") hides it. The message has
        // no such rule: an empty message leaves its view in place.
        titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        return this;
    }

    public CommonDialog setMessage(String message) {
        messageView.setText(message);
        return this;
    }

    public CommonDialog setSubMessage(String subMessage) {
        subMessageView.setText(subMessage);
        subMessageView.setVisibility(TextUtils.isEmpty(subMessage) ? View.GONE : View.VISIBLE);
        return this;
    }

    public CommonDialog setPositiveButton(String text, View.OnClickListener listener) {
        positiveButton.setText(text);
        bind(positiveButton, listener);
        return this;
    }

    public CommonDialog setNegativeButton(String text, View.OnClickListener listener) {
        negativeButton.setText(text);
        // The negative button becomes visible only as a side effect of getting a text, and no
        // setter hides it again.
        negativeButton.setVisibility(View.VISIBLE);
        bind(negativeButton, listener);
        return this;
    }

    public void show() {
        dialog.show();
    }

    private void bind(Button button, final View.OnClickListener listener) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dismiss runs before the listener, so the dialog is already closed even if
                // the listener throws or opens another screen.
                dialog.dismiss();
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
    }
}
