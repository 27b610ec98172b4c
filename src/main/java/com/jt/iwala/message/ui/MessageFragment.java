/*
 * Inflates the message tab, wires the new-fans row to open the fans screen, and places a
 * PrivateMessageFragment in its pm_layout container.
 */
package com.jt.iwala.message.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jt.iwala.R;
import com.jt.iwala.core.base.ui.BaseFragment;
import com.jt.iwala.core.utils.IntentUtils;

/**
 * The main screen's message tab: the entry to the new fans and the conversation list.
 */
public class MessageFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_message_tab, container, false);
        view.findViewById(R.id.goto_new_fans_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentUtils.toNewFans(getActivity());
            }
        });
        // Only on first creation; after recreation the child fragment manager restores the
        // existing PrivateMessageFragment, and replacing it would throw away that state.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction().replace(R.id.pm_layout, new PrivateMessageFragment()).commit();
        }
        return view;
    }
}
