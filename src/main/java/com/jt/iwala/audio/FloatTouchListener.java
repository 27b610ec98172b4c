/*
 * Moves the service's floating window by adding the finger's raw movement to the window position
 * recorded at touch-down, then pushes the new layout to the WindowManager. It also decides whether
 * the gesture was a drag.
 */
package com.jt.iwala.audio;

import android.view.MotionEvent;
import android.view.View;

/** Drags the minimised call's bubble; a drag is not a click. */
class FloatTouchListener implements View.OnTouchListener {
    private final AudioService service;
    private float downRawX;
    private float downRawY;
    private int startX;
    private int startY;
    private boolean moved;

    FloatTouchListener(AudioService service) {
        this.service = service;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                startX = service.windowParams.x;
                startY = service.windowParams.y;
                moved = false;
                // Returning false on down leaves the gesture to the view, so its click listener
                // can still fire for a plain tap.
                return false;
            case MotionEvent.ACTION_MOVE:
                service.windowParams.x = startX + (int) (event.getRawX() - downRawX);
                service.windowParams.y = startY + (int) (event.getRawY() - downRawY);
                service.windowManager.updateViewLayout(v, service.windowParams);
                // Once either axis has moved more than 10 pixels from the start, the gesture stays
                // a drag even if the finger returns.
                moved = moved || Math.abs(event.getRawX() - downRawX) > 10 || Math.abs(event.getRawY() - downRawY) > 10;
                return true;
            default:
                // On up and other actions a drag consumes the event, so no click fires; a tap
                // returns false and reaches FloatClickListener.
                return moved;
        }
    }
}
