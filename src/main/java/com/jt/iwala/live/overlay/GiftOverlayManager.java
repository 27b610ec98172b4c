/*
 * Plays one large gift animation at a time for the live room and queues the rest. The queue head
 * stays in the queue while it plays. When an animation ends, the shared end listener empties the
 * container and posts a tick one second later, and the tick removes the head and dispatches the
 * next entry. attach must supply the context and container before anything is queued.
 */
package com.jt.iwala.live.overlay;

import android.animation.Animator;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jt.iwala.live.gift.animation.CarGiftAnimation;
import com.jt.iwala.live.gift.animation.PlaneGiftAnimation;
import com.jt.iwala.live.gift.animation.RocketGiftAnimation;
import com.jt.iwala.live.entity.MsgEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * 高等级礼物动画的控制者
 */
public class GiftOverlayManager {
	private static GiftOverlayManager instance;
	private static final int MSG_TICK = 1;
	private RocketGiftAnimation spaceshipView;
	private CarGiftAnimation carView;
	private PlaneGiftAnimation planeView;
	private Context context;
	private ImageView leftGiftImage;
	private ImageView rightGiftImage;
	private TextView giftText;
	private ViewGroup container;
	private AnimationDrawable frameAnimation;

	/**
	 * Built with no Looper argument, so it runs on the thread that first calls getInstance.
	 */
	Handler messageHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_TICK:
					if (queue == null || queue.size() == 0){
						break;
					}
					// The head is the gift that just played; removing it only now keeps enqueue
					// from starting a second animation in the meantime.
					queue.remove(0);
					if (queue.size() > 0) {
						dispatch(queue.get(0));
					}
					break;
			}
		}
	};

	private List<MsgEntity> queue = new ArrayList<>();

	private Animator.AnimatorListener overlayEndListener = new Animator.AnimatorListener() {
		@Override
		public void onAnimationStart(Animator animator) {

		}

		@Override
		public void onAnimationEnd(Animator animator) {
			// Empties the container at once, but the next gift starts only after the 1000 ms gap.
			messageHandler.sendEmptyMessageDelayed(MSG_TICK,1000);
			if(GiftOverlayManager.this.container != null) {
				GiftOverlayManager.this.container.removeAllViews();
			}
		}

		@Override
		public void onAnimationCancel(Animator animator) {

		}

		@Override
		public void onAnimationRepeat(Animator animator) {

		}
	};

	// 单例，无构造器
	private GiftOverlayManager() {
	}

	public static GiftOverlayManager getInstance() {
		if (instance == null) {
			instance = new GiftOverlayManager();
		}
		return instance;
	}

	public void attach(Context context, final ViewGroup container) {
		this.container = container;
		this.context = context;
	}

	public void enqueue(MsgEntity msg) {
		// 加入队列
		queue.add(msg);
		// 若队列为空，执行动画

		if (queue.size() == 1 ) {
			// Starts at once only when the queue was empty before this add; otherwise the tick
			// chain reaches this entry.
			dispatch(msg);
		}
	}

	/**
	 * Chooses an animation by gift id or by gift name. Each animation object is created on first
	 * use and then reused, and all of them share the end listener and container. A gift matching
	 * none of the three starts nothing.
	 */
	public void dispatch(MsgEntity entity ) {

		// 根据礼物名称/ID进行动画的选择
		if (entity.giftId.equals("47")||entity.giftName.equals("宾利")) {
			if (carView == null) {
				carView = new CarGiftAnimation(context,overlayEndListener,container);
			}
			carView.showGift(context,entity.nickname,entity.giftName);

		} else if (entity.giftId.equals("48")||entity.giftName.equals("大灰机")) {
			if (planeView == null) {
				planeView = new PlaneGiftAnimation(context,overlayEndListener,container);
			}
			planeView.showGift(context,entity.nickname,entity.giftName);

		} else if (entity.giftId.equals("49")||entity.giftName.equals("宇宙飞船")) {
			if (spaceshipView == null) {
				spaceshipView = new RocketGiftAnimation(context,overlayEndListener,container);
			}
			spaceshipView.showGift(context,entity.nickname,entity.giftName);

		}
	}

	/**
	 * The cached animations were built with the old context and container, so they are dropped,
	 * and the next attach and dispatch build new ones.
	 */
	public void release() {
		messageHandler.removeMessages(MSG_TICK);
		queue.clear();
		context = null;
		container = null;
		carView = null;
		planeView = null;
		spaceshipView = null;
	}

	private void resetAnimations() {
	}

	private void resetState() {
	}

	private void resetViews() {
	}


}
