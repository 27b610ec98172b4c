/*
 * Plays two on-screen gift combo rows and a room-entry banner for a live room, and runs both
 * through one Handler so every timer and queue change happens on its thread. Incoming gifts go
 * into comboQueue, and its first two entries are shown in the two rows. A repeated combo only
 * refreshes its row's count, and each row hides 3000 ms after its last count update, after which
 * the freed row takes the next waiting gift. Room entrants queue separately and get one banner
 * every 3500 ms. setRows must run before enqueueGift, and bindEnterRoomView before
 * enqueueEnterRoom, because the animators are built from those views.
 */
package com.jt.iwala.live.overlay;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.f1llib.utils.VersionUtil;
import com.f1llib.utils.Logger;
import com.facebook.drawee.view.SimpleDraweeView;
import com.jt.iwala.HeydoApplication;
import com.jt.iwala.R;
import com.jt.iwala.core.api.RuntimeState;
import com.jt.iwala.data.model_new.UserEntity;
import com.jt.iwala.live.entity.MsgEntity;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 礼物连击动画
 */
public class GiftComboAnimator {

	private static GiftComboAnimator instance;
	/**
	 * All three codes go to the same handler; timeout and update messages carry the row index, 0
	 * or 1, in obj.
	 */
	private static final int MSG_COMBO_TIMEOUT = 1;
	private static final int MSG_COMBO_UPDATE = 2;
	private static final int MSG_ENTER_ROOM_NEXT = 3;


	private static final int COMBO_TIMEOUT_MS = 3000;
	/**
	 * Length of every slide-in, slide-out and count pop; it is also the wait before a freed row is
	 * refilled, so the slide-out ends before the next slide-in.
	 */
	private static final int ANIM_DURATION_MS = 500;
	private ViewGroup[] comboRows = new ViewGroup[2];
	/**
	 * Holds every gift still shown or waiting: indexes 0 and 1 are the two on screen, and later
	 * entries wait for a row to free up.
	 */
	private List<MsgEntity> comboQueue = new LinkedList<>();
	private ObjectAnimator[] slideInAnimators = new ObjectAnimator[2];
	private AnimatorSet[] countAnimators = new AnimatorSet[2];
	private AnimatorSet[] slideOutAnimators = new AnimatorSet[2];
	private int[] rowCounts = new int[2];
	/**
	 * The entity each row shows, or after a timeout the one it will show next; updateComboCount
	 * reads its cnt.
	 */
	private MsgEntity[] currentRowEntities = new MsgEntity[2];
	private List<UserEntity> enterRoomQueue = new ArrayList<>();

	private ComboHandler handler;

	private boolean started = false;
	/**
	 * Maps queue positions to rows: false means index 0 is in row 0 and index 1 in row 1, and true
	 * swaps them. It turns true when row 0 times out while a gift remains, because that gift,
	 * still in row 1, becomes index 0.
	 */
	private boolean reversed;
	private View enterRoomView;
	private TextView enterRoomLevelView;
	private TextView enterRoomNameView;
	private ImageView enterRoomBackground;
	private View bigStarView;
	private View smallStarView;
	private ForegroundColorSpan nicknameColorSpan;
	private AbsoluteSizeSpan levelSizeSpan;

	private long lastShownAt;
	private long lastHiddenAt;

	private AnimatorSet enterRoomAnimator;

	private Animator enterRoomSlideAnimator;

	private static class ComboHandler extends Handler {
		private GiftComboAnimator owner;

		ComboHandler(GiftComboAnimator owner) {
			this.owner = owner;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_COMBO_TIMEOUT:
					if (owner.comboQueue == null || owner.comboQueue.size()== 0){
						break;

					}
					final int row = (int) msg.obj ;
					// 隐藏掉超时的礼物
					owner.hideRow(row);
					Logger.e("biwei", "i is "+row+"reverse is" + owner.reversed);
					Logger.e("biwei" , "list size is " + owner.comboQueue.size());
					// Removes the entity shown in the timed-out row, mapping the row back to its
					// queue index through reversed.
					owner.comboQueue.remove(owner.reversed?1-row:row);
					// Example: queue [A, B, C] with A in row 0 and B in row 1. Row 0 times out, A
					// is removed, and [B, C] is left with B still in row 1 at index 0, so reversed
					// becomes true. A timeout in row 1 clears it.
					if((row==0)&&(owner.comboQueue.size()>0)){
						owner.reversed = true;
					}else if(row == 1){
						owner.reversed = false;
					}
					// With more than one gift left, the one after the gift still on screen is
					// picked for the freed row: in the example reversed is true and row is 0, so
					// get(1) gives C. It is shown only after ANIM_DURATION_MS, once the slide-out
					// has run.
					if (owner.comboQueue.size()>1) {
						// 队列中还有待显示的礼物，稍后在该行显示下一个
						if(owner.reversed) {
							owner.currentRowEntities[row] = owner.comboQueue.get(1-row);
						}else {
							owner.currentRowEntities[row] = owner.comboQueue.get(row);
						}

						final Message message = owner.handler.obtainMessage(MSG_COMBO_UPDATE);
						message.obj = row;
						owner.handler.sendMessageDelayed(message,ANIM_DURATION_MS);
					}
					break;
				case MSG_COMBO_UPDATE:
					if (owner.comboQueue == null || owner.comboQueue.size()== 0){
						break;
					}
					final int i = (int) msg.obj;
					// Shows the entity chosen at timeout; the empty check above skips this if
					// cancelAll cleared the queue in the meantime.
					owner.showGiftInRow(i,owner.currentRowEntities[i]);
					break;
				case MSG_ENTER_ROOM_NEXT:
					if(owner.enterRoomQueue.size() == 0)
					{
						break;
					}
					// Shows the head and then drops it, so the queue holds only users not yet
					// shown. The next message follows 3500 ms later, and the chain stops when a
					// message finds the queue empty.
					owner.showEnterRoomBanner();
					owner.enterRoomQueue.remove(0);
					owner.handler.sendEmptyMessageDelayed(MSG_ENTER_ROOM_NEXT,3000+ANIM_DURATION_MS);
					break;
			}
		}
	}


	private GiftComboAnimator() {
	}

	public static GiftComboAnimator getInstance() {
		if (instance == null) {
			instance = new GiftComboAnimator();
			// A Handler built with no Looper argument binds to the thread that first calls
			// getInstance, so all queue and row changes run there.
			instance.handler = new ComboHandler(instance);
		}
		return instance;
	}

	/**
	 * Takes row 0 and row 1; calling it again rebuilds every row animator for the new views.
	 */
	public void setRows(ViewGroup firstRow, ViewGroup secondRow) {
		comboRows[0] = firstRow;
		comboRows[1] = secondRow;
		initAnimators();
	}

	private void initAnimators() {
		started = true;
		// 滑入动画
		slideInAnimators[0] = ObjectAnimator.ofFloat(comboRows[0],"translationX",-VersionUtil.dip2px(HeydoApplication.instance,165),0);
		slideInAnimators[0].setDuration(ANIM_DURATION_MS);
		slideInAnimators[1] = ObjectAnimator.ofFloat(comboRows[1],"translationX",-VersionUtil.dip2px(HeydoApplication.instance,165),0);
		slideInAnimators[1].setDuration(ANIM_DURATION_MS);

		// 数量跳动动画
		countAnimators[0] = new AnimatorSet();
		// The count view pops from 1.5x down to normal size; the duration is set again on each run
		// in updateComboCount.
		countAnimators[0].playTogether(ObjectAnimator.ofFloat(comboRows[0].findViewById(R.id.tv_gift_count),"scaleX",1.5f,1.0f),ObjectAnimator.ofFloat(comboRows[0].findViewById(R.id.tv_gift_count),"scaleY",1.5f,1.0f));
		countAnimators[1] = new AnimatorSet();
		countAnimators[1].playTogether(ObjectAnimator.ofFloat(comboRows[1].findViewById(R.id.tv_gift_count),"scaleX",1.5f,1.0f),ObjectAnimator.ofFloat(comboRows[1].findViewById(R.id.tv_gift_count),"scaleY",1.5f,1.0f));

		// 滑出动画
		slideOutAnimators[0] = new AnimatorSet();
		// Slide-out lifts the row 90 px while fading it out; hideRow's end listener restores both
		// values.
		slideOutAnimators[0].playTogether(ObjectAnimator.ofFloat(comboRows[0],"translationY",0,-90),
				ObjectAnimator.ofFloat(comboRows[0],"alpha",1.0f,0));
		slideOutAnimators[0].setDuration(ANIM_DURATION_MS);
		slideOutAnimators[1] = new AnimatorSet();
		slideOutAnimators[1].playTogether(ObjectAnimator.ofFloat(comboRows[1],"translationY",0,-90),
				ObjectAnimator.ofFloat(comboRows[1],"alpha",1.0f,0));
		slideOutAnimators[1].setDuration(ANIM_DURATION_MS);

	}

	/**
	 * A gift with cnt above 1 may belong to a queued combo, matched by equal timestamp and sender
	 * key. If so, its stored cnt is raised, and if it is on screen (index 0 or 1) its row's count
	 * is refreshed, which restarts that row's timeout. Anything else is appended: it goes to row 0
	 * if the queue was empty, to the free row if one gift was shown, and otherwise it waits.
	 */
	public void enqueueGift(MsgEntity entity){
		// 1.查询队列,找有无相同的连击，若有，通知行的数量跳动动画
		if (entity.cnt > 1) {
			boolean same = false;
			for (int i = 0; i < comboQueue.size(); i++) {
				if (entity.timestamp == comboQueue.get(i).timestamp && entity.messageSenderIdKey.equals(comboQueue.get(i).messageSenderIdKey)) {
					same = true;
					comboQueue.get(i).cnt = entity.cnt;
					if(i == 0 || i == 1) {
						Logger.e("biwei", "reverse is "+reversed);
						// Queue index i sits in row 1-i while reversed is true, as at the timeout.
						if (reversed) {
							currentRowEntities[1-i] = entity;
							updateComboCount(1-i,entity.cnt);
						}else {
							currentRowEntities[i] = entity;
							updateComboCount(i, entity.cnt);
						}
					}
					break;
				}
			}

			// 2.若没有相同的连击，加入队列，队列为空-则填入第一行
			if (!same) {
				comboQueue.add(entity);
				if (comboQueue.size() == 1) {
					showGiftInRow(0,entity);
					currentRowEntities[0] = entity;
				} else if(comboQueue.size() == 2) {
					// The second gift takes the row the first one does not use: with reversed true
					// the sole gift sits in row 1, so this one goes to row 0.
					showGiftInRow(reversed?0:1,entity);
					if(reversed) {
						currentRowEntities[0] = entity;
					}else {
						currentRowEntities[1] = entity;
					}
				}
			}
		}
		// 2.1仅一个礼物，加入队列，队列为空-则填入第一行
		else {
			// A single gift never joins a combo; each one becomes its own queue entry.
			comboQueue.add(entity);
			if (comboQueue.size() == 1) {
				showGiftInRow(0,entity);
				currentRowEntities[0] = entity;
			} else if(comboQueue.size() == 2) {
				showGiftInRow(reversed?0:1,entity);
				if(reversed) {
					currentRowEntities[0] = entity;
				}else {
					currentRowEntities[1] = entity;
				}
			}
		}
	}

	/**
	 * Cancels the row's slide-out so a running hide does not overlap the slide-in, then fills the
	 * row's views from the entity and slides the row in; the count pop and the timeout start only
	 * when the slide-in ends.
	 */
	private void showGiftInRow(final int i , final MsgEntity entity) {
		Logger.e("biwei","ecuteAnimation enter: i is "+i+" entity is "+entity.giftName);
		//目标排滑出动画终止
		slideOutAnimators[i].cancel();
		// 填入数据 ,
		((SimpleDraweeView)comboRows[i].findViewById(R.id.user_head)).setImageURI(Uri.parse(entity.logo));
		((TextView)comboRows[i].findViewById(R.id.user_name)).setText(entity.nickname);
		((TextView)comboRows[i].findViewById(R.id.gift_name)).setText(HeydoApplication.instance.getString(R.string.av_gift_container_gift_name,entity.giftName));
		((SimpleDraweeView)comboRows[i].findViewById(R.id.img_gift_logo)).setImageURI(Uri.parse(entity.giftLogo));
		((TextView)comboRows[i].findViewById(R.id.tv_gift_count)).setText("X"+String.valueOf(entity.cnt));
		// 显示
		comboRows[i].setVisibility(View.VISIBLE);
		// 启动滑入动画
		slideInAnimators[i].start();
		// The listener fires once: on end it starts the count pop and timeout, then removes every
		// listener on this animator, so the next call adds a fresh one.
		slideInAnimators[i].addListener(new Animator.AnimatorListener(){

			@Override
			public void onAnimationStart(Animator animator) {

			}

			@Override
			public void onAnimationEnd(Animator animator) {

				// 数量跳动，并开始超时计时
				updateComboCount(i,entity.cnt);
				slideInAnimators[i].removeAllListeners();
			}

			@Override
			public void onAnimationCancel(Animator animator) {

			}

			@Override
			public void onAnimationRepeat(Animator animator) {

			}
		});
	}

	/**
	 * The count shown is read from currentRowEntities[i], so callers set that entry first.
	 */
	private void updateComboCount(final int i, final int currentCount) {
		// 数量跳动动画
			final TextView countView = (TextView)comboRows[i].findViewById(R.id.tv_gift_count);

		countView.setText("X"+currentRowEntities[i].cnt);
		countAnimators[i].removeAllListeners();
		// 刷新超时
		handler.removeMessages(MSG_COMBO_TIMEOUT,i);
		countAnimators[i].cancel();
		countAnimators[i].setDuration(ANIM_DURATION_MS);
		// The repeat listener goes on the first child, the scaleX animator.
		final Animator animator = countAnimators[i].getChildAnimations().get(0);
			animator.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animator) {

				}

				@Override
				public void onAnimationEnd(Animator animator) {

				}

				@Override
				public void onAnimationCancel(Animator animator) {

				}

				@Override
				public void onAnimationRepeat(Animator animator) {
					countView.setText("X"+currentCount);
					Logger.e("biwei","animator repeated");
				}
			});
		final Message message = handler.obtainMessage(MSG_COMBO_TIMEOUT);
		message.obj = i;
		handler.sendMessageDelayed(message,COMBO_TIMEOUT_MS);

		countAnimators[i].start();

	}


	/**
	 * When the slide-out ends, the row is made GONE and its alpha and translationY are restored,
	 * so the next showGiftInRow starts from the normal position.
	 */
	private void hideRow(final int i) {
		slideOutAnimators[i].start();
		// 滑出,隐藏
		slideOutAnimators[i].addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animator) {

			}

			@Override
			public void onAnimationEnd(Animator animator) {
				comboRows[i].setAlpha(1.0f);
				comboRows[i].setVisibility(View.GONE);
				comboRows[i].setTranslationY(0);
			}

			@Override
			public void onAnimationCancel(Animator animator) {

			}

			@Override
			public void onAnimationRepeat(Animator animator) {

			}
		});


	}

	/**
	 * Drops every pending message and clears both queues; the row animators are cancelled only
	 * once setRows has built them. The room-entry animators are nulled so the next
	 * enqueueEnterRoom rebuilds them.
	 */
	public void cancelAll(){
		handler.removeMessages(MSG_COMBO_TIMEOUT);
		handler.removeMessages(MSG_COMBO_UPDATE);
		handler.removeMessages(MSG_ENTER_ROOM_NEXT);
		enterRoomQueue.clear();
		if (started) {
			countAnimators[0].cancel();
			countAnimators[1].cancel();
			slideInAnimators[0].cancel();
			slideInAnimators[1].cancel();
			slideOutAnimators[0].cancel();
			slideOutAnimators[1].cancel();
			comboQueue.clear();
			reversed = false;
		}
		if(enterRoomSlideAnimator != null) {
			enterRoomSlideAnimator.cancel();
			enterRoomAnimator.cancel();
			enterRoomAnimator = null;
			enterRoomSlideAnimator = null;
		}
	}


	// --------------用户进入房间动画--------------

	public void enqueueEnterRoom(UserEntity entity) {
		// 加入队列
		enterRoomQueue.add(entity);
		// Builds the animators on first use and again after cancelAll; they target the views from
		// bindEnterRoomView.
		if (enterRoomSlideAnimator == null) {
			initEnterRoomAnimators();
		}
		// 判断是否空闲
		if (enterRoomQueue.size() == 1 && !handler.hasMessages(MSG_ENTER_ROOM_NEXT)){
			handler.sendEmptyMessage(MSG_ENTER_ROOM_NEXT);
		}

	}

	private void showEnterRoomBanner() {
		// 获取队列中的信息
		UserEntity entity = enterRoomQueue.get(0);
		// 设置横幅
		int level = Integer.valueOf(entity.getLevel_desc());
		if (level > RuntimeState.midLevelMax) {
			enterRoomBackground.setImageResource(R.drawable.gaodengji);
		} else if (level >= RuntimeState.midLevelMin) {
			enterRoomBackground.setImageResource(R.drawable.gaodengji_10_19);
		}
		SpannableStringBuilder levelString = new SpannableStringBuilder(HeydoApplication.instance.getString(R.string.str_level,level));
		// Only the last character of the level text gets the 9 dp size span.
		levelString.setSpan(levelSizeSpan,levelString.length()- 1,levelString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		enterRoomLevelView.setText(levelString);
		String nameString = entity.getNickname();
		// Names longer than 6 characters are cut to their first 5 plus "...": an 8-character name
		// shows 5 characters and then the dots.
		if (nameString.length() >6) {
			nameString = nameString.substring(0,5)+"...";
		}
		SpannableStringBuilder nicknameString = new SpannableStringBuilder(nameString+" "+HeydoApplication.instance.getString(R.string.text_enter_live_room));
		// The colour covers the name and the space after it, not the entered-room text.
		nicknameString.setSpan(nicknameColorSpan,0,nameString.length() + 1,Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		enterRoomNameView.setText(nicknameString);

		// 显示横幅
		enterRoomView.setVisibility(View.VISIBLE);
		// 启动动画
		enterRoomSlideAnimator.start();
		enterRoomAnimator.start();

	}

	private void initEnterRoomAnimators() {
		// enter room view 进入动画
		enterRoomSlideAnimator = ObjectAnimator.ofFloat(enterRoomView,"translationX",VersionUtil.getScreenWidth(HeydoApplication.instance),0);
		enterRoomSlideAnimator.setDuration(ANIM_DURATION_MS);
		//  星星动画
		ValueAnimator bigStarAnimator = ValueAnimator.ofInt(1, 100);
		bigStarAnimator.setInterpolator(new LinearInterpolator());
		bigStarAnimator.setDuration(400);
		bigStarAnimator.addUpdateListener(new StarBigFadeListener(bigStarView));
		bigStarAnimator.setRepeatCount(8);
		ValueAnimator smallStarAnimator = ValueAnimator.ofInt(1, 100);
		smallStarAnimator.setInterpolator(new LinearInterpolator());
		smallStarAnimator.setDuration(250);
		smallStarAnimator.addUpdateListener(new StarSmallFadeListener(smallStarView));
		smallStarAnimator.setRepeatCount(12);
		enterRoomAnimator = new AnimatorSet();
		enterRoomAnimator.playTogether(bigStarAnimator,smallStarAnimator);
		// With the 300 ms delay, the set ends about 3900 ms after it starts, and its end listener
		// then hides the banner.
		enterRoomAnimator.setStartDelay(300);
		nicknameColorSpan = new ForegroundColorSpan(0xFFFE3434);
		levelSizeSpan = new AbsoluteSizeSpan(VersionUtil.dip2px(HeydoApplication.instance,9));
		enterRoomAnimator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animator) {

			}

			@Override
			public void onAnimationEnd(Animator animator) {
				enterRoomView.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationCancel(Animator animator) {

			}

			@Override
			public void onAnimationRepeat(Animator animator) {

			}
		});
	}

	public void bindEnterRoomView(View view) {
		enterRoomView = view;
		enterRoomBackground = (ImageView)view.findViewById(R.id.enter_room_view_background);
		enterRoomLevelView = (TextView)view.findViewById(R.id.enter_room_view_enterer_level);
		enterRoomNameView = (TextView)view.findViewById(R.id.enter_room_view_enterer_name);
		bigStarView = view.findViewById(R.id.enter_room_star_big);
		smallStarView = view.findViewById(R.id.enter_room_star_small);

	}

	/**
	 * Each run stays fully opaque for the first half, falls linearly to minAlpha at 0.75 and
	 * climbs back to 1 at the end; at fraction 0.625 alpha is 1 - 0.5 * 0.7 = 0.65.
	 */
	class StarBigFadeListener implements ValueAnimator.AnimatorUpdateListener {


		float minAlpha = 0.3f;
		View view;
		StarBigFadeListener(View view) {
			this.view = view;
		}

		@Override
		public void onAnimationUpdate(ValueAnimator animation) {
			float fraction = animation.getAnimatedFraction();
			if (fraction < 0.5f) {
				view.setAlpha(1.0f);
			} else if (fraction < 0.75f) {
				view.setAlpha(1.0f - ((fraction - 0.5f) / 0.25f) * (1.0f - minAlpha));
			} else {
				view.setAlpha(minAlpha + ((fraction - 0.75f) / 0.25f) * (1.0f - minAlpha));
			}
		}
	}

	/**
	 * Each run fades linearly from 1 to minAlpha over the first half and back to 1 over the
	 * second; at fraction 0.25 alpha is 1 - 0.5 * 0.7 = 0.65.
	 */
	class StarSmallFadeListener implements ValueAnimator.AnimatorUpdateListener {

		float minAlpha = 0.3f;
		View view;

		StarSmallFadeListener(View view) {
			this.view = view;
		}

		@Override
		public void onAnimationUpdate(ValueAnimator animation) {
			float fraction = animation.getAnimatedFraction();
			if (fraction < 0.5f) {
				view.setAlpha(1.0f - (fraction / 0.5f) * (1.0f - minAlpha));
			} else {
				view.setAlpha(minAlpha + ((fraction - 0.5f) / 0.5f) * (1.0f - minAlpha));
			}
		}
	}


}
