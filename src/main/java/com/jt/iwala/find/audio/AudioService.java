/*
 * Runs a voice call as overlay windows drawn over other apps. Call events arrive either as
 * broadcasts or through AudioBinder, and they drive a status machine held in the static
 * AudioHelper.status (FREE, CALLING, RINGING, TALKING). Each step is mirrored by a signed server
 * request, and every reply comes back in onRequestSuccess, routed by its request code. An outgoing
 * call goes channel joined, order info, invite accepted, talking. An incoming call goes invite
 * received, order and user info, answer, order confirm, join room, channel joined, talking. While
 * talking, Handler tasks count the duration, send heartbeats and, for the caller, poll the
 * balance. Both peers keep a shared picture list in step through JSON messages.
 */
package com.jt.iwala.find.audio;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.f1llib.utils.Logger;
import com.jt.iwala.HeydoApplication;
import com.jt.iwala.R;
import com.jt.iwala.core.base.ui.BaseService;
import com.jt.iwala.core.api.Constants.AgoraActions;
import com.jt.iwala.core.api.Constants.ApiUrls;
import com.jt.iwala.core.api.Constants.ParamKeys;
import com.jt.iwala.core.utils.DateFormatter;
import com.jt.iwala.core.utils.ToastUtils;
import com.jt.iwala.core.utils.DeviceUtils;
import com.jt.iwala.data.model_new.UserEntity;
import com.jt.iwala.data.parser.ResponseParser;
import com.jt.iwala.find.audio.entity.AudioEndEntity;
import com.jt.iwala.find.audio.entity.AudioOrderEntity;
import com.jt.iwala.find.audio.presents.AudioHelper;
import com.jt.iwala.find.audio.presents.AudioMediaUtils;
import com.jt.iwala.find.audio.presents.AudioPrivatePicHelper;
import com.jt.iwala.main.FcMainActivity;
import com.jt.iwala.message.CustomMessage;
import com.jt.iwala.message.ChatItem;
import com.jt.iwala.message.MessageStore;
import com.jt.iwala.message.TextMessageItem;
import com.jt.iwala.message.emoj.utils.EmojiUtils;
import com.jt.iwala.util.SignUtils;
import com.tencent.TIMConversation;
import com.tencent.TIMConversationType;
import com.tencent.TIMManager;
import com.tencent.TIMMessage;
import com.tencent.TIMValueCallBack;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for every button in the room window. It is also the
 * PicActionListener passed to AudioPrivatePicHelper, so picture taps in the recycler land in
 * onAddPicClicked, onPicSelected and onPayRequested.
 */
public class AudioService extends BaseService implements View.OnClickListener, AudioPrivatePicHelper.PicActionListener {

    /**
     * Key under which picture URLs travel, both in the unlock message sent to the peer and as the
     * string-list extra of the view-pictures broadcast.
     */
    private static final String PICTURE_URL_KEY = "picture_url";
    /**
     * JSON key holding the kind of a peer message; onCustomMessage switches on its int value
     * against the two type constants below.
     */
    private static final String MESSAGE_TYPE_KEY = "messageType";
    private static final int MESSAGE_TYPE_ADD_PICTURE = 1;
    private static final int MESSAGE_TYPE_UNLOCK_PICTURE = 2;
    /**
     * Values passed to showForegroundNotification to pick the notification text; only these two
     * set any text, any other value leaves it empty.
     */
    private static final int NOTIFICATION_ORDER = 1;
    private static final int NOTIFICATION_TALKING = 2;
    private final String tag = AudioService.class.getSimpleName();
    /**
     * Window manager and one layout-params object shared by every overlay this service adds. Each
     * show method rewrites only some fields before addView, so any field it leaves alone keeps
     * whatever the previous window set.
     */
    WindowManager windowManager;
    WindowManager.LayoutParams windowParams;
    /**
     * Created on the thread that builds the service, so every periodic task below runs there and
     * may update views directly.
     */
    private Handler handler = new Handler();
    private UserEntity userEntity;
    private AudioHelper audioHelper;
    private AudioPrivatePicHelper picHelper;
    private RecyclerView pictureRecycler;
    private View headViewUnused, noPictureTips;
    private View roomView;
    private TextView muteButton;
    private TextView closeMicButton;
    private TextView hangFreeButton;
    private TextView minimizeButton;
    private View answerButton;
    private View hangUpButton;
    private TextView reportButton;
    private TextView chargeButton;
    private TextView reportButtonUnused, statusText;
    private View buttonLayout1, buttonLayout2;
    private SimpleDraweeView userHeadView;
    private TextView userNameText;
    private TextView userInfoText;
    private TextView priceText;
    private View finishPagedView;
    private TextView callLengthText;
    private TextView bonusText;
    private TextView experienceText;
    private TextView bonusLabelText;
    private View floatView;
    private View unlockDialogView;
    private TextView unlockMessageText;
    private View toastDialogView;
    private TextView toastMessageText, toastTitleText, toastPositiveText;
    /**
     * Track whether floatView and roomView are attached; the show and hide helpers check and
     * update them so each addView is paired with one removeView.
     */
    private boolean floatViewShown;
    private boolean roomViewShown;
    private SimpleDraweeView floatHeadView;
    private AudioOrderEntity orderEntity;
    /**
     * Cleared on each new invite and set when the local user taps answer; a cancel that arrives
     * after answering also ends the order on the server through endCallByHost.
     */
    private boolean callAnswered;
    /**
     * Recorded by updateCallUi: true on the side that received the invite, false on the caller;
     * showCallEnd posts the call-success chat message only when this is false.
     */
    private boolean isInvited;
    /**
     * Peer's user id, taken from the invite on the receiving side or from the order's user on the
     * calling side; it names the chat conversation and fills several request parameters.
     */
    private String peerId;
    /**
     * Ring timeout that ticks once a second from updateCallUi until the call is answered, refused,
     * cancelled or reset.
     */
    private Runnable ringTimeoutTask = new Runnable() {
        @Override
        public void run() {
            // The counter advances before the repost. After 1201 ticks ringElapsedMs is 1,201,000,
            // which passes the 1,200,000 limit, so the no-response branch runs.
            ringElapsedMs += 1000;
            handler.postDelayed(this, 1000);
            if (ringElapsedMs > 20 * 60 * 1000) {
                // 超过20分钟无应答
                handler.removeCallbacks(this);
                final TIMMessage msg = new CustomMessage(CustomMessage.Type.TYPE_NO_RESPONSE, 0).getMessage();
                // Goes through the conversation set by bindPeerUser; on success the sent message
                // is also saved in MessageStore so the local chat history shows it.
                conversation.sendMessage(msg, new TIMValueCallBack() {
                    @Override
                    public void onSuccess(Object o) {
                        onMessageSent((TIMMessage) o);
                    }

                    @Override
                    public void onError(int i, String s) {

                    }

                    public void onMessageSent(TIMMessage msg) {
                        MessageStore.getInstance().save(msg);

                    }
                });
                ringElapsedMs = 0;
            }
        }
    };
    /**
     * Milliseconds spent ringing, advanced by ringTimeoutTask; every path that stops the ring
     * timer also sets it back to 0 so the next call starts counting afresh.
     */
    private long ringElapsedMs = 0;
    private boolean unusedFlagN, unusedFlagO, unusedFlagP;
    /**
     * One-to-one chat conversation with the peer, created in bindPeerUser; call outcomes (no
     * response, cancel, refuse, success) are posted to it as custom messages.
     */
    private TIMConversation conversation;
    /**
     * Call timer, started 500 ms after showTalkingUi. Each tick adds 1000 ms and writes the
     * formatted elapsed time into priceText, replacing the price text set by updatePrice.
     */
    private Runnable durationTask = new Runnable() {
        @Override
        public void run() {
            callDurationMs += 1000;
            priceText.setText(DateFormatter.formatDuration(callDurationMs));
            handler.postDelayed(this, 1000);
        }
    };
    /**
     * Elapsed talk time in milliseconds; showTalkingUi sets it to 0, and showCallEnd reads it for
     * the summary and for analytics.
     */
    private long callDurationMs;
    /**
     * Server heartbeat every 30 seconds while talking, first fired 2 seconds after
     * startHeartbeats; its reply, handled as REQUEST_REPORT, can end the call.
     */
    private Runnable heartbeatTask = new Runnable() {
        @Override
        public void run() {
            sendHeartbeatRequest();
            handler.postDelayed(this, 30 * 1000);
        }
    };
    /**
     * Balance poll every 60 seconds, started only when this device placed the call. Each reply
     * charges one more now_price locally, warns that few minutes remain, or ends the call.
     */
    private Runnable balanceCheckTask = new Runnable() {
        @Override
        public void run() {
            sendBalanceRequest();
            handler.postDelayed(this, 60 * 1000);
        }
    };
    /**
     * Channel id of the current call, set by onCallingStart or onInviteReceived and reused for
     * leaving the room, heartbeats, unlocking and signalling.
     */
    private String roomId;
    private View pictureChooseView;
    private TextView firstOptionText;
    private TextView secondOptionText;
    /**
     * Keep the toast dialog and the picture chooser from being added to the window manager twice
     * while already shown.
     */
    private boolean toastShowing = false;
    private boolean pictureChooseShowing = false;
    /**
     * Both listeners are built once in initPictureChooser. The chooser view is shared, and each
     * show method swaps which of the two its option buttons use.
     */
    private View.OnClickListener priceChoiceListener;
    private View.OnClickListener sourceChoiceListener;
    /**
     * Whether the picture about to be picked should be free; it is sent to the picker in the
     * ACTION_PICK_PICTURE broadcast.
     */
    private boolean pictureIsFree;
    /**
     * Picture list for the current call, first built from the order reply with every item locked.
     * storePicture inserts free pictures before the last item and replaces the last item when a
     * paid one exists, which is why unlocking always works on the last index.
     */
    private List<AudioPrivatePicHelper.PicItem> pictureList;
    /**
     * Dispatches call and messaging events broadcast by the rest of the app. It is registered in
     * onCreate and unregistered in onDestroy, and most actions have an AudioBinder method that
     * does the same work.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Joining the channel means different things by status. For the caller it starts the
            // outgoing ring screen; for a callee who has answered, it moves straight to talking.
            if (action.equals(AgoraActions.ACTION_CHANNEL_JOINED)) {
                String room_id = intent.getStringExtra("roomId");
                Logger.e("jdoe", "room_id is " + room_id);
                if (AudioHelper.status == AudioHelper.AudioStatus.CALLING) {
                    onCallingStart(room_id);
                } else if (AudioHelper.status == AudioHelper.AudioStatus.RINGING) {
                    onRingingToTalking();
                    AudioHelper.status = AudioHelper.AudioStatus.TALKING;
                }
            } else if (action.equals(AgoraActions.ACTION_INVITE_RECEIVED)) {
                // The incoming flag is set before onInviteReceived, so the order reply handled
                // later treats this device as the receiving side and leaves loading the peer to
                // the user-info reply.
                AudioHelper.isIncoming = true;
                String channelId = intent.getStringExtra("channel_id");
                String userId = intent.getStringExtra("userphone");
                onInviteReceived(channelId, userId);
                Logger.e("jdoe", "invite received， user_id is " + userId);
            } else if (action.equals(AgoraActions.ACTION_INVITE_ACCEPTED)) {
                onInviteAccepted();
            } else if (action.equals(AgoraActions.ACTION_INVITE_FAILED)) {
                ToastUtils.show(AudioService.this, "对方接听失败");
                resetCallState();
            } else if (action.equals(AgoraActions.ACTION_USER_LEFT)) {
                String userId = intent.getStringExtra("userphone");
                onPeerLeft(userId);
            } else if (action.equals(AgoraActions.ACTION_INVITE_DELIVERED)) {

            } else if (action.equals(AgoraActions.ACTION_INVITE_DELIVERY_FAILED)) {

            } else if (action.equals(AgoraActions.ACTION_INVITE_CANCELED)) {
                ToastUtils.show(AudioService.this, "对方已取消呼叫");
                Log.d("asmith", "挂断");
                // The caller cancelled: the ring timer stops and the windows close. If the local
                // user had already answered, the order is also hung up on the server.
                handler.removeCallbacks(ringTimeoutTask);
                ringElapsedMs = 0;
                resetCallState();
                if (callAnswered) {
                    endCallByHost();
                }
            } else if (action.equals(AgoraActions.ACTION_CALL_CANCEL)) {
                handler.removeCallbacks(ringTimeoutTask);
                ringElapsedMs = 0;
                // A cancel from this side only stops the ring timer and records a cancel message
                // in the chat; this branch does not tear down the call state itself.
                final TIMMessage msg = new CustomMessage(CustomMessage.Type.TYPE_CANLE, 0).getMessage();
                conversation.sendMessage(msg, new TIMValueCallBack() {

                    @Override
                    public void onSuccess(Object o) {
                        onMessageSent((TIMMessage) o);
                    }

                    @Override
                    public void onError(int i, String s) {

                    }

                    public void onMessageSent(TIMMessage msg) {
                        MessageStore.getInstance().save(msg);

                    }
                });

            } else if (action.equals(AgoraActions.ACTION_CONNECTED)) {

            } else if (action.equals(AgoraActions.ACTION_DISCONNECTED)) {

            } else if (action.equals(AgoraActions.ACTION_RECONNECTING)) {

            } else if (action.equals(AgoraActions.ACTION_INVITE_REFUSED)) {
                ToastUtils.show(AudioService.this, "对方已拒绝");
                handler.removeCallbacks(ringTimeoutTask);
                ringElapsedMs = 0;
                final TIMMessage msg = new CustomMessage(CustomMessage.Type.TYPE_REFUSE, 0).getMessage();
                // The refuse message is sent only when a conversation exists, but onCallRefused
                // runs either way.
                if (conversation != null) {
                    conversation.sendMessage(msg, new TIMValueCallBack() {
                        @Override
                        public void onSuccess(Object o) {
                            onMessageSent((TIMMessage) o);
                        }

                        @Override
                        public void onError(int i, String s) {

                        }

                        public void onMessageSent(TIMMessage msg) {
                            MessageStore.getInstance().save(msg);

                        }
                    });
                }
                onCallRefused();
            } else if (action.equals(AgoraActions.ACTION_MESSAGE_RECEIVED)) {
                // The sender id arrives as an int extra and is turned into a string; a missing
                // extra becomes "0".
                String userId = String.valueOf(intent.getIntExtra("userphone", 0));
                byte[] data = intent.getByteArrayExtra("message_byte");
                onCustomMessage(userId, data);
            } else if (action.equals(AgoraActions.ACTION_SHOW_ORDER_NOTIFICATION)) {
                // Promotes the service to the foreground with the order text;
                // ACTION_STOP_FOREGROUND below leaves the foreground and removes that
                // notification.
                showForegroundNotification(NOTIFICATION_ORDER);
            } else if (action.equals(AgoraActions.ACTION_STOP_FOREGROUND)) {
                stopForeground(true);
            }
        }
    };

    @Override
    public void onCreate() {
        // The window params must exist before the views are built, because initFloatView writes
        // its sizes into them. picHelper is created after initRoomView because it needs the
        // recycler and tips views found there.
        super.onCreate();
        initWindowParams();
        initRoomView();
        initFloatView();
        audioHelper = new AudioHelper(this, null);
        picHelper = new AudioPrivatePicHelper(getApplicationContext(), pictureRecycler, noPictureTips, this);
        registerActionReceiver();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Subscribes to exactly the actions actionReceiver branches on; an action dropped from this
     * filter is never delivered, even though its branch remains.
     */
    private void registerActionReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AgoraActions.ACTION_CHANNEL_JOINED);
        intentFilter.addAction(AgoraActions.ACTION_INVITE_ACCEPTED);
        intentFilter.addAction(AgoraActions.ACTION_INVITE_RECEIVED);
        intentFilter.addAction(AgoraActions.ACTION_INVITE_FAILED);
        intentFilter.addAction(AgoraActions.ACTION_USER_LEFT);
        intentFilter.addAction(AgoraActions.ACTION_INVITE_DELIVERED);
        intentFilter.addAction(AgoraActions.ACTION_INVITE_DELIVERY_FAILED);
        intentFilter.addAction(AgoraActions.ACTION_INVITE_CANCELED);
        intentFilter.addAction(AgoraActions.ACTION_CALL_CANCEL);
        intentFilter.addAction(AgoraActions.ACTION_CONNECTED);
        intentFilter.addAction(AgoraActions.ACTION_DISCONNECTED);
        intentFilter.addAction(AgoraActions.ACTION_RECONNECTING);
        intentFilter.addAction(AgoraActions.ACTION_INVITE_REFUSED);
        intentFilter.addAction(AgoraActions.ACTION_MESSAGE_RECEIVED);
        intentFilter.addAction(AgoraActions.ACTION_SHOW_ORDER_NOTIFICATION);
        intentFilter.addAction(AgoraActions.ACTION_STOP_FOREGROUND);
        // From Android 13 (TIRAMISU), a runtime receiver must state whether it is exported;
        // NOT_EXPORTED keeps other apps from delivering these actions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(actionReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(actionReceiver, intentFilter);
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Stops the service when clients unbind, so the call's lifetime follows the component that
        // bound it.
        stopSelf();
        return super.onUnbind(intent);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new AudioBinder, but every one of them forwards to this same service
        // instance.
        return new AudioBinder();
    }

    /**
     * Inflates the full-screen call window once. All room buttons route to onClick, and the
     * summary page's btn_got_it button ends the flow through onConfirmClick.
     */
    private void initRoomView() {
        roomView = View.inflate(getApplicationContext(), R.layout.window_audio_room, null);
        muteButton = (TextView) roomView.findViewById(R.id.button_mute);
        closeMicButton = (TextView) roomView.findViewById(R.id.button_close_mic);
        hangFreeButton = (TextView) roomView.findViewById(R.id.button_hang_free);
        minimizeButton = (TextView) roomView.findViewById(R.id.button_minimize);
        chargeButton = (TextView) roomView.findViewById(R.id.button_charge);
        reportButton = (TextView) roomView.findViewById(R.id.button_report);
        hangUpButton = roomView.findViewById(R.id.button_hang_up);
        answerButton = roomView.findViewById(R.id.button_answer);
        muteButton.setOnClickListener(this);
        closeMicButton.setOnClickListener(this);
        hangFreeButton.setOnClickListener(this);
        minimizeButton.setOnClickListener(this);
        chargeButton.setOnClickListener(this);
        reportButton.setOnClickListener(this);
        hangUpButton.setOnClickListener(this);
        answerButton.setOnClickListener(this);

        userHeadView = (SimpleDraweeView) roomView.findViewById(R.id.audio_room_user_head);
        userInfoText = (TextView) roomView.findViewById(R.id.audio_room_user_info);
        userNameText = (TextView) roomView.findViewById(R.id.audio_room_user_name);
        priceText = (TextView) roomView.findViewById(R.id.audio_room_price);

        buttonLayout1 = roomView.findViewById(R.id.button_layout1);
        buttonLayout2 = roomView.findViewById(R.id.button_layout2);
        statusText = (TextView) roomView.findViewById(R.id.tv_audio_room_status);

        pictureRecycler = (RecyclerView) roomView.findViewById(R.id.private_image_recycle);
        noPictureTips = roomView.findViewById(R.id.no_image_tips);

        finishPagedView = roomView.findViewById(R.id.finish_paged);
        callLengthText = (TextView) roomView.findViewById(R.id.tv_call_length);
        bonusText = (TextView) roomView.findViewById(R.id.tv_bonus);
        experienceText = (TextView) roomView.findViewById(R.id.tv_experience);
        bonusLabelText = (TextView) roomView.findViewById(R.id.str_bonus);
        roomView.findViewById(R.id.btn_got_it).setOnClickListener(this);
    }

    /**
     * Overlays use TYPE_TOAST so the call UI sits above other apps, and FLAG_NOT_FOCUSABLE leaves
     * key input with the app underneath. Top-left gravity makes x and y absolute offsets, which
     * the drag code relies on.
     */
    private void initWindowParams() {
        windowParams = new WindowManager.LayoutParams();
        windowManager = (WindowManager) getApplication().getSystemService(Context.WINDOW_SERVICE);
        Logger.e(tag, "mWindowManager--->" + windowManager);
        windowParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        windowParams.format = PixelFormat.RGBA_8888;
        windowParams.flags = WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION |
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        windowParams.gravity = Gravity.LEFT | Gravity.TOP;
        windowParams.x = 0;
        windowParams.y = 0;
    }

    /**
     * Builds the draggable bubble shown while the room is minimized; it is measured here only to
     * log half its size.
     */
    private void initFloatView() {
        windowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        floatView = View.inflate(getApplication(), R.layout.layout_float_view, null);
        floatView.measure(View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
                .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        Logger.e(tag, "Width/2--->" + floatView.getMeasuredWidth() / 2);
        Logger.e(tag, "Height/2--->" + floatView.getMeasuredHeight() / 2);
        floatView.setOnTouchListener(new View.OnTouchListener() {
            // Touch state kept between events: the raw finger position and window position at
            // press time, and whether the finger has moved far enough to count as a drag.
            int downRawX = 0;
            int downRawY = 0;
            int initialX = 0;
            int initialY = 0;
            boolean moved = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    // There is no break, so ACTION_DOWN falls into ACTION_UP's return and reports
                    // the just-reset moved (false). The press is left unconsumed, so a tap can
                    // still be detected as a click.
                    case MotionEvent.ACTION_DOWN:
                        downRawX = (int) event.getRawX();
                        downRawY = (int) event.getRawY();
                        initialX = ((WindowManager.LayoutParams) floatView.getLayoutParams()).x;
                        initialY = ((WindowManager.LayoutParams) floatView.getLayoutParams()).y;
                        moved = false;
                    // On release, returning true after a drag consumes the event, so the click
                    // listener does not reopen the room.
                    case MotionEvent.ACTION_UP:
                        return moved;
                    case MotionEvent.ACTION_MOVE:
                        // The new position is the finger's travel added to the window's start.
                        // Pressed at raw (100, 200) with the bubble at (0, 0), then moved to (130,
                        // 260), the bubble lands at (30, 60).
                        windowParams.x = (int) event.getRawX() - downRawX + initialX;
                        Logger.e(tag, "RawX" + event.getRawX());
                        Logger.d(tag, "X" + event.getX());
                        windowParams.y = (int) event.getRawY() - downRawY + initialY;
                        Logger.e(tag, "RawY" + event.getRawY());
                        Logger.e(tag, "Y" + event.getY());
                        windowManager.updateViewLayout(floatView, windowParams);
                        // More than 10 pixels on either axis marks the gesture as a drag for the
                        // ACTION_UP check.
                        if (Math.abs(event.getRawX() - downRawX) > 10 ||
                                Math.abs(event.getRawY() - downRawY) > 10) {
                            moved = true;
                        }
                        return true;
                }
                return false;
            }
        });
        // A tap on the bubble restores the full room window and then detaches the bubble.
        floatView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRoomView();
                floatViewShown = false;
                windowManager.removeView(floatView);
            }
        });

        floatHeadView = (SimpleDraweeView) floatView.findViewById(R.id.user_head);

    }

    /**
     * Needs userEntity and peerId set first. It is called from the order-info reply on the calling
     * side and from the user-info reply on the receiving side, and it also opens the conversation
     * used for call-outcome messages.
     */
    private void bindPeerUser() {
        conversation = TIMManager.getInstance().getConversation(
                TIMConversationType.C2C, peerId);
        // The large logo is preferred for both avatars; the poster is used when the logo is empty.
        if (!TextUtils.isEmpty(userEntity.getLogo_big())) {
            floatHeadView.setImageURI(Uri.parse(userEntity.getLogo_big()));
            userHeadView.setImageURI(Uri.parse(userEntity.getLogo_big()));
        } else {
            floatHeadView.setImageURI(Uri.parse(userEntity.getPoster()));
            userHeadView.setImageURI(Uri.parse(userEntity.getPoster()));
        }
        userNameText.setText(userEntity.getNickname());
        userInfoText.setText(userEntity.getGender() + "  " +
                getString(R.string.str_age,
                        userEntity.getAge()) + "  " + userEntity.getConstellation());
    }

    /**
     * Shows the free label when now_price is 0, otherwise the price formatted by str_audio_price;
     * it needs orderEntity from the order reply.
     */
    private void updatePrice() {
        priceText.setText(orderEntity.audioroom.now_price == 0 ? getString
                (R.string.str_free) : getString(R.string.str_audio_price, orderEntity.audioroom.now_price));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AudioMediaUtils.release();
        // A null token clears every pending task from the shared handler at once: ring timer,
        // duration, heartbeat and balance.
        handler.removeCallbacksAndMessages(null);
        picHelper.stopCountdown();
        // Only windows still attached are removed, since removing a detached view from the window
        // manager would throw.
        if (roomViewShown) {
            windowManager.removeView(roomView);
        }
        if (floatViewShown) {
            windowManager.removeViewImmediate(floatView);
        }
        unregisterReceiver(actionReceiver);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_mute:
                // These talking controls ignore taps while buttonLayout1 is INVISIBLE.
                if (buttonLayout1.getVisibility() == View.INVISIBLE) {
                    return;
                }
                // The current state is read from AudioHelper's static flags, so the toggle and its
                // icon follow whatever AudioHelper last applied.
                if (AudioHelper.remoteMuted) {
                    audioHelper.muteAllRemoteAudio(false);
                    muteButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.jingyin, 0, 0);
                } else {
                    audioHelper.muteAllRemoteAudio(true);
                    muteButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.jingyin_d, 0, 0);
                }
                break;
            case R.id.button_close_mic:
                if (buttonLayout1.getVisibility() == View.INVISIBLE) {
                    return;
                }
                if (AudioHelper.localMuted) {
                    audioHelper.muteLocalAudio(false);
                    closeMicButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bimai, 0, 0);
                } else {
                    audioHelper.muteLocalAudio(true);
                    closeMicButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bimai_d, 0, 0);
                }
                break;
            case R.id.button_hang_free:
                if (buttonLayout1.getVisibility() == View.INVISIBLE) {
                    return;
                }
                // The speaker state is read from audioHelper itself, and the icon is swapped to
                // match the new state.
                if (audioHelper.isSpeakerphoneEnabled()) {
                    audioHelper.setSpeakerphone(false);
                    hangFreeButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.mianti, 0, 0);
                } else {
                    audioHelper.setSpeakerphone(true);
                    hangFreeButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.mianti_d, 0, 0);
                }
                break;
            case R.id.button_minimize:
                if (buttonLayout1.getVisibility() == View.INVISIBLE) {
                    return;
                }
                minimizeRoom();
                break;
            case R.id.button_charge:
                if (buttonLayout1.getVisibility() == View.INVISIBLE) {
                    return;
                }
                openCharge();
                break;
            case R.id.button_report:
                // Only shows a confirmation toast after 500 ms; no request is sent from here.
                reportButton.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.show(AudioService.this, "举报成功");
                    }
                }, 500);
                break;
            case R.id.button_answer:
                answerCall();
                break;
            case R.id.button_hang_up:
                // What hang-up does depends on status. While talking, the order is hung up on the
                // server and the summary follows. While calling or ringing, the invite is ended or
                // refused, the end message and join request go out, and the UI is torn down at
                // once.
                if (AudioHelper.status == AudioHelper.AudioStatus.TALKING) {
                    endCallByHost();
                } else if (AudioHelper.status == AudioHelper.AudioStatus.CALLING) {
                    // 已方呼叫对方
                    Logger.e("jdoe", "room_id is " + roomId + "peer_id is " + peerId);
                    audioHelper.endInvite(roomId, peerId);
                    sendEndMessageAndRequest();
                    resetCallState();
                } else if (AudioHelper.status == AudioHelper.AudioStatus.RINGING) {
                    // 对方呼叫己方
                    audioHelper.refuseInvite(roomId, peerId);
                    sendEndMessageAndRequest();
                    resetCallState();
                }
                break;
            case R.id.btn_got_it:
                // Confirms the summary page shown by showCallEnd.
                onConfirmClick();
                break;
            default:
                break;
        }
    }

    /**
     * Closing the summary page tears down all call state and windows.
     */
    private void onConfirmClick() {
        resetCallState();
    }

    /**
     * Confirms unlocking the paid picture, which is always the last item of pictureList. The view
     * and its listener are built on first use and kept; the price text is refreshed on every call.
     */
    private void showUnlockDialog() {
        if (unlockDialogView == null) {
            unlockDialogView = View.inflate(this, R.layout.audio_toast_view, null);
            ((TextView) unlockDialogView.findViewById(R.id.dialog_toast_title)).setText("解锁图片");
            unlockMessageText = (TextView) unlockDialogView.findViewById(R.id.dialog_toast_message);
            TextView negativeButton = (TextView) unlockDialogView.findViewById(R.id.dialog_toast_negative_btn);
            TextView positiveButton = (TextView) unlockDialogView.findViewById(R.id.dialog_toast_positive_btn);
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.dialog_toast_negative_btn:
                            windowManager.removeView(unlockDialogView);
                            break;
                        case R.id.dialog_toast_positive_btn:
                            // The balance check is made locally against the diamond count held in
                            // the app's user info. When the balance is short, a toast is shown and
                            // the dialog stays open.
                            if (HeydoApplication.instance.getUserInfo().getUser().getDiamond() <
                                    pictureList.get(pictureList.size() - 1).entity.price) {
                                ToastUtils.show(AudioService.this, "余额不足，请充值");
                                return;
                            }
                            // The dialog is closed by the REQUEST_PIC_UNLOCK reply on success, not
                            // here.
                            sendUnlockRequest(pictureList.size() - 1);
                            break;
                    }
                }
            };
            negativeButton.setText(R.string.str_cancel);
            positiveButton.setText(R.string.str_unlock);
            negativeButton.setOnClickListener(clickListener);
            positiveButton.setOnClickListener(clickListener);
        }
        unlockMessageText.setText(getString(R.string.str_sure_to_unlock, pictureList.get(pictureList.size() - 1)
                .entity.price));
        // Full-screen size is set on the shared params just before adding; position and gravity
        // keep whatever the last window used.
        windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        windowParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        windowManager.addView(unlockDialogView, windowParams);
    }

    /**
     * 光显示一个内容的dialog
     *
     * @param toast       toast显示的消息体
     * @param positiveStr 积极按钮的文字
     */
    private void showToastDialog(String title, String toast, String positiveStr) {
        // A single reusable dialog. Its texts are overwritten on every call, and toastShowing
        // keeps a repeat call from adding it again, so a repeat only changes the shown text.
        if (toastDialogView == null) {
            toastDialogView = View.inflate(getApplicationContext(), R.layout.dialog_toast_layout, null);
            toastTitleText = (TextView) toastDialogView.findViewById(R.id.dialog_toast_title);
            TextView negativeButton = (TextView) toastDialogView.findViewById(R.id.dialog_toast_negative_btn);
            toastMessageText = (TextView) toastDialogView.findViewById(R.id.dialog_toast_message);
            toastPositiveText = (TextView) toastDialogView.findViewById(R.id.dialog_toast_positive_btn);
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toastShowing = false;
                    windowManager.removeView(toastDialogView);
                }
            });
            toastPositiveText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The positive button acts only when its label is the charge string; with any
                    // other label the dialog closes only through the negative button.
                    if (getString(R.string.str_charge).equals(toastPositiveText.getText().toString())) {
                        openCharge();
                        toastShowing = false;
                        windowManager.removeView(toastDialogView);
                    }
                }
            });
            negativeButton.setText(getString(R.string.str_cancel));
        }
        toastMessageText.setText(toast);
        toastPositiveText.setText(positiveStr);
        toastTitleText.setText(title);
        windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        windowParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        // Position is reset and gravity set to CENTER; these values stay in windowParams for
        // whichever window is added next.
        windowParams.x = 0;
        windowParams.y = 0;
        windowParams.gravity = Gravity.CENTER;
        if (!toastShowing) {
            toastShowing = true;
            windowManager.addView(toastDialogView, windowParams);
        }
    }

    /**
     * Offers a host the choice to replace a picture or view it large. The view and its listener
     * are built on the first call and reused afterwards.
     */
    private void showHostLockDialog(final int position) {
        Logger.e("jdoe", "hostLockDialog");
        if (hostLockDialogView == null) {
            hostLockDialogView = View.inflate(getApplicationContext(), R.layout.portrait_select_dialog, null);
            TextView oneButton = (TextView) hostLockDialogView.findViewById(R.id.btn_one);
            TextView twoButton = (TextView) hostLockDialogView.findViewById(R.id.btn_two);
            oneButton.setText(R.string.str_change_picture);
            twoButton.setText(R.string.str_view_picture);
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.btn_one:
                            // 更换图片
                            onAddPicClicked();
                            windowManager.removeView(hostLockDialogView);
                            break;
                        case R.id.btn_two:
                            // 查看大图
                            onPicSelected(position);
                            windowManager.removeView(hostLockDialogView);
                            break;
                        case R.id.btn_cancel:
                            windowManager.removeView(hostLockDialogView);
                            break;
                    }
                }
            };
            oneButton.setOnClickListener(clickListener);
            twoButton.setOnClickListener(clickListener);
            hostLockDialogView.findViewById(R.id.btn_cancel).setOnClickListener(clickListener);
        }
        windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        windowParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        windowManager.addView(hostLockDialogView, windowParams);
    }

    private View hostLockDialogView;

    /**
     * Sends the answer request. Its REQUEST_ORDER_CONFIRM reply accepts the invite and joins the
     * room, and the switch to talking waits for the resulting channel-joined event.
     */
    private void answerCall() {
        callAnswered = true;
        sendAnswerRequest();
        MobclickAgent.onEvent(this, "DialSucceed");
    }

    /**
     * Full teardown shared by every end path: stops the ring, the ring timer and the duration
     * timer, removes both windows, sets FREE and broadcasts ACTION_CALL_FINISHED. Heartbeat and
     * balance tasks are stopped by the end-call methods, not here.
     */
    private void resetCallState() {
        // The room is left only while the signal channel is alive, so reaching here after another
        // path has already left skips a second leave.
        if (audioHelper.signalChannelAlive) {
            audioHelper.leaveRoom(roomId);
        }
        AudioMediaUtils.stopRing();
        handler.removeCallbacks(ringTimeoutTask);
        ringElapsedMs = 0;
        handler.removeCallbacks(durationTask);
        if (roomViewShown) {
            windowManager.removeView(roomView);
            roomViewShown = false;
        }
        if (floatViewShown) {
            windowManager.removeView(floatView);
            floatViewShown = false;
        }
        AudioHelper.status = AudioHelper.AudioStatus.FREE;
        sendBroadcast(new Intent(AgoraActions.ACTION_CALL_FINISHED));
        // Puts the speakerphone back on as the idle default; showTalkingUi turns it off again for
        // the next call.
        audioHelper.setSpeakerphone(true);
    }

    /**
     * The room window goes full screen at the origin. Resetting x and y also moves where a later
     * bubble appears, because both windows share windowParams.
     */
    private void showRoomView() {
        if (!roomViewShown) {
            roomViewShown = true;
            windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            windowParams.height = WindowManager.LayoutParams.MATCH_PARENT;
            windowParams.x = 0;
            windowParams.y = 0;
            windowParams.gravity = Gravity.LEFT | Gravity.TOP;
            windowManager.addView(roomView, windowParams);
        }
    }

    /**
     * Keeps the current x and y, so the bubble appears wherever windowParams last placed a window.
     */
    private void showFloatView() {
        if (!floatViewShown) {
            floatViewShown = true;
            windowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            windowManager.addView(floatView, windowParams);
        }
    }

    /**
     * Detaches the bubble only when it is attached, keeping floatViewShown in step.
     */
    private void hideFloatView() {
        if (floatViewShown) {
            windowManager.removeView(floatView);
            floatViewShown = false;
        }
    }

    private void hideRoomView() {
        if (roomViewShown) {
            windowManager.removeView(roomView);
            roomViewShown = false;
        }
    }

    /**
     * Removes roomView without checking roomViewShown, so it relies on the room being shown; the
     * minimize button that calls it lives in that window.
     */
    private void minimizeRoom() {
        windowManager.removeView(roomView);
        roomViewShown = false;
        showFloatView();
    }

    /**
     * Calling side after joining the channel. The picture helper runs in guest mode and the
     * ringback plays. The order info is requested and the ring timeout starts through
     * updateCallUi.
     */
    public void onCallingStart(String roomId) {
        this.roomId = roomId;
        picHelper.setHost(false);
        AudioMediaUtils.playRing(this);
        showRoomView();
        sendCallStart(roomId);
        updateCallUi(false);
    }

    /**
     * Called once a callee who has answered joins the channel; the caller reaches talking through
     * onInviteAccepted instead.
     */
    public void onRingingToTalking() {
        AudioMediaUtils.stopRing();
        showTalkingUi();
        startHeartbeats();
    }

    /**
     * Receiving side. The picture helper runs as host, the ring plays and the status becomes
     * RINGING. Both the order info and the peer's user info are requested, and callAnswered is
     * cleared for this invite.
     */
    public void onInviteReceived(String roomId, String peerId) {
        callAnswered = false;
        this.roomId = roomId;
        this.peerId = peerId;
        picHelper.setHost(true);
        showRoomView();
        updateCallUi(true);
        AudioMediaUtils.playRing(this);
        AudioHelper.status = AudioHelper.AudioStatus.RINGING;
        sendCallStart(roomId);
        sendInviteRequest();
    }

    /**
     * Calling side, when the peer accepts: the ringback stops and the talking layout and
     * heartbeats start.
     */
    private void onInviteAccepted() {
        AudioMediaUtils.stopRing();
        AudioHelper.status = AudioHelper.AudioStatus.TALKING;
        showTalkingUi();
        startHeartbeats();
    }

    /**
     * Only the current peer leaving ends the call; any other user leaving the channel is ignored.
     * It needs userEntity to be loaded.
     */
    private void onPeerLeft(String userId) {
        Logger.e("jdoe", "OnChannelUserLeave, peerId is " + userId + " peerUserEntityId is " + userEntity.get_uid());
        if (userId.equals(userEntity.get_uid())) {
            endCallByPeerLeave();
        }
    }

    /**
     * leaveRoom is called here and may be called again by resetCallState if the signal channel is
     * still alive.
     */
    private void onCallRefused() {
        audioHelper.leaveRoom(roomId);
        resetCallState();
    }

    /**
     * The peer hung up. The server is asked to end the order, and its REQUEST_ORDER_END reply
     * shows the summary, so the room window stays open for that page.
     */
    private void endCallByPeerLeave() {
        audioHelper.leaveRoom(roomId);
        sendCallEndRequest();
        picHelper.reset();
        AudioHelper.status = AudioHelper.AudioStatus.FREE;
        stopHeartbeats();
    }

    /**
     * Local hang-up while talking. The status turns FREE first, then the room is left, and the
     * REQUEST_HANG_UP reply shows the summary.
     */
    private void endCallByHost() {
        AudioHelper.status = AudioHelper.AudioStatus.FREE;
        audioHelper.leaveRoom(roomId);
        sendHangUpRequest();
        picHelper.reset();
        stopHeartbeats();
    }

    /**
     * Waiting screen for both directions. Only the status text, hang-up and, for the receiver,
     * answer are visible, and the ring timeout starts immediately.
     */
    private void updateCallUi(boolean isInvite) {
        isInvited = isInvite;
        buttonLayout1.setVisibility(View.GONE);
        buttonLayout2.setVisibility(View.GONE);
        statusText.setVisibility(View.VISIBLE);
        statusText.setText(isInvite ? "邀请通话中" : "正在呼叫中");
        answerButton.setVisibility(isInvite ? View.VISIBLE : View.GONE);
        hangUpButton.setVisibility(View.VISIBLE);
        pictureRecycler.setVisibility(View.GONE);
        finishPagedView.setVisibility(View.GONE);
        noPictureTips.setVisibility(View.GONE);
        priceText.setVisibility(View.VISIBLE);
        // Posted with no delay; the task then reposts itself every second.
        handler.postDelayed(ringTimeoutTask, 0);
    }

    /**
     * Talking layout: controls and pictures become visible, the ring timer stops, and the duration
     * timer starts from 0.
     */
    private void showTalkingUi() {
        buttonLayout1.setVisibility(View.VISIBLE);
        buttonLayout2.setVisibility(View.VISIBLE);
        statusText.setVisibility(View.GONE);
        answerButton.setVisibility(View.GONE);
        hangUpButton.setVisibility(View.VISIBLE);
        pictureRecycler.setVisibility(View.VISIBLE);
        finishPagedView.setVisibility(View.GONE);
        callDurationMs = 0;
        priceText.setVisibility(View.VISIBLE);
        // pictureList is filled by the order reply; if that reply has not arrived yet, the
        // recycler is left unchanged here.
        if (pictureList != null) {
            picHelper.setPicList(pictureList);
        }
        // The duration task is removed before being posted, so calling this method twice still
        // leaves only one pending duration task.
        handler.removeCallbacks(ringTimeoutTask);
        ringElapsedMs = 0;
        handler.removeCallbacks(durationTask);
        handler.postDelayed(durationTask, 500);
        // Each talk starts on the earpiece with the microphone and the peer's audio on, and the
        // mic and mute icons are reset to match.
        audioHelper.setSpeakerphone(false);
        audioHelper.muteLocalAudio(false);
        closeMicButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bimai, 0, 0);
        audioHelper.muteAllRemoteAudio(false);
        muteButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.jingyin, 0, 0);
        showForegroundNotification(NOTIFICATION_TALKING);
    }

    /**
     * Summary page, filled from the server's end-of-order reply. It stops the duration timer and
     * shows the length, bonus or cost, and experience.
     */
    private void showCallEnd(AudioEndEntity entity) {
        buttonLayout1.setVisibility(View.GONE);
        buttonLayout2.setVisibility(View.GONE);
        statusText.setVisibility(View.GONE);
        answerButton.setVisibility(View.GONE);
        hangUpButton.setVisibility(View.GONE);
        pictureRecycler.setVisibility(View.GONE);
        finishPagedView.setVisibility(View.VISIBLE);
        handler.removeCallbacks(durationTask);
        callLengthText.setText(DateFormatter.formatDuration(callDurationMs));
        Log.d("asmith", isInvited + "host");
        // Only the calling side (isInvited false) posts the success message carrying the call
        // length.
        if (!isInvited) {
            final TIMMessage msg = new CustomMessage(CustomMessage.Type.TYPE_SUCCESS, callDurationMs).getMessage();
            conversation.sendMessage(msg, new TIMValueCallBack() {
                @Override
                public void onSuccess(Object o) {
                    onMessageSent((TIMMessage) o);
                }

                @Override
                public void onError(int i, String s) {

                }

                public void onMessageSent(TIMMessage msg) {
                    MessageStore.getInstance().save(msg);

                }
            });
        }

        // The bonus shown is price plus spend. Experience is user_exp on the receiving side,
        // otherwise join_exp plus spend_exp; for example join_exp 5 and spend_exp 3 show "+8".
        bonusText.setText(String.valueOf(entity.price + entity.spend));
        experienceText.setText("+" + (AudioHelper.isIncoming ? entity.user_exp : entity.join_exp + entity.spend_exp));
        bonusLabelText.setText(AudioHelper.isIncoming ? R.string.str_bonus : R.string.str_consume);
        noPictureTips.setVisibility(View.GONE);
        priceText.setVisibility(View.GONE);
        HashMap<String, String> extra = new HashMap<>();
        // Analytics logs the duration in whole seconds, so 125,400 ms is logged as "125".
        extra.put("duration", String.valueOf(callDurationMs / 1000));
        MobclickAgent.onEvent(this, "ChatDuration", extra);
        audioHelper.setSpeakerphone(true);
        hangFreeButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.mianti, 0, 0);
        // While AudioHelper.speakerEnabled is set, the foreground notification stays with the
        // order text; otherwise the service leaves the foreground.
        if (AudioHelper.speakerEnabled) {
            showForegroundNotification(NOTIFICATION_ORDER);
        } else {
            stopForeground(true);
        }
    }

    /**
     * The heartbeat first fires after 2 seconds. The balance check runs at once, and only when
     * this device did not receive the call.
     */
    private void startHeartbeats() {
        handler.postDelayed(heartbeatTask, 2000);
        if (!AudioHelper.isIncoming) {
            handler.post(balanceCheckTask);
        }
    }

    private void stopHeartbeats() {
        handler.removeCallbacks(heartbeatTask);
        handler.removeCallbacks(balanceCheckTask);
    }

    @Override
    public void onRequestSuccess(int requestCode, String response) {
        super.onRequestSuccess(requestCode, response);
        switch (requestCode) {
            case REQUEST_ORDER_INFO:
                // Every picture listed in the order starts locked.
                orderEntity = ResponseParser.parseOrderEntity(response);
                updatePrice();
                pictureList = new ArrayList<>();
                for (AudioOrderEntity.PicSimpleEntity entity : orderEntity.private_picture) {
                    AudioPrivatePicHelper.PicItem item = new AudioPrivatePicHelper.PicItem();
                    item.entity = entity;
                    item.status = AudioPrivatePicHelper.AudioPrivatePicStatus.STAUTS_LOCKED;
                    pictureList.add(item);
                }
                // On the calling side the peer comes from the order; on the receiving side it
                // comes from the user-info reply.
                if (!AudioHelper.isIncoming) {
                    userEntity = orderEntity.user;
                    peerId = userEntity.get_uid();
                    bindPeerUser();
                }
                break;
            case REQUEST_USER_INFO:
                userEntity = ResponseParser.parseUserEntity(response);
                peerId = userEntity.get_uid();
                bindPeerUser();
                break;
            case REQUEST_HANG_UP:
            // Hang-up and order-end replies both lead to the same summary page, and the audio
            // stream is reset afterwards.
            case REQUEST_ORDER_END:
                AudioEndEntity entity = ResponseParser.parseAudioEndEntity(response);
                showCallEnd(entity);
                audioHelper.resetStream();
                break;
            case REQUEST_ORDER_CONFIRM:
                // The invite is accepted only after the server confirms the answer. Joining uses
                // the room id and user id from orderEntity, so the order reply must have arrived
                // first.
                audioHelper.acceptInvite(roomId, peerId);
                audioHelper.joinRoom(orderEntity.audioroom.id, orderEntity.audioroom.user_id);
                break;
            case REQUEST_REPORT:
                // Heartbeat reply: error codes 3002 and 3003 show a network toast and end the
                // call; other error codes are ignored, and an unparsable reply is only logged.
                try {
                    JSONObject json = new JSONObject(response);
                    String status = json.getString("status");
                    if ("fail".equals(status)) {
                        int errcode = json.getInt("errcode");
                        switch (errcode) {
                            case 3002:
                            case 3003:
                                ToastUtils.show(this, "网络异常");
                                endCallByHost();
                                break;
                        }
                    }
                } catch (JSONException e) {
                    Logger.e("jdoe", "report error is " + e.toString());
                }
                break;
            case REQUEST_BALANCE:
                try {
                    JSONObject json = new JSONObject(response);
                    int statusCode = json.getInt("status_code");
                    // Balance status 0 deducts one now_price from the locally held diamonds, so 50
                    // at a price of 10 becomes 40. Statuses 1 and 2 show the low-balance dialog
                    // with a charge button, and 3 ends the call.
                    switch (statusCode) {
                        case 0:
                            // 成功
                            UserEntity entity1 = HeydoApplication.instance.getUserInfo().getUser();
                            entity1.setDiamond(entity1.getDiamond() - orderEntity.audioroom.now_price);
                            break;
                        case 1:
                            // 不足一分钟
                            showToastDialog("余额不足", "您的账户余额所剩不多，还可以通话1分钟", getString(R.string
                                    .str_charge));
                            break;
                        case 2:
                            // 不足3分钟
                            showToastDialog("余额不足", "您的账户余额所剩不多，还可以通话3分钟", getString(R.string
                                    .str_charge));
                            break;
                        case 3:
                            // 断开
                            ToastUtils.show(this, "您的余额不足");
                            endCallByHost();
                            break;
                    }
                } catch (JSONException e) {

                }
                break;
            case REQUEST_PIC_UNLOCK:
                try {
                    JSONObject json = new JSONObject(response);
                    String status = json.getString("status");
                    // On success the last picture becomes unlocked, the peer is told through the
                    // unlock message, and the dialog is closed.
                    if ("success".equals(status)) {
                        pictureList.get(pictureList.size() - 1).status = AudioPrivatePicHelper.AudioPrivatePicStatus.STATUS_UNLOCK;
                        picHelper.reset();
                        sendUnlockMessage(pictureList.get(pictureList.size() - 1).entity.picture_url);
                        ToastUtils.show(this, "解锁成功");
                        windowManager.removeView(unlockDialogView);
                        HashMap<String, String> ext = new HashMap<>();
                        ext.put("pic_price", String.valueOf(pictureList.get(pictureList.size() - 1).entity.price));
                        MobclickAgent.onEvent(this, "PayforAudioMoneyPic");
                    } else {
                        // Error 10002 shows the low-balance toast. Any exception, including a
                        // missing field, shows the unlock-failed toast instead.
                        int errorCode = json.getInt("error");
                        if (10002 == errorCode) {
                            ToastUtils.show(this, "余额不足，请充值");
                        }
                    }
                } catch (Exception e) {
                    ToastUtils.show(this, "解锁失败");
                }
                break;
        }
    }

    /**
     * Every request is signed the same way: server time in seconds is estimated as the stored
     * server timestamp plus local seconds since the last launch (1000 + (560 - 500) = 1060).
     * SignUtils then signs the URL and params with that value.
     */
    private void sendCallStart(String roomId) {
        long time = HeydoApplication.instance.getServerTimestamp()
                + (System.currentTimeMillis() / 1000 - HeydoApplication.instance.getLastLaunchTime());
        String signStr = String.valueOf(time);
        HashMap<String, String> params = new HashMap<>();
        params.put(ParamKeys.deviceIdKey, DeviceUtils.getGuid());
        params.put(ParamKeys.roomIdKey, roomId);
        String url = SignUtils.sign(ApiUrls.callStartUrl, params, signStr);
        newRequest().url(url).requestCode(REQUEST_ORDER_INFO).build().execute();
    }

    /**
     * Uses the room id from orderEntity rather than roomId, so the order reply must have arrived
     * first.
     */
    private void sendCallEndRequest() {
        long time = HeydoApplication.instance.getServerTimestamp()
                + (System.currentTimeMillis() / 1000 - HeydoApplication.instance.getLastLaunchTime());
        String signStr = String.valueOf(time);
        HashMap<String, String> params = new HashMap<>();
        params.put(ParamKeys.deviceIdKey, DeviceUtils.getGuid());
        params.put(ParamKeys.roomIdKey, orderEntity.audioroom.id);
        String url = SignUtils.sign(ApiUrls.callEndUrl, params, signStr);
        newRequest().url(url).requestCode(REQUEST_ORDER_END).build().execute();
    }

    private void sendHangUpRequest() {
        long time = HeydoApplication.instance.getServerTimestamp()
                + (System.currentTimeMillis() / 1000 - HeydoApplication.instance.getLastLaunchTime());
        String signStr = String.valueOf(time);
        HashMap<String, String> params = new HashMap<>();
        params.put(ParamKeys.deviceIdKey, DeviceUtils.getGuid());
        params.put(ParamKeys.roomIdKey, orderEntity.audioroom.id);
        String url = SignUtils.sign(ApiUrls.hangUpUrl, params, signStr);
        newRequest().url(url).requestCode(REQUEST_HANG_UP).build().execute();
    }

    /**
     * Fetches the peer's user info. The REQUEST_USER_INFO reply fills userEntity and binds the
     * peer views.
     */
    private void sendInviteRequest() {
        long time = HeydoApplication.instance.getServerTimestamp()
                + (System.currentTimeMillis() / 1000 - HeydoApplication.instance.getLastLaunchTime());
        String signStr = String.valueOf(time);
        HashMap<String, String> params = new HashMap<>();
        params.put(ParamKeys.deviceIdKey, DeviceUtils.getGuid());
        params.put("uid", peerId);
        String url = SignUtils.sign(ApiUrls.USER_INFO, params, signStr);
        newRequest().url(url).requestCode(REQUEST_USER_INFO).build().execute();
    }

    /**
     * Builds a span for the token, but TextMessageItem receives only the plain token text, because
     * toString does not carry the ImageSpan.
     */
    private void sendEmojiMessage() {
        SpannableString spannableString = new SpannableString("[开心]");
        spannableString.setSpan(
                new ImageSpan(HeydoApplication.instance, EmojiUtils.emojiResources.get("[开心]"), ImageSpan.ALIGN_BASELINE),
                0,
                "[开心]".length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ChatItem item = new TextMessageItem(spannableString.toString());
        if (conversation != null) {
            conversation.sendMessage(item.getMessage(), null);
        }
    }

    /**
     * Sends the emoji message, then a signed join-url request whose REQUEST_ORDER_JOIN reply has
     * no case in onRequestSuccess.
     */
    private void sendEndMessageAndRequest() {
        sendEmojiMessage();
        long time = HeydoApplication.instance.getServerTimestamp()
                + (System.currentTimeMillis() / 1000 - HeydoApplication.instance.getLastLaunchTime());
        String signStr = String.valueOf(time);
        HashMap<String, String> params = new HashMap<>();
        params.put(ParamKeys.deviceIdKey, DeviceUtils.getGuid());
        // The caller and peer parameters swap by direction: on the receiving side the local user
        // goes under the caller key and peerId under the peer key, and the other way round when
        // calling.
        params.put(ParamKeys.callerIdKey,
                AudioHelper.isIncoming ? HeydoApplication.instance.getUserInfo().getUser().get_uid() : peerId);
        params.put(ParamKeys.peerIdKey,
                AudioHelper.isIncoming ? peerId : HeydoApplication.instance.getUserInfo().getUser().get_uid());
        String url = SignUtils.sign(ApiUrls.joinUrl, params, signStr);
        newRequest().url(url).requestCode(REQUEST_ORDER_JOIN).build().execute();
    }

    /**
     * Answer request; its REQUEST_ORDER_CONFIRM reply continues the answer flow in
     * onRequestSuccess.
     */
    private void sendAnswerRequest() {
        long time = HeydoApplication.instance.getServerTimestamp()
                + (System.currentTimeMillis() / 1000 - HeydoApplication.instance.getLastLaunchTime());
        String signStr = String.valueOf(time);
        HashMap<String, String> params = new HashMap<>();
        params.put(ParamKeys.deviceIdKey, DeviceUtils.getGuid());
        params.put(ParamKeys.peerIdKey, peerId);
        String url = SignUtils.sign(ApiUrls.answerUrl, params, signStr);
        newRequest().url(url).requestCode(REQUEST_ORDER_CONFIRM).build().execute();
    }

    /**
     * Sends the heartbeat for roomId; the reply returns as REQUEST_REPORT.
     */
    private void sendHeartbeatRequest() {
        long time = HeydoApplication.instance.getServerTimestamp()
                + (System.currentTimeMillis() / 1000 - HeydoApplication.instance.getLastLaunchTime());
        String signStr = String.valueOf(time);
        HashMap<String, String> params = new HashMap<>();
        params.put(ParamKeys.deviceIdKey, DeviceUtils.getGuid());
        params.put(ParamKeys.roomIdKey, roomId);
        String url = SignUtils.sign(ApiUrls.heartbeatUrl, params, signStr);
        newRequest().url(url).requestCode(REQUEST_REPORT).build().execute();
    }

    private void sendUnlockRequest(int position) {
        long time = HeydoApplication.instance.getServerTimestamp()
                + (System.currentTimeMillis() / 1000 - HeydoApplication.instance.getLastLaunchTime());
        String signStr = String.valueOf(time);
        HashMap<String, String> params = new HashMap<>();
        params.put(ParamKeys.deviceIdKey, DeviceUtils.getGuid());
        params.put(ParamKeys.roomIdKey, roomId);
        // Sent one-based: the last of three pictures, at index 2, is sent as "3".
        params.put("position", String.valueOf(position + 1));
        String url = SignUtils.sign(ApiUrls.unlockUrl, params, signStr);
        newRequest().url(url).requestCode(REQUEST_PIC_UNLOCK).build().execute();
    }

    /**
     * Registers a new picture with its price on the server; it is sent only from storePicture on
     * the receiving side.
     */
    private void sendPictureRequest(String pictureUrl, int price) {
        long time = HeydoApplication.instance.getServerTimestamp()
                + (System.currentTimeMillis() / 1000 - HeydoApplication.instance.getLastLaunchTime());
        String signStr = String.valueOf(time);
        HashMap<String, String> params = new HashMap<>();
        params.put(ParamKeys.deviceIdKey, DeviceUtils.getGuid());
        params.put(ParamKeys.pictureUrlKey, pictureUrl);
        params.put(ParamKeys.priceKey, String.valueOf(price));
        String url = SignUtils.sign(ApiUrls.addPictureUrl, params, signStr);
        newRequest().url(url).requestCode(REQUEST_PIC_SEND).build().execute();
    }

    /**
     * Replaces the picture at a position, sent here as the zero-based list index.
     */
    private void sendPicturePositionRequest(String pictureUrl, int price, int position) {
        long time = HeydoApplication.instance.getServerTimestamp()
                + (System.currentTimeMillis() / 1000 - HeydoApplication.instance.getLastLaunchTime());
        String signStr = String.valueOf(time);
        HashMap<String, String> params = new HashMap<>();
        params.put(ParamKeys.deviceIdKey, DeviceUtils.getGuid());
        params.put(ParamKeys.pictureUrlKey, pictureUrl);
        params.put(ParamKeys.priceKey, String.valueOf(price));
        params.put("position", String.valueOf(position));
        String url = SignUtils.sign(ApiUrls.replacePictureUrl, params, signStr);
        newRequest().url(url).requestCode(REQUEST_PIC_REPLACE).build().execute();
    }

    /**
     * Balance check for the order's room, polled by balanceCheckTask.
     */
    private void sendBalanceRequest() {
        long time = HeydoApplication.instance.getServerTimestamp()
                + (System.currentTimeMillis() / 1000 - HeydoApplication.instance.getLastLaunchTime());
        String signStr = String.valueOf(time);
        HashMap<String, String> params = new HashMap<>();
        params.put(ParamKeys.deviceIdKey, DeviceUtils.getGuid());
        params.put(ParamKeys.roomIdKey, orderEntity.audioroom.id);
        String url = SignUtils.sign(ApiUrls.balanceUrl, params, signStr);
        newRequest().url(url).requestCode(REQUEST_BALANCE).build().execute();
    }

    // 用户点击“添加图片”响应时,依据是否已有付费图片,决定显示哪种选择框
    @Override
    public void onAddPicClicked() {
        // When a paid picture already exists, the price step is skipped and the new picture is
        // marked free, leaving only the source chooser.
        if (hasPaidPicture()) {
            pictureIsFree = true;
            showSourceChooser();
        } else {
            showPriceChooser();
        }
    }

    /**
     * True when any item has a nonzero price; an empty list gives false.
     */
    private boolean hasPaidPicture() {
        boolean hasPaid = false;
        for (AudioPrivatePicHelper.PicItem item : pictureList) {
            if (item.entity.price != 0) {
                hasPaid = true;
            }
        }
        return hasPaid;
    }

    /**
     * Counts items priced 0; showPriceChooser uses it to cap free pictures at four.
     */
    private int countFreePictures() {
        int count = 0;
        for (AudioPrivatePicHelper.PicItem item : pictureList) {
            if (item.entity.price == 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the first index whose URL equals pictureUrl, or -1 when none does; pictureUrl must
     * not be null.
     */
    private int indexOfPicture(String pictureUrl) {
        int index = -1;
        for (int i = 0; i < pictureList.size(); i++) {
            String url = pictureList.get(i).entity.picture_url;
            if (pictureUrl.equals(url)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Price step of adding a picture. The shared chooser is removed first when already shown, so
     * addView never meets an attached view. It then offers the free or the paid option.
     */
    private void showPriceChooser() {
        if (pictureChooseView == null) {
            initPictureChooser();
        }
        windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        windowParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        if (!pictureChooseShowing) {
            windowManager.addView(pictureChooseView, windowParams);
            pictureChooseShowing = true;
        } else {
            hidePictureChooser();
            windowManager.addView(pictureChooseView, windowParams);
            pictureChooseShowing = true;
        }
        firstOptionText.setText(R.string.str_release_free_picture);
        secondOptionText.setText(R.string.str_release_paid_picture);
        firstOptionText.setOnClickListener(priceChoiceListener);
        secondOptionText.setOnClickListener(priceChoiceListener);
        // With four free pictures the free option is greyed and made unclickable; in every other
        // case it is restored.
        if (countFreePictures() == 4) {
            firstOptionText.setTextColor(0xff999999);
            firstOptionText.setClickable(false);
        } else {
            firstOptionText.setTextColor(0xff333333);
            firstOptionText.setClickable(true);
        }
        pictureChooseView.findViewById(R.id.btn_cancel).setOnClickListener(priceChoiceListener);
    }

    /**
     * Source step: camera or album. Both options are always enabled, undoing any greying left by
     * the price step.
     */
    private void showSourceChooser() {
        if (pictureChooseView == null) {
            initPictureChooser();
        }
        windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        windowParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        if (!pictureChooseShowing) {
            windowManager.addView(pictureChooseView, windowParams);
            pictureChooseShowing = true;
        } else {
            hidePictureChooser();
            windowManager.addView(pictureChooseView, windowParams);
            pictureChooseShowing = true;
        }
        firstOptionText.setText(R.string.take_pictures);
        secondOptionText.setText(R.string.choose_from_album);
        firstOptionText.setOnClickListener(sourceChoiceListener);
        secondOptionText.setOnClickListener(sourceChoiceListener);
        firstOptionText.setTextColor(0xff333333);
        firstOptionText.setClickable(true);
        pictureChooseView.findViewById(R.id.btn_cancel).setOnClickListener(sourceChoiceListener);
    }

    /**
     * Inflated on first use; both show methods reuse this view and its two option buttons.
     */
    private void initPictureChooser() {
        pictureChooseView = View.inflate(getApplicationContext(), R.layout.audio_bottom_chosing_view, null);
        firstOptionText = (TextView) pictureChooseView.findViewById(R.id.btn_one);
        secondOptionText = (TextView) pictureChooseView.findViewById(R.id.btn_two);

        priceChoiceListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.btn_one:
                        // Either price option records pictureIsFree and moves on to the source
                        // step in the same view.
                        pictureIsFree = true;
                        hidePictureChooser();
                        showSourceChooser();
                        break;
                    case R.id.btn_two:
                        pictureIsFree = false;
                        hidePictureChooser();
                        showSourceChooser();
                        break;
                    case R.id.btn_cancel:
                        hidePictureChooser();
                        break;
                }
            }
        };

        sourceChoiceListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.btn_one:
                        // Both source choices broadcast ACTION_PICK_PICTURE for another screen to
                        // take or pick the picture, then collapse to the bubble so that screen can
                        // be seen.
                        Intent intent1 = new Intent(AgoraActions.ACTION_PICK_PICTURE);
                        intent1.putExtra("is_from_photo", true);
                        intent1.putExtra("picture_is_free", pictureIsFree);
                        sendBroadcast(intent1);
                        hidePictureChooser();
                        hideRoomView();
                        showFloatView();
                        break;
                    case R.id.btn_two:
                        Intent intent2 = new Intent(AgoraActions.ACTION_PICK_PICTURE);
                        intent2.putExtra("picture_is_free", pictureIsFree);
                        intent2.putExtra("is_from_photo", false);
                        sendBroadcast(intent2);
                        hidePictureChooser();
                        hideRoomView();
                        showFloatView();
                        break;
                    case R.id.btn_cancel:
                        hidePictureChooser();
                        break;
                }

            }
        };
    }

    /**
     * Removes the chooser only when it is attached.
     */
    private void hidePictureChooser() {
        if (pictureChooseShowing) {
            windowManager.removeView(pictureChooseView);
            pictureChooseShowing = false;
        }
    }

    /**
     * 当用户查看大图时,依据当前是host还是guest,排除不能显示的
     */
    @Override
    public void onPicSelected(int position) {
        // The receiving side may view every picture; the calling side sees only unlocked ones.
        ArrayList<String> pictureUrls = new ArrayList<>();
        if (!AudioHelper.isIncoming) {
            for (AudioPrivatePicHelper.PicItem item : pictureList) {
                if (item.status == AudioPrivatePicHelper.AudioPrivatePicStatus.STATUS_UNLOCK) {
                    pictureUrls.add(item.entity.picture_url);
                }
            }
        } else {
            for (AudioPrivatePicHelper.PicItem item : pictureList) {
                pictureUrls.add(item.entity.picture_url);
            }
        }
        // Nothing is broadcast when no picture is viewable, so the room stays open.
        if (pictureUrls.size() != 0) {
            hideRoomView();
            showFloatView();
            final Intent intent = new Intent(AgoraActions.ACTION_VIEW_PICTURES);
            intent.putStringArrayListExtra(PICTURE_URL_KEY, pictureUrls);
            // The start position is the chosen picture's index in the filtered list: with [A
            // locked, B unlocked, C unlocked] on the calling side, choosing C sends 1.
            intent.putExtra("pic_position", pictureUrls.indexOf(pictureList.get(position).entity.picture_url));
            sendBroadcast(intent);
        }
    }

    /**
     * Collapses to the bubble, then asks the app by broadcast to open the charge screen.
     */
    public void openCharge() {
        hideRoomView();
        showFloatView();
        sendBroadcast(new Intent(AgoraActions.ACTION_OPEN_CHARGE));
    }

    /**
     * 当用户点击+号图片时,依据host或guest
     * 决定是否弹出Dialog
     */
    @Override
    public void onPayRequested(int position) {
        // The receiving side just views the picture; the calling side records the tap for
        // analytics and is asked to confirm the unlock.
        if (AudioHelper.isIncoming) {
            onPicSelected(position);
        } else {
            MobclickAgent.onEvent(this, "ClickOnAudioMoneyPic");
            showUnlockDialog();
        }
    }

    @Override
    public void onPicUrlReady(String picUrl) {

    }

    /**
     * Tells the peer over the signalling channel that the picture was unlocked; the peer marks its
     * last picture unlocked without matching the URL.
     */
    private void sendUnlockMessage(String pictureUrl) {
        try {
            JSONObject json = new JSONObject();
            json.put(MESSAGE_TYPE_KEY, MESSAGE_TYPE_UNLOCK_PICTURE);
            json.put(PICTURE_URL_KEY, pictureUrl);
            audioHelper.sendMessage(json.toString(0));
            Logger.e("jdoe", "unlock message is " + json.toString(0));
        } catch (JSONException e) {
            Logger.e(tag, "send unlock message error " + e.toString());
        }
    }

    /**
     * 添加图片:先存入本地列表,再通知对方
     */
    private void addPicture(AudioPrivatePicHelper.PicItem picItem) {
        // 不管谁拍照，先存本地，再发信令。
        storePicture(picItem);
        sendAddPictureMessage(picItem);
    }

    /**
     * Adds a picture to the local list while keeping any paid picture last. The display is then
     * reset and its countdown started.
     */
    private void storePicture(AudioPrivatePicHelper.PicItem picItem) {
        Logger.e("jdoe", "picInfo is " + picItem.entity.picture_url + "      " + picItem.entity.price);
        // A free picture goes before the last item when a paid one exists, otherwise at the end:
        // [A free, P paid] plus free B gives [A, B, P]. The add request is sent only on the
        // receiving side.
        if (picItem.entity.price == 0) {
            if (hasPaidPicture()) {
                pictureList.add(pictureList.size() - 1, picItem);
            } else {
                pictureList.add(picItem);
            }
            if (AudioHelper.isIncoming) {
                sendPictureRequest(picItem.entity.picture_url, picItem.entity.price);
            }
        } else {
            // A paid picture replaces the last item when one exists, and the replace request is
            // then sent on either side: [A, B, P] plus paid Q gives [A, B, Q]. Otherwise it is
            // appended, and only the receiving side sends the add request.
            if (hasPaidPicture()) {
                pictureList.set(pictureList.size() - 1, picItem);
                sendPicturePositionRequest(picItem.entity.picture_url, picItem.entity.price, pictureList.size() - 1);
            } else {
                pictureList.add(picItem);
                if (AudioHelper.isIncoming) {
                    sendPictureRequest(picItem.entity.picture_url, picItem.entity.price);
                }
            }
        }
        picHelper.reset();
        picHelper.startCountdown();
    }

    private void sendAddPictureMessage(AudioPrivatePicHelper.PicItem picItem) {
        try {
            JSONObject json = new JSONObject();
            // The type is written as the string "1"; the receiver's getInt still reads it, because
            // org.json converts numeric strings.
            json.put(MESSAGE_TYPE_KEY, String.valueOf(MESSAGE_TYPE_ADD_PICTURE));
            json.put("data", new JSONObject(ResponseParser.toJson(picItem.entity)));
            audioHelper.sendMessage(json.toString(0));
            Logger.e("jdoe", "add picture msg is " + json.toString(0));
        } catch (JSONException e) {
            Logger.e("jdoe", "send add picture msg error" + e.toString());
        }
    }

    /**
     * Handles a signalling message from the peer. Types other than add and unlock pass through
     * unhandled, and parse errors are only logged.
     */
    private void onCustomMessage(String userId, byte[] data) {
        Logger.e("jdoe", "msg received is " + data);
        // Null or empty payloads are dropped before decoding.
        if (data == null || data.length == 0) return;
        // Decoded with the platform default charset, which is UTF-8 on Android.
        String message = new String(data);
        Logger.e("jdoe", "msg is " + message);
        try {
            JSONObject json = new JSONObject(message);
            Logger.e("jdoe", "messageType is " + json.getInt(MESSAGE_TYPE_KEY));
            switch (json.getInt(MESSAGE_TYPE_KEY)) {
                // A picture added by the peer enters the local list locked, through the same
                // ordering rules as a local add.
                case MESSAGE_TYPE_ADD_PICTURE:
                    // 见sendAddPictureMessage 的 json 数据结构
                    AudioOrderEntity.PicSimpleEntity entity =
                            ResponseParser.parsePicEntity(json.getString("data"));
                    AudioPrivatePicHelper.PicItem item = new AudioPrivatePicHelper.PicItem();
                    item.entity = entity;
                    item.status = AudioPrivatePicHelper.AudioPrivatePicStatus.STAUTS_LOCKED;
                    storePicture(item);
                    break;
                case MESSAGE_TYPE_UNLOCK_PICTURE:
                    // {picture_url:URL};
                    // 仅更新最新添加的图片
                    int position = pictureList.size() - 1;
                    // Guards the empty list, where size minus one is -1.
                    if (position != -1) {
                        pictureList.get(position).status = AudioPrivatePicHelper.AudioPrivatePicStatus.STATUS_UNLOCK;
                        picHelper.reset();
                    }
                    ToastUtils.show(this, "对方已解锁付费图片");
                    break;
            }
        } catch (JSONException e) {
            Logger.e(tag, "onReceiviMessage Error " + e.toString());
        }
    }

    /**
     * Request codes passed to newRequest and matched again in onRequestSuccess.
     */
    private static final int REQUEST_ORDER_INFO = 1;
    private static final int REQUEST_USER_INFO = 2;
    private static final int REQUEST_HANG_UP = 3;
    private static final int REQUEST_ORDER_END = 4;
    private static final int REQUEST_ORDER_JOIN = 5;
    private static final int REQUEST_ORDER_CONFIRM = 6;
    private static final int REQUEST_REPORT = 7;
    private static final int REQUEST_BALANCE = 8;
    private static final int REQUEST_PIC_UNLOCK = 9;
    private static final int REQUEST_PIC_SEND = 16;
    private static final int REQUEST_PIC_REPLACE = 17;

    private static final int TYPE_PIC_FREE = 1;
    private static final int TYPE_PIC_PAID = 2;


    /**
     * Promotes the service to the foreground with the user's nickname as title and the order or
     * talking text; tapping the notification opens FcMainActivity.
     */
    private void showForegroundNotification(int type) {
        String userName = HeydoApplication.instance.getUserInfo().getUser().getNickname();
        String textContent = "";
        switch (type) {
            case NOTIFICATION_ORDER:
                // 正在接单
                textContent = getString(R.string.hint_service_foreground_order);
                break;
            case NOTIFICATION_TALKING:
                // 正在通话
                textContent = getString(R.string.hint_service_foreground_talking);
                break;
        }
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, com.jt.iwala.push.NotificationHelper.channel(this))
                .setContentTitle(userName)
                .setContentText(textContent)
                .setSmallIcon(R.drawable.ic_launcher_notify)
                .setTicker(textContent);
        Intent intent = new Intent(this, FcMainActivity.class);
        // Android 12 and later require a mutability flag on a PendingIntent; this one is
        // immutable.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        mBuilder.setContentIntent(contentIntent);
        mBuilder.setWhen(System.currentTimeMillis());
        Notification notification = mBuilder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // The notification id is hashCode(), so repeated calls replace the same notification
        // rather than adding another.
        startForeground(hashCode(), notification);
    }

    /**
     * Interface for bound clients. Most methods repeat what actionReceiver does for the matching
     * broadcast, so a change to one path usually belongs in both.
     */
    public class AudioBinder extends Binder {
        public void initFloatView() {
            AudioService.this.initFloatView();
        }

        public void onCallingStart(String roomId) {
            // Same status rule as ACTION_CHANNEL_JOINED: the caller starts the ring screen, an
            // answered callee moves to talking.
            if (AudioHelper.status == AudioHelper.AudioStatus.CALLING) {
                AudioService.this.onCallingStart(roomId);
            } else if (AudioHelper.status == AudioHelper.AudioStatus.RINGING) {
                AudioService.this.onRingingToTalking();
                AudioHelper.status = AudioHelper.AudioStatus.TALKING;
            }
        }

        public void onInviteReceived(String roomId, String peerId) {
            Logger.e("jdoe", "onInviteReceived");
            AudioService.this.onInviteReceived(roomId, peerId);
        }

        public void onInviteAccepted() {
            AudioService.this.onInviteAccepted();
        }

        /**
         * Same as ACTION_INVITE_FAILED: a toast, then a full reset.
         */
        public void onCallFailed() {
            ToastUtils.show(AudioService.this, "对方接听失败");
            resetCallState();
        }

        public void onPeerLeft(String peerId) {
            AudioService.this.onPeerLeft(peerId);
        }

        public void onInviteDelivered() {
            ToastUtils.show(AudioService.this, "对方收到invite");
        }

        /**
         * Same as ACTION_INVITE_CANCELED, including ending the order when the local user had
         * already answered.
         */
        public void onCallCanceled() {
            ToastUtils.show(AudioService.this, "对方已取消呼叫");
            Log.d("asmith", "挂断");
            handler.removeCallbacks(ringTimeoutTask);
            ringElapsedMs = 0;
            resetCallState();
            if (callAnswered) {
                endCallByHost();
            }

        }

        /**
         * Same as ACTION_CALL_CANCEL: it stops the ring timer and records the cancel, but leaves
         * the call state as it is.
         */
        public void cancelCall() {
            handler.removeCallbacks(ringTimeoutTask);
            ringElapsedMs = 0;
            final TIMMessage msg = new CustomMessage(CustomMessage.Type.TYPE_CANLE, 0).getMessage();
            conversation.sendMessage(msg, new TIMValueCallBack() {
                @Override
                public void onSuccess(Object o) {
                    onMessageSent((TIMMessage) o);
                }

                @Override
                public void onError(int i, String s) {

                }

                public void onMessageSent(TIMMessage msg) {
                    MessageStore.getInstance().save(msg);

                }
            });

        }

        public void onConnected() {

        }

        public void onDisconnected() {

        }

        public void onReconnecting() {

        }

        /**
         * Same as ACTION_INVITE_REFUSED: the refuse is recorded when a conversation exists, then
         * the room is left and state reset.
         */
        public void onCallRejected() {
            ToastUtils.show(AudioService.this, "对方已拒绝");
            handler.removeCallbacks(ringTimeoutTask);
            ringElapsedMs = 0;
            final TIMMessage msg = new CustomMessage(CustomMessage.Type.TYPE_REFUSE, 0).getMessage();
            if (conversation != null) {
                conversation.sendMessage(msg, new TIMValueCallBack() {
                    @Override
                    public void onSuccess(Object o) {
                        onMessageSent((TIMMessage) o);
                    }

                    @Override
                    public void onError(int i, String s) {

                    }

                    public void onMessageSent(TIMMessage msg) {
                        MessageStore.getInstance().save(msg);
                    }
                });
            }
            onCallRefused();
        }

        /**
         * Entry point for a picture taken or picked locally; it is stored first, then announced to
         * the peer.
         */
        public void addPicture(AudioPrivatePicHelper.PicItem picItem) {
            AudioService.this.addPicture(picItem);
        }

        public void onCustomMessage(String userId, byte[] data) {
            AudioService.this.onCustomMessage(userId, data);
        }

        /**
         * A call counts as active in any status other than FREE, including ringing and calling.
         */
        public boolean isCallActive() {
            return   AudioHelper.status != AudioHelper.AudioStatus.FREE;
        }
    }

}
