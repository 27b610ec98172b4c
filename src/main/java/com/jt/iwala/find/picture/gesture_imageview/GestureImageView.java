/*
 * Shows a drawable through an image matrix built from a cover scale and a centre point. place
 * computes both when a drawable or a size arrives; setPosition and moveImage only store a new
 * centre, and redraw turns scale and centre into the matrix, so callers move first and then
 * redraw. Animations run on the view's message queue: animate stores the MoveAnimation and posts
 * frame, which calls update with the current uptime every 16 ms until update returns false.
 */
package com.jt.iwala.find.picture.gesture_imageview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A picture that fills the view (scaled so that both sides cover it, centred) and can be moved: the image
 * centre is at (getImageX(), getImageY()) in view pixels. setPosition/moveImage place it, redraw() shows it,
 * animate/startScroll/animateTo run a MoveAnimation move frame by frame.
 */
public class GestureImageView extends ImageView {
    private static final long FRAME_MS = 16;
    private final Matrix matrix = new Matrix();
    private float x, y;
    private float scale = 1f;
    /**
     * Cleared by a new drawable or a new size so that place recomputes; set once place has fitted
     * the image.
     */
    private boolean placed;
    private MoveAnimation animation;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            MoveAnimation current = animation;
            if (current != null && current.update(GestureImageView.this, SystemClock.uptimeMillis())) {
                postDelayed(this, FRAME_MS);
            } else if (current == animation) {
                animation = null;
            }
        }
    };

    public GestureImageView(Context context) {
        this(context, null);
    }

    public GestureImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        placed = false;
        place();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        placed = false;
        // Before layout the size is 0 and place returns early; this call fits the picture once a
        // real size arrives.
        place();
    }

    public void setPosition(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public void moveImage(float x, float y) {
        setPosition(x, y);
    }

    public void redraw() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        matrix.setScale(scale, scale);
        // Scales, then shifts by half the scaled size so the image centre lands on (x, y). A
        // 540x1200 image at scale 2 centred at (540, 960) is shifted by (0, -240).
        matrix.postTranslate(x - drawable.getIntrinsicWidth() * scale / 2f, y - drawable.getIntrinsicHeight() * scale / 2f);
        setImageMatrix(matrix);
        postInvalidate();
    }

    public float getImageX() {
        return x;
    }

    public float getImageY() {
        return y;
    }

    public int getScaledWidth() {
        Drawable drawable = getDrawable();
        return drawable == null ? 0 : Math.round(drawable.getIntrinsicWidth() * scale);
    }

    public int getDisplayWidth() {
        return getWidth();
    }

    public void animate(MoveAnimation animation) {
        this.animation = animation;
        // Removing pending frames first keeps a single frame chain, so replacing an animation
        // never doubles the update rate.
        removeCallbacks(frame);
        post(frame);
    }

    public void startScroll(MoveAnimation animation) {
        animate(animation);
    }

    public void animateTo(MoveAnimation animation) {
        animate(animation);
    }

    /** Fits a new picture or size: scale to cover the view, centre it. */
    private void place() {
        Drawable drawable = getDrawable();
        if (placed || drawable == null || getWidth() == 0 || getHeight() == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        // The larger ratio makes both sides cover the view. A 1080x1920 view and a 540x1200 image
        // give max(2.0, 1.6) = 2.0, so the image becomes 1080x2400 and overflows vertically.
        scale = Math.max(getWidth() / (float) drawable.getIntrinsicWidth(), getHeight() / (float) drawable.getIntrinsicHeight());
        x = getWidth() / 2f;
        y = getHeight() / 2f;
        placed = true;
        redraw();
    }
}
