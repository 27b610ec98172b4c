/*
 * Narrows CommonDialog's chained setters to return PromptDialog, so a chain can call
 * setCancelListener after setTitle or setMessage. It also adds a cancel button whose text comes
 * from the context kept at construction.
 */
package com.jt.iwala.core.base.widget;

import android.content.Context;
import android.view.View;

import com.jt.iwala.R;

/** The CommonDialog prompt, under the names the other version of the order screen (audio.ui) calls. */
public class PromptDialog extends CommonDialog {
    /**
     * Read only to resolve the cancel string resource.
     */
    private final Context context;

    public PromptDialog(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public PromptDialog setTitle(String title) {
        super.setTitle(title);
        return this;
    }

    @Override
    public PromptDialog setMessage(String message) {
        super.setMessage(message);
        return this;
    }

    /** A cancel button that closes the prompt (and runs the listener, if any). */
    public PromptDialog setCancelListener(View.OnClickListener listener) {
        // Going through setNegativeButton makes the button visible and dismisses the dialog before
        // the listener runs. A null listener gives a plain close button.
        setNegativeButton(context.getString(R.string.cancel), listener);
        return this;
    }
}
