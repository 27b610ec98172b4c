package com.jt.iwala.picture.gesture_imageview;

import com.jt.iwala.find.picture.gesture_imageview.GestureImageView2;
import com.jt.iwala.find.picture.gesture_imageview.ScrollListener;

/**
 * The picture/ screens' name for a GestureImageView move (GestureImageView2).
 */
public class GestureImageState extends GestureImageView2 {

    public void setListener(ScrollListener listener) {
        setScrollListener(listener);
    }
}
