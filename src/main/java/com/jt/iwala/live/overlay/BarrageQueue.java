package com.jt.iwala.live.overlay;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.jt.iwala.live.gift.enity.BarageEntity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 弹幕
 */
public class BarrageQueue {
    private static BarrageQueue instance;
    private List<BarageEntity> barrageQueue = new ArrayList<>();
    private static final int MSG_NEXT = 1;
    /** How long one barrage stays on screen before the next one takes its place. */
    static final int SHOW_MS = 3000;
    private TextView barrageView;
    private BarrageHandler handler = new BarrageHandler();



    private BarrageQueue() {
    }

    public static BarrageQueue getInstance() {
        if (instance == null) {
            instance = new BarrageQueue();
        }
        return instance;
    }

    /**
     * Appends; an idle queue shows the new barrage at once, else it waits its turn.
     */
    public void enqueue(BarageEntity barage) {
        // 加入队列
        barrageQueue.add(barage);
        if (barrageQueue.size() == 1){
            show(barage);
        }

    }



    /** The view that shows the queue head. */
    public void attach(TextView view) {
        barrageView = view;
    }

    public void release() {
        clearQueue();
        barrageView = null;
    }

    private void show(BarageEntity barage) {
        if (barrageView != null) {
            barrageView.setText(barage.user_name + "：" + barage.barage_text);
            barrageView.setVisibility(View.VISIBLE);
        }
        handler.sendEmptyMessageDelayed(MSG_NEXT, SHOW_MS);
    }

    private void clearQueue() {
        handler.removeMessages(MSG_NEXT);
        barrageQueue.clear();
        if (barrageView != null) {
            barrageView.setVisibility(View.GONE);
        }
    }

    static class BarrageHandler extends Handler {
        /**
         * Holds only a weak reference to itself.
         */
        private WeakReference<BarrageHandler> selfRef = new WeakReference<>(this);

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            BarrageQueue queue = instance;
            if (msg.what != MSG_NEXT || queue == null || queue.barrageQueue.isEmpty()) {
                return;
            }
            // The head has had its time: the next one shows, or the view hides.
            queue.barrageQueue.remove(0);
            if (queue.barrageQueue.isEmpty()) {
                if (queue.barrageView != null) {
                    queue.barrageView.setVisibility(View.GONE);
                }
            } else {
                queue.show(queue.barrageQueue.get(0));
            }
        }
    }

}
