/*
 * A dialog with a title, a text field and one or two buttons, set up through chained setters and
 * applied on show(). show() calls refresh(), which inflates the layout and finds the views only
 * the first time, then copies the stored title and labels into them. A setter therefore affects
 * what is displayed only at the next show(). Each button click runs its listener, if one is set,
 * and then dismisses the dialog.
 */
package com.jt.iwala.live;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.f1llib.utils.Logger;
import com.jt.iwala.R;

public class EditToastDialog extends Dialog implements View.OnClickListener {

    private TextView titleView;
    private EditText editText;
    private TextView positiveButton;
    private TextView negativeButton;

    private String title;
    private String positiveText;
    private String negativeText;
    private View.OnClickListener positiveListener;
    private View.OnClickListener negativeListener;


    /**
     * Without an explicit theme, the R.style.dialog style is used.
     */
    public EditToastDialog(Context context) {

        this(context, R.style.dialog);
    }

    public EditToastDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected EditToastDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * A null titleView marks the first call, so setContentView and the view lookups happen once
     * and later calls only refresh the texts.
     */
    private void refresh() {
        if (titleView == null) {
            setContentView(R.layout.dialog_toast_edit_dialog);

            titleView = (TextView) findViewById(R.id.dialog_toast_title);
            editText = (EditText) findViewById(R.id.dialog_edit_message);
            positiveButton = (TextView) findViewById(R.id.dialog_toast_positive_btn);
            negativeButton = (TextView) findViewById(R.id.dialog_toast_negative_btn);

        }

        titleView.setText(title);
        positiveButton.setText(positiveText);
        // A null or empty negative label hides the negative button, which leaves a single positive
        // button.
        if( TextUtils.isEmpty(negativeText )){
            negativeButton.setVisibility(View.GONE);
        }else{
            negativeButton.setVisibility(View.VISIBLE);
            negativeButton.setText(negativeText);
            // The click listener is attached only when the button is shown.
            negativeButton.setOnClickListener(this);
        }
        positiveButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        // Clicks are dispatched by view id, and ids other than the two buttons are ignored. The
        // listener runs before dismiss(), so it can still call getInput().
        switch( v.getId()){
            case R.id.dialog_toast_positive_btn:
                if( positiveListener != null){
                    positiveListener.onClick(positiveButton);
                }
                dismiss();
                break;
            case R.id.dialog_toast_negative_btn:
                if( negativeListener != null )
                    negativeListener.onClick(negativeButton);
                dismiss();
                break;
        }
    }

    /**
     * Accepts a String and returns this for chaining. The title only reaches the view at the next
     * show().
     */
    public EditToastDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public EditToastDialog setPositiveButton(String label, View.OnClickListener listener) {
        this.positiveText = label;
        this.positiveListener = listener;
        return this;
    }

    public EditToastDialog setNegativeButton(String label, View.OnClickListener listener) {
        this.negativeText = label;
        this.negativeListener = listener;
        return this;
    }

    @Override
    public void show() {
        refresh();
        Logger.e("biwei", "toastDialog showed");
        super.show();
    }

    /**
     * editText is found only in refresh(), so this method needs show() to have run once. Before
     * that, editText is null.
     */
    public String getInput(){
        return editText.getText().toString();
    }

    public void clearInput(){
        editText.setText("");
    }
}
