/*
 * Toggles the activity's gift selection on a tap and redraws the grid so the marked cell updates.
 */
package com.jt.iwala.im.ui;

import android.view.View;

import com.jt.iwala.live.gift.enity.GiftEntity;

/** Tapping a gift selects it (tapping it again drops it); the send button is active while one is selected. */
class GiftItemClickListener implements View.OnClickListener {
    private final IMActivity.GiftGridAdapter adapter;
    private final GiftEntity gift;

    GiftItemClickListener(IMActivity.GiftGridAdapter adapter, GiftEntity gift, int position) {
        this.adapter = adapter;
        this.gift = gift;
    }

    @Override
    public void onClick(View v) {
        IMActivity activity = (IMActivity) adapter.getContext();
        // Gifts are compared by id, not by object, so another entity for the same gift still
        // counts as a second tap. With nothing selected, a tap always selects.
        boolean again = activity.selectedGift != null && activity.selectedGift.getId().equals(gift.getId());
        activity.selectedGift = again ? null : gift;
        activity.sendGiftButton.setSelected(!again);
        adapter.notifyDataSetChanged();
    }
}
