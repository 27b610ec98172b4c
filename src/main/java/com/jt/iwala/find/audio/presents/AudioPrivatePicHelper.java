/*
 * Shows up to five private pictures in a horizontal RecyclerView and unlocks free locked pictures
 * one at a time behind a timed progress countdown. setPicList installs the adapter and click
 * routing, then calls startCountdown. startCountdown picks the first locked picture priced 0,
 * marks it loading and posts countdownTask on the static handler. Each tick lowers
 * remainingSeconds, writes a percent into the item and the TextView bound at that position, and
 * reposts itself. When time runs out the item is unlocked, the adapter and listener are told, and
 * the next free picture starts. isHost decides which clicks reach PicActionListener and whether
 * the empty view shows.
 */
package com.jt.iwala.find.audio.presents;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.f1llib.utils.Logger;
import com.f1llib.utils.VersionUtil;
import com.jt.iwala.R;
import com.jt.iwala.find.audio.entity.AudioOrderEntity;

import java.lang.ref.WeakReference;
import java.util.List;

public class AudioPrivatePicHelper {
   private Context context;
   private RecyclerView recyclerView;
   /**
    * Countdown lengths in seconds, picked by the picture's position rather than by the picture
    * itself.
    */
   private static int DURATION_1 = 100;
   private static int DURATION_2 = 200;
   private static int DURATION_3 = 300;
   private static int DURATION_4 = 400;
   private static int DURATION_5 = 500;
   /**
    * remainingSeconds, stepSeconds and currentIndex describe the single countdown in progress.
    */
   private int remainingSeconds;

   private int stepSeconds;
   private int currentIndex;
   int[] durations = new int[]{DURATION_1, DURATION_2, DURATION_3, DURATION_4, DURATION_5};
   private List<PicItem> picList;
   /**
    * Bounds timeViews and decides when the trailing add slot disappears.
    */
   private final int MAX_PICS = 5;
   private final int STATE_IDLE = 0;

   private final int STATE_RUNNING = 1;
   private final int STATE_DONE = 2;
   private View emptyView;
   /**
    * Read when setPicList decides on the empty view and on every click, so set it before
    * setPicList.
    */
   private boolean isHost;

   public void setHost(boolean host) {
      isHost = host;
   }

   /**
    * The countdown moves a free picture from STAUTS_LOCKED to STATUS_LOADING to STATUS_UNLOCK.
    */
   public static enum AudioPrivatePicStatus {
      STATUS_UNLOCK,
      STAUTS_LOCKED,
      STATUS_LOADING,
   }


   public AudioPrivatePicHelper(Context context, RecyclerView recyclerView, View emptyView, PicActionListener listener) {
      this.context = context;
      this.recyclerView = recyclerView;
      this.listener = listener;
      this.emptyView = emptyView;
      // The handler is static, so each new helper replaces it for every instance. A message with
      // what 0 starts the countdown again. Its remainingSeconds assignment is then recomputed by
      // startCountdown.
      handler = new Handler() {
         private WeakReference<AudioPrivatePicHelper> helperRef = new WeakReference<>(AudioPrivatePicHelper.this);

         @Override
         public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
               case STATE_IDLE:
                  int currentIndex = helperRef.get().findFreeLockedIndex();
                  if (currentIndex != -1) {
                     remainingSeconds = durations[currentIndex];
                  }
                  helperRef.get().startCountdown();
                  break;

            }
         }
      };
   }


   /**
    * Filled by onBindViewHolder by position, so a tick updates whichever TextView was last bound
    * at that index.
    */
   private TextView[] timeViews = new TextView[MAX_PICS];
   private static Handler handler;
   /**
    * Example for index 1: the duration is 200 and the step is 2 s. The first run is immediate and
    * leaves 198, so progress is 100 - 198*100/200 = 1. The task reposts every 2 s, and after 99
    * ticks remaining reaches 2. The next tick drops it to 0 and takes the unlock branch.
    */
   private Runnable countdownTask = new Runnable() {
      @Override
      public void run() {
         remainingSeconds = remainingSeconds- stepSeconds;
         if (remainingSeconds > 0) {
            // Integer arithmetic, so progress is a whole percent from 0 to 100.
            picList.get(currentIndex).progress = 100 - remainingSeconds * 100 / durations[currentIndex];
            // The next tick is posted before the view update, so the timing does not depend on
            // whether a view is bound.
            handler.postDelayed(this, stepSeconds * 1000);
            if (timeViews[currentIndex] != null) {
               timeViews[currentIndex].setText(context.getString(R.string.str_percent, picList.get(currentIndex).progress));
               timeViews[currentIndex].setVisibility(View.VISIBLE);
            }

         } else {
            picList.get(currentIndex).status = AudioPrivatePicStatus.STATUS_UNLOCK;
            if (timeViews[currentIndex] != null) {
               timeViews[currentIndex].setVisibility(View.GONE);
            }
            recyclerView.getAdapter().notifyItemChanged(currentIndex);
            listener.onPicUrlReady(picList.get(currentIndex).entity.picture_url);
            // Chains to the next free locked picture. When none is left the countdown simply
            // stops.
            startCountdown();
         }
      }
   };

   public void startCountdown() {

      int currentIndex = findFreeLockedIndex();
      if (currentIndex != -1) {
         this.remainingSeconds = durations[currentIndex];
         // Every duration is at least 100, so the step is at least 1 second and the countdown
         // always reaches zero. Index 4 gives a 5-second step over 500 seconds.
         this.stepSeconds = remainingSeconds / 100;
         this.currentIndex = currentIndex;
         startLoading(currentIndex);
      }
   }

   /**
    * Scans in list order. It returns -1 for an empty or null list, or when it meets a
    * STATUS_LOADING item before finding a locked, zero-priced one.
    */
   private int findFreeLockedIndex() {
      if (picList == null || picList.size() == 0) {
         return -1;
      }
      for (int i = 0; i < picList.size(); i++) {
         if (picList.get(i).status == AudioPrivatePicStatus.STATUS_LOADING) {
            return -1;
         }
         if (picList.get(i).status == AudioPrivatePicStatus.STAUTS_LOCKED && picList.get(i).entity.price == 0) {
            return i;
         }
      }
      return -1;
   }

   private void startLoading(int currentIndex) {
      // Marking the item loading first makes later findFreeLockedIndex scans stop at it. The first
      // tick runs on the handler's next loop.
      picList.get(currentIndex).status = AudioPrivatePicStatus.STATUS_LOADING;

      handler.post(countdownTask);
   }

   public void setPicList(final List<PicItem> picList) {
      this.picList = picList;
      com.f1llib.view.rfview.adapter.OnItemClickListener clickListener = new com.f1llib.view.rfview.adapter.OnItemClickListener() {
         @Override
         public void onItemClick(View view, int position) {
            // The position one past the end is the add slot, which exists only while fewer than
            // MAX_PICS pictures are shown.
            if (position == picList.size() && picList.size() != MAX_PICS) {
               listener.onAddPicClicked();
            } else if (picList.get(position).status == AudioPrivatePicStatus.STAUTS_LOCKED) {
               Logger.e("biwei", "isHost is " + isHost);

               // A locked picture with a price asks for payment. A free locked one is selectable
               // only by the host.
               if (picList.get(position).entity.price != 0) {//加锁了需要付钱
                  listener.onPayRequested(position);
               } else {
                  if (isHost) {
                     listener.onPicSelected(position);
                  }
               }
            } else if (picList.get(position).status == AudioPrivatePicStatus.STATUS_UNLOCK) {
               listener.onPicSelected(position);
            } else if (picList.get(position).status == AudioPrivatePicStatus.STATUS_LOADING && isHost) {
               listener.onPicSelected(position);
            }
         }
      };

      PicAdapter adapter = new PicAdapter(picList, clickListener);
      recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
      recyclerView.setAdapter(adapter);
      startCountdown();
      // Guests see the empty view when there are no pictures; the host never does.
      if (picList.size() == 0 && !isHost) {
         emptyView.setVisibility(View.VISIBLE);
      } else {
         emptyView.setVisibility(View.GONE);
      }
   }


   /**
    * Binds pictures, plus an optional trailing add slot, into square cells. It also records each
    * bound time label in timeViews for the countdown.
    */
   class PicAdapter extends com.f1llib.view.rfview.adapter.BaseRecyclerAdapter {
      com.f1llib.view.rfview.adapter.OnItemClickListener listener;
      private int itemSize;

      public PicAdapter(List<PicItem> data, com.f1llib.view.rfview.adapter.OnItemClickListener listener) {
         super(data);
         this.listener = listener;
         // Five cells share the screen width minus dip2px(60). With a 1080 px screen and 180 px
         // from dip2px, each cell is 900/5 = 180 px.
         itemSize = (VersionUtil.getScreenWidth(context) - VersionUtil.dip2px(context, 60.0F)) / 5;
         layoutParams = new RelativeLayout.LayoutParams(itemSize, itemSize);
         layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
      }


      private RelativeLayout.LayoutParams layoutParams;

      @Override
      public int getItemCount() {
         if (AudioHelper.isIncoming) {
            // Incoming mode adds the add slot until the list holds MAX_PICS pictures.
            return picList.size()==MAX_PICS ? MAX_PICS : super.getItemCount() + 1;
         }
         return super.getItemCount();
      }

      @Override
      public com.f1llib.view.rfview.adapter.BaseViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
         View view = View.inflate(context, R.layout.layout_audio_private_pic, null);
         com.f1llib.view.rfview.adapter.BaseViewHolder holder = new com.f1llib.view.rfview.adapter.BaseViewHolder(view);
         holder.setOnItemClickListener(listener);
         return holder;
      }

      @Override
      public void onBindViewHolder(com.f1llib.view.rfview.adapter.BaseViewHolder holder, int position) {
         Logger.e("biwei", "holder is " + holder + "position is " + position);
         SimpleDraweeView picView = (SimpleDraweeView) holder.getView(R.id.audio_private_pic);
         TextView timeView = (TextView) holder.getView(R.id.tv_time);
         timeViews[position] = timeView;
         TextView lockView = (TextView) holder.getView(R.id.lock);
         ImageView progressView = (ImageView) holder.getView(R.id.private_pic_progressview);


         picView.setLayoutParams(layoutParams);
         timeView.setLayoutParams(layoutParams);
         lockView.setLayoutParams(layoutParams);
         progressView.setLayoutParams(layoutParams);

         Logger.e("biwei", "picList size is " + picList.size());

         if (position == picList.size() && picList.size() != MAX_PICS) {
            picView.setVisibility(View.VISIBLE);
            timeView.setVisibility(View.GONE);
            lockView.setVisibility(View.GONE);
            progressView.setVisibility(View.GONE);
            picView.setImageResource(R.drawable.tianjitupian);
         } else {

            PicItem item = (PicItem) getItem(position);
            picView.setVisibility(View.VISIBLE);
            picView.setImageURI(Uri.parse(item.entity.picture_url));

            // The price label stays visible only in the else branch, that is for pictures that are
            // not unlocked and have a nonzero price.
            if (item.status == AudioPrivatePicStatus.STATUS_UNLOCK || item.entity.price == 0) {
               if (item.status == AudioPrivatePicStatus.STATUS_UNLOCK && (AudioHelper.isIncoming)) {
                  lockView.setVisibility(View.VISIBLE);
                  lockView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.th_jiesuo, 0, 0);
                  lockView.setText(item.entity.price + "金币");
               }

               lockView.setVisibility(View.GONE);
            } else {
               lockView.setVisibility(View.VISIBLE);
               lockView.setText(item.entity.price + "金币");
            }

            // The percent label shows only while loading. The progress overlay shows for anything
            // not yet unlocked.
            if (item.status == AudioPrivatePicStatus.STATUS_LOADING) {
               timeView.setVisibility(View.VISIBLE);
            } else {
               timeView.setVisibility(View.GONE);
            }

            if (item.status != AudioPrivatePicStatus.STATUS_UNLOCK) {
               progressView.setVisibility(View.VISIBLE);
            } else {
               progressView.setVisibility(View.GONE);
            }
         }

         // A root click goes to the holder, which forwards it to the item click listener set in
         // onCreateViewHolder.
         holder.getView(R.id.root_view).setOnClickListener(holder);
      }
   }


   /**
    * Rebinds every item so their status changes show up, and hides the empty view.
    */
   public void reset() {
      recyclerView.getAdapter().notifyDataSetChanged();
      emptyView.setVisibility(View.GONE);
   }

   private PicActionListener listener;
   public interface PicActionListener {
      void onPicSelected(int position);
      void onPayRequested(int position);
      void onPicUrlReady(String picUrl);
      void onAddPicClicked();
   }


   public static class PicItem {
      public AudioPrivatePicStatus status;
      public AudioOrderEntity.PicSimpleEntity entity = new AudioOrderEntity.PicSimpleEntity();
      /**
       * A percent from 0 to 100, written by countdownTask while the item is loading.
       */
      public int progress;
   }

   /**
    * Removes pending ticks only. The current item stays STATUS_LOADING, so a later startCountdown
    * cannot pick any picture after it.
    */
   public void stopCountdown() {
      handler.removeCallbacks(countdownTask);
   }
}
