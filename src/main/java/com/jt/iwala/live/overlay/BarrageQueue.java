package com.jt.iwala.live.overlay;

import android.os.Handler;
import android.os.Message;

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



    private BarrageQueue() {
    }

    public static BarrageQueue getInstance() {
        if (instance == null) {
            instance = new BarrageQueue();
        }
        return instance;
    }

    /**
     * Only appends. Nothing in this class takes entries off the list.
     */
    public void enqueue(BarageEntity barage) {
        // 加入队列
        barrageQueue.add(barage);
        if (barrageQueue.size() == 1){
        }

    }



    private void clearQueue() {

    }

    static class BarrageHandler extends Handler {
        /**
         * Holds only a weak reference to itself.
         */
        private WeakReference<BarrageHandler> selfRef = new WeakReference<>(this);

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

        }
    }

}
