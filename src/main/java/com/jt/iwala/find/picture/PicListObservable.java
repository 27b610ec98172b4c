/*
 * Broadcasts picture-list changes from one shared instance. Each notify method calls setChanged
 * first, because java.util.Observable delivers nothing unless the changed flag is set, and it
 * clears the flag again after notifying. Observers tell the cases apart by the argument's type.
 */
package com.jt.iwala.find.picture;

import android.os.Bundle;

import java.util.Observable;

/**
 * Tells the picture lists what changed elsewhere: null = reload (a picture was released), a String = the id of
 * a deleted picture, a Bundle = a picture's like state (pic_id, pic_change_type 0, is_pic_like, pic_like_count).
 */
public class PicListObservable extends Observable {
    private static final PicListObservable instance = new PicListObservable();

    public static PicListObservable getInstance() {
        return instance;
    }

    public void notifyChanged() {
        setChanged();
        notifyObservers(null);
    }

    public void notifyPictureChanged(Bundle bundle) {
        setChanged();
        notifyObservers(bundle);
    }

    public void notifyPictureDeleted(String pictureId) {
        setChanged();
        notifyObservers(pictureId);
    }
}
