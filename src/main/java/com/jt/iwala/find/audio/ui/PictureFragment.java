/*
 * Shows one remote picture, given by the "picture_url" argument, in a gesture-enabled image view
 * that pans sideways as the device turns. Fresco fetches and decodes the image. A copy of the
 * bitmap is posted to the view on the UI thread. OrientationTracker reports gyro readings, and
 * each reading becomes a clamped horizontal target that a MoveAnimation scrolls the image to. The
 * tracker is created in onActivityCreated, resumed or stopped as the page's visibility changes,
 * and stopped along with its timer when the view is destroyed.
 */
package com.jt.iwala.find.audio.ui;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.f1llib.utils.Logger;
import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.jt.iwala.core.base.ui.BaseFragment;
import com.jt.iwala.find.picture.OrientationTracker;
import com.jt.iwala.find.picture.gesture_imageview.GestureImageView;
import com.jt.iwala.find.picture.gesture_imageview.MoveAnimation;
import com.jt.iwala.find.picture.gesture_imageview.ScrollListener;

public class PictureFragment extends BaseFragment implements OrientationTracker.OrientationCallback{

    private static final float SCROLL_FACTOR = 50f;
    private static final int DEFAULT_DURATION = 100;

    private GestureImageView imageView;
    private MoveAnimation scroller;

    /**
     * Reports gyro readings to onOrientationChanged. It stays null until onActivityCreated runs.
     */
    private OrientationTracker presenter;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        presenter = new OrientationTracker(getActivity(), this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The fragment requires arguments containing a "picture_url" string that can be parsed as
        // a URI.
        String  uri = getArguments().getString("picture_url");
        imageView = new GestureImageView(getActivity());
        scroller = new MoveAnimation();
        scroller.setDuration(DEFAULT_DURATION);
        scroller.setScrollListener(new ScrollListener() {
            @Override
            public void onScroll(float deltaX, float deltaY) {
                imageView.moveImage(deltaX, deltaY);
                imageView.redraw();
            }
        });
        // Progressive rendering lets partial decodes arrive early. Auto-rotate applies the image's
        // rotation data.
        ImageRequest request = ImageRequestBuilder
                .newBuilderWithSource(Uri.parse(uri) )

                .setProgressiveRenderingEnabled(true)

                .setAutoRotateEnabled(true)

                .build();
        // The fragment is passed to the pipeline as the caller context.
        DataSource<CloseableReference<CloseableImage>>
                dataSource = Fresco.getImagePipeline().fetchDecodedImage(request, PictureFragment.this);

        dataSource.subscribe(new BaseBitmapDataSubscriber() {

            @Override

            public void onNewResultImpl(@Nullable final Bitmap bitmap) {
                if (bitmap == null) {
                    return;
                }
                int pixelCount = bitmap.getWidth() * bitmap.getHeight();
                Logger.e("alex", "bitmap's width is " + bitmap.getWidth() + " bitmap's height " + bitmap.getHeight());
                Logger.e("alex", "c is " + pixelCount + "count is " + bitmap.getByteCount());
                Logger.e("alex", "isRecycled " + bitmap.isRecycled());
                // The subscriber runs on the thread that delivers the result, so setting the
                // bitmap is posted to the UI thread. The pipeline releases its bitmap once this
                // callback returns, so the view gets a copy.
                final Bitmap copy = bitmap.copy(bitmap.getConfig(), false);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        imageView.setImageBitmap(copy);
                    }
                });

            }



            @Override

            public void onFailureImpl(DataSource dataSource) {
                // A failed fetch is only logged, and the view stays without an image.
                Logger.d("sam", "zzzzzonFailureImplzzzzzzzzzzz " + dataSource);
            }

        }, CallerThreadExecutor.getInstance());
        MoveAnimation scroller = new MoveAnimation();
        scroller.setDuration(DEFAULT_DURATION);
        scroller.setScrollListener(new ScrollListener() {

            @Override
            public void onScroll(float x, float y) {
                imageView.moveImage(x, y);
                imageView.redraw();
            }
        });
        return imageView;
    }

    /**
     * Sensor listening and the tracker's timer both stop here, so no callbacks reach a destroyed
     * image view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        presenter.stopListening();
        presenter.cancelTimer();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(isVisibleToUser){
            if(presenter != null){
                presenter.resume();
            }
        }else{
            if(presenter != null){
                presenter.stopListening();
            }
        }
    }

    /**
     * Only the gyro rate about the device y-axis drives the scroll. The running sum is
     * ignored.
     */
    @Override
    public void onOrientationChanged(float[] gyro, float[] gyroSum) {
            scrollImageBy(gyro[1] * SCROLL_FACTOR);
    }


    /**
     * Clamps the new x to the range [-scaledWidth/2 + displayWidth, scaledWidth/2]. For example,
     * with a scaled width of 2000 and a display width of 1080, x stays between 80 and 1000. A gyro
     * value of 0.2 moves the image by 10 px.
     */
    private void scrollImageBy(float delta) {
        float x = imageView.getImageX() + delta;

        int width = imageView.getScaledWidth();
        int minX = (-width / 2) + imageView.getDisplayWidth();
        int maxX = width / 2;
        if (x < minX) {
            x = minX;
        } else if (x > maxX) {
            x = maxX;
        }
        // The field scroller is reset before each new target, so a scroll still in progress is
        // replaced. y stays at the current image y.
        scroller.reset();

        scroller.setTargetX(x);
        scroller.setTargetY(imageView.getImageY());
        imageView.startScroll(scroller);
    }
}
