/*
 * Adapts the find package's helper to this package's callback names. The constructor maps each
 * PicActionListener event to a PicCallback method, with add going to onPicsEmpty and pay going to
 * onPicUnlockRequest. It also keeps the last list passed to setPicList. Before the parent draws
 * that list, and on every notifyPicsChanged, each local PicItem has its pic copied into the entity
 * the parent displays.
 */
package com.jt.iwala.audio.presents;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.jt.iwala.find.audio.entity.AudioOrderEntity;

import java.util.List;

/**
 * The private pictures of a call for the other version of the call service (audio.AudioService), under the names it
 * calls; the row of pictures, the unlock countdown and the clicks are the find version's helper.
 */
public class AudioPrivatePicHelper extends com.jt.iwala.find.audio.presents.AudioPrivatePicHelper {

    public interface PicCallback {
        void onPicsEmpty();

        void onPicSelected(int position);

        void onPicUnlockRequest(int position);

        void onPicUrlChosen(String url);
    }

    /** A picture of the call; pic is what the helper shows as entity. */
    public static class PicItem extends com.jt.iwala.find.audio.presents.AudioPrivatePicHelper.PicItem {
        public AudioOrderEntity.PicSimpleEntity pic;
    }

    /**
     * Kept by reference from setPicList and null before the first call; syncPictures does nothing
     * while it is null.
     */
    private List<com.jt.iwala.find.audio.presents.AudioPrivatePicHelper.PicItem> items;

    public AudioPrivatePicHelper(Context context, RecyclerView recyclerView, View emptyView, final PicCallback callback) {
        // Every event is forwarded to callback without a check, so a null callback fails on the
        // first event.
        super(context, recyclerView, emptyView, new PicActionListener() {
            @Override
            public void onPicSelected(int position) {
                callback.onPicSelected(position);
            }

            @Override
            public void onPayRequested(int position) {
                callback.onPicUnlockRequest(position);
            }

            @Override
            public void onPicUrlReady(String picUrl) {
                callback.onPicUrlChosen(picUrl);
            }

            @Override
            public void onAddPicClicked() {
                callback.onPicsEmpty();
            }
        });
    }

    private void syncPictures() {
        if (items == null) {
            return;
        }
        for (com.jt.iwala.find.audio.presents.AudioPrivatePicHelper.PicItem item : items) {
            // Only local PicItems with a non-null pic are updated; items of the parent type, or
            // with pic null, keep their entity.
            if (item instanceof PicItem && ((PicItem) item).pic != null) {
                item.entity = ((PicItem) item).pic;
            }
        }
    }

    @Override
    public void setPicList(List<com.jt.iwala.find.audio.presents.AudioPrivatePicHelper.PicItem> picList) {
        items = picList;
        // The sync runs before super.setPicList, so the parent already sees the copied entities.
        syncPictures();
        super.setPicList(picList);
    }

    /** The guest's pictures unlock on their own (false); the host sees all (true). */
    public void setUnlockAll(boolean unlockAll) {
        setHost(unlockAll);
    }

    public void clear() {
        reset();
    }

    public void notifyPicsChanged() {
        syncPictures();
        // The same as clear, except for the sync first, so changes made to pic on kept items show
        // after the reset.
        reset();
    }

    public void onPicsAdded() {
        startCountdown();
    }
}
