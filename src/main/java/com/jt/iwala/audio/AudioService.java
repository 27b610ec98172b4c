/*
 * Runs a voice call as a bound Android service that draws its own overlay windows through
 * WindowManager: a full-screen room panel, a small float bubble and several full-screen dialogs.
 * All of these windows share one LayoutParams object, which each show method reshapes before
 * adding its view. Call events arrive through AudioBinder and move the shared AudioHelper.status
 * between RINGING or CALLING, TALKING and FREE. Those changes switch the room panel between its
 * calling, in-room and end layouts. Each server action is a signed request whose reply comes back
 * to onRequestSuccess keyed by a MSG_ request code. While talking, runnables posted on uiHandler
 * keep a heartbeat and, for outgoing calls, balance settlement going, and a private picture list
 * is kept in step with the peer through JSON messages sent over AudioHelper.
 */
package com.jt.iwala.audio;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.f1llib.utils.Logger;
import com.jt.iwala.HeydoApplication;
import com.jt.iwala.R;
import com.jt.iwala.find.audio.entity.AudioEndEntity;
import com.jt.iwala.find.audio.entity.AudioOrderEntity;
import com.jt.iwala.find.audio.presents.AudioHelper;
import com.jt.iwala.audio.presents.AudioPlayer;
import com.jt.iwala.audio.presents.AudioPrivatePicHelper;
import com.jt.iwala.core.base.ui.BaseService;
import com.jt.iwala.core.api.Constants.AgoraActions;
import com.jt.iwala.core.api.Constants.ApiUrls;
import com.jt.iwala.core.api.Constants.ParamKeys;
import com.jt.iwala.core.utils.DeviceUtils;
import com.jt.iwala.core.utils.DateFormatter;
import com.jt.iwala.core.utils.ToastUtils;
import com.jt.iwala.data.parser.ResponseParser;
import com.jt.iwala.data.model_new.UserEntity;
import com.jt.iwala.util.SignUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to clicks on every room button itself, and receives picture-strip events from
 * AudioPrivatePicHelper through PicCallback, so both user input and picture state meet in this one
 * object.
 */
public class AudioService extends BaseService implements View.OnClickListener, AudioPrivatePicHelper.PicCallback {
    /**
     * Values of the "messageType" field in peer messages; onReceiveMessage reads the field with
     * getInt and dispatches on these two numbers.
     */
    private static final int MESSAGE_TYPE_ADD_PICTURE = 1;
    private static final int MESSAGE_TYPE_UNLOCK_PICTURE = 2;
    private static final String MESSAGE_TYPE_KEY = "messageType";
    /**
     * Key for the picture URL both in unlock messages to the peer and in the URL list extra of the
     * view-pictures broadcast.
     */
    private static final String PICTURE_URL_KEY = "picture_url";
    final String TAG = AudioService.class.getSimpleName();
    /**
     * Request codes passed to newRequest and matched in onRequestSuccess; MSG_CALL_CANCEL,
     * MSG_PIC_ADD and MSG_PIC_REPLACE have no case there and fall to default.
     */
    private static final int MSG_ROOM_DETAIL = 1;
    private static final int MSG_PEER_INFO = 2;
    private static final int MSG_HANG_UP = 3;
    private static final int MSG_CALL_END = 4;
    private static final int MSG_CALL_CANCEL = 5;
    private static final int MSG_ANSWER = 6;
    private static final int MSG_REPORT = 7;
    private static final int MSG_CHARGE_RESULT = 8;
    private static final int MSG_UNLOCK_RESULT = 9;
    private static final int MSG_PIC_ADD = 16;
    private static final int MSG_PIC_REPLACE = 17;
    /**
     * roomView is inflated once in initRoomView and reused for every call; its layouts are
     * switched by visibility, not rebuilt.
     */
    private View roomView;
    private View floatView;
    /**
     * roomShown and floatShown record whether each view is attached to the WindowManager, so the
     * show methods never add a view twice and the hide methods only remove an attached one.
     */
    private boolean roomShown;
    private boolean floatShown;
    private TextView muteButton;
    private TextView closeMicButton;
    private TextView hangFreeButton;
    private TextView minimizeButton;
    private TextView chargeButton;
    private TextView unusedText;
    private TextView reportButton;
    private View hangUpView;
    private View answerView;
    private View finishPanel;
    private TextView callLengthText;
    private TextView bonusText;
    private TextView experienceText;
    private TextView bonusLabelText;
    private SimpleDraweeView audioHeadImage;
    private TextView audioNameText;
    private TextView audioInfoText;
    TextView audioPriceText;
    private View buttonLayoutOne;
    private View buttonLayoutTwo;
    private TextView statusText;
    private AudioHelper audioHelper;
    private SimpleDraweeView floatHeadImage;
    private RecyclerView picRecycler;
    private View noImageTips;
    private AudioPrivatePicHelper picHelper;
    /**
     * Created during construction on the service's thread, so every runnable posted here runs on
     * that thread and can touch the overlay views.
     */
    Handler uiHandler = new Handler();
    private String roomId;
    /**
     * Set only by answerCall and cleared by onInvite; onCallCancelled checks it to decide whether
     * an extra server hang-up is needed.
     */
    private boolean callAnswered;
    private String peerId;
    /**
     * Filled by the MSG_ROOM_DETAIL reply; requestCloseRoom, requestHangUp, requestSettle,
     * updatePriceText and the MSG_ANSWER and charge branches all dereference it, so they depend on
     * that reply having arrived.
     */
    private AudioOrderEntity audioOrder;
    private UserEntity userEntity;
    /**
     * Set when the tip dialog is attached, so repeated showTipDialog calls only refresh its texts
     * instead of adding the view again.
     */
    boolean tipShown = false;
    View tipView;
    View hostLockView;
    View tipDialogView;
    TextView dialogPositiveText;
    private TextView dialogTitleText;
    private TextView dialogMessageText;
    /**
     * These three runnables are posted on uiHandler by showInRoomLayout and startTimers, and are
     * removed by stopTimers, showEndView or onDestroy.
     */
    private Runnable timerRunnable = new TimerRunnable(this);
    private Runnable heartbeatRunnable = new HeartbeatRunnable(this);
    private Runnable balanceCheckRunnable = new BalanceCheckRunnable(this);
    /**
     * Zeroed by showInRoomLayout and read by showEndView, which both formats it and divides it by
     * 1000 for the analytics duration.
     */
    long callDuration;
    /**
     * Picture list for the current room, kept ordered with free pictures first and at most one
     * paid picture last; insertPicture maintains that order, and the unlock paths rely on it by
     * treating the last element as the paid picture.
     */
    List<AudioPrivatePicHelper.PicItem> picList;
    private View bottomView;
    private boolean bottomShown = false;
    /**
     * Set when onPicsEmpty finds a paid picture already present, before the photo-source options
     * are offered.
     */
    boolean pictureIsFree;
    private TextView firstOptionText;
    private TextView secondOptionText;
    private View.OnClickListener priceChoiceListener;
    private View.OnClickListener sourceChoiceListener;
    private TextView lockMessageText;
    private boolean unusedFlagM;
    private boolean unusedFlagN;
    private boolean unusedFlagO;
    private View unusedView;
    /**
     * Single LayoutParams shared by every overlay; each show method overwrites width, height and
     * sometimes position and gravity before addView, so the values left by one window carry over
     * to the next unless reset.
     */
    WindowManager.LayoutParams windowParams;
    WindowManager windowManager;


    /**
     * The window params must exist before initFloatView writes width and height into them, and
     * initRoomView must run before the picture helper is built because the helper takes
     * picRecycler and noImageTips from the room view.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        initWindowParams();
        initRoomView();
        initFloatView();
        this.audioHelper = new AudioHelper(this, null);
        this.picHelper = new AudioPrivatePicHelper(this.getApplicationContext(), this.picRecycler, this.noImageTips, this);
    }

    /**
     * Stops the service when its client unbinds, which leads to onDestroy tearing down the
     * overlays and pending runnables.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        this.stopSelf();
        return super.onUnbind(intent);
    }

    /**
     * Returns a fresh AudioBinder per bind; being an inner class, it forwards every call straight
     * to this service instance.
     */
    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return new AudioService.AudioBinder();
    }

    /**
     * Wires every room button to onClick and caches the text and image views that updateUserInfo,
     * updatePriceText and the layout switchers write to.
     */
    private void initRoomView() {
        this.roomView = View.inflate(this.getApplicationContext(), R.layout.window_audio_room, null);
        this.muteButton = (TextView)this.roomView.findViewById(R.id.button_mute);
        this.closeMicButton = (TextView)this.roomView.findViewById(R.id.button_close_mic);
        this.hangFreeButton = (TextView)this.roomView.findViewById(R.id.button_hang_free);
        this.minimizeButton = (TextView)this.roomView.findViewById(R.id.button_minimize);
        this.chargeButton = (TextView)this.roomView.findViewById(R.id.button_charge);
        this.reportButton = (TextView)this.roomView.findViewById(R.id.button_report);
        this.hangUpView = this.roomView.findViewById(R.id.button_hang_up);
        this.answerView = this.roomView.findViewById(R.id.button_answer);
        this.muteButton.setOnClickListener(this);
        this.closeMicButton.setOnClickListener(this);
        this.hangFreeButton.setOnClickListener(this);
        this.minimizeButton.setOnClickListener(this);
        this.chargeButton.setOnClickListener(this);
        this.reportButton.setOnClickListener(this);
        this.hangUpView.setOnClickListener(this);
        this.answerView.setOnClickListener(this);
        this.audioHeadImage = (SimpleDraweeView)this.roomView.findViewById(R.id.audio_room_user_head);
        this.audioInfoText = (TextView)this.roomView.findViewById(R.id.audio_room_user_info);
        this.audioNameText = (TextView)this.roomView.findViewById(R.id.audio_room_user_name);
        this.audioPriceText = (TextView)this.roomView.findViewById(R.id.audio_room_price);
        this.buttonLayoutOne = this.roomView.findViewById(R.id.button_layout1);
        this.buttonLayoutTwo = this.roomView.findViewById(R.id.button_layout2);
        this.statusText = (TextView)this.roomView.findViewById(R.id.tv_audio_room_status);
        this.picRecycler = (RecyclerView)this.roomView.findViewById(R.id.private_image_recycle);
        this.noImageTips = this.roomView.findViewById(R.id.no_image_tips);
        this.finishPanel = this.roomView.findViewById(R.id.finish_paged);
        callLengthText = (TextView)roomView.findViewById(R.id.tv_call_length);
        bonusText = (TextView)roomView.findViewById(R.id.tv_bonus);
        experienceText = (TextView)roomView.findViewById(R.id.tv_experience);
        bonusLabelText = (TextView)roomView.findViewById(R.id.str_bonus);
        roomView.findViewById(R.id.btn_got_it).setOnClickListener(this);
    }


    /**
     * TYPE_PHONE makes these system overlay windows that sit above other apps, and
     * FLAG_NOT_FOCUSABLE keeps them from taking key focus, so key input keeps going to the window
     * underneath.
     */
    private void initWindowParams() {
        this.windowParams = new WindowManager.LayoutParams();
        this.windowManager = (WindowManager)this.getApplication().getSystemService(Context.WINDOW_SERVICE);
        Logger.e(this.TAG, "mWindowManager--->" + this.windowManager);
        this.windowParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        this.windowParams.format = PixelFormat.RGBA_8888;
        this.windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        // With TOP|LEFT gravity, x and y are offsets from the screen's top-left corner;
        // showRoomWindow restores these values after showTipDialog switches gravity to CENTER.
        this.windowParams.gravity = Gravity.TOP | Gravity.LEFT;
        this.windowParams.x = 0;
        this.windowParams.y = 0;
    }


    /**
     * Sizes the bubble to its content, and measuring with UNSPECIFIED specs gives its natural size
     * before it is ever attached, which is what the log lines print; the binder can call this
     * again to rebuild the bubble.
     */
    private void initFloatView() {
        this.windowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        this.windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        this.floatView = View.inflate((this.getApplication()), R.layout.layout_float_view, null);
        this.floatView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        Logger.e(this.TAG, "Width/2--->" + this.floatView.getMeasuredWidth() / 2);
        Logger.e(this.TAG, "Height/2--->" + this.floatView.getMeasuredHeight() / 2);
        this.floatView.setOnTouchListener(new FloatTouchListener(this));
        this.floatView.setOnClickListener(new FloatClickListener(this));
        this.floatHeadImage = (SimpleDraweeView)this.floatView.findViewById(R.id.user_head);
    }


    /**
     * Needs userEntity to be set by the room-detail or peer-info reply first; both the bubble and
     * the room panel show logo_big, or the poster when logo_big is empty, and the info line joins
     * gender, the formatted age and constellation with two spaces.
     */
    private void updateUserInfo() {
        if (!TextUtils.isEmpty(userEntity.getLogo_big())) {
            this.floatHeadImage.setImageURI(Uri.parse(userEntity.getLogo_big()));
            this.audioHeadImage.setImageURI(Uri.parse(userEntity.getLogo_big()));
        }else {
            this.floatHeadImage.setImageURI(Uri.parse(userEntity.getPoster()));
            this.audioHeadImage.setImageURI(Uri.parse(userEntity.getPoster()));
        }
        this.audioNameText.setText(userEntity.getNickname());
        this.audioInfoText.setText(userEntity.getGender() + "  " + this.getString(R.string.str_age, new Object[]{Integer.valueOf(userEntity.getAge())}) + "  " + userEntity.getConstellation());
    }

    /**
     * A now_price of 0 shows the free string; any other value, for example 20, is formatted into
     * the price string with that number.
     */
    private void updatePriceText() {
        this.audioPriceText.setText(this.audioOrder.audioroom.now_price == 0 ? this.getString(R.string.str_free) : this.getString(R.string.str_audio_price, new Object[]{Integer.valueOf(this.audioOrder.audioroom.now_price)}));
    }


    /**
     * removeCallbacksAndMessages(null) drops every pending runnable on uiHandler, so the
     * heartbeat, balance and timer runnables cannot fire after the service is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        AudioPlayer.release();
        uiHandler.removeCallbacksAndMessages(null);
        picHelper.stopCountdown();
        if (roomShown) {
            windowManager.removeView(roomView);
        }
        if (floatShown) {
            windowManager.removeViewImmediate(floatView);
        }
    }


    /**
     * The mute, mic, speaker, minimize and charge buttons act only while buttonLayoutOne is not
     * INVISIBLE; report, answer, hang up and got-it are not gated.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_mute:
                if (buttonLayoutOne.getVisibility() != View.INVISIBLE) {
                    this.audioHelper.toggleMute();

                    // The icon is chosen from AudioHelper's static flag after the toggle, so it
                    // shows the helper's actual state rather than just flipping.
                    if (AudioHelper.remoteMuted) {
                        muteButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.jingyin_d, 0, 0);
                    } else {
                        muteButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.jingyin, 0, 0);
                    }
                }
                break;

            case R.id.button_close_mic:
                if (buttonLayoutOne.getVisibility() != View.INVISIBLE) {
                    this.audioHelper.toggleMic();

                    if (AudioHelper.localMuted) {
                        closeMicButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bimai_d, 0, 0);
                    } else {
                        closeMicButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bimai, 0, 0);
                    }
                }
                break;

            case R.id.button_hang_free:
                if (buttonLayoutOne.getVisibility() != View.INVISIBLE) {
                    this.audioHelper.toggleSpeaker();

                    if (AudioHelper.speakerOn) {
                        hangFreeButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.mianti_d, 0, 0);
                    } else {
                        hangFreeButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.mianti, 0, 0);
                    }
                }
                break;

            case R.id.button_minimize:
                if (buttonLayoutOne.getVisibility() != View.INVISIBLE) {
                    this.minimizeRoom();
                }
                break;

            case R.id.button_charge:
                if (buttonLayoutOne.getVisibility() != View.INVISIBLE) {
                    this.openCharge();
                }
                break;

            case R.id.button_report:
                // The report action runs 500 ms later on the button's own message queue instead of
                // inside this click.
                reportButton.postDelayed(new ReportRunnable(this), 500L);
                break;

            case R.id.button_answer:
                this.answerCall();
                break;

            // Hang-up depends on the call phase: TALKING goes through hangUpRoom, whose server
            // reply shows the end panel, while CALLING cancels and RINGING refuses the invite,
            // tells the server through requestCallAction and resets at once; in FREE nothing
            // happens.
            case R.id.button_hang_up:
                if (AudioHelper.status == AudioHelper.AudioStatus.TALKING) {
                    this.hangUpRoom();
                } else if (AudioHelper.status == AudioHelper.AudioStatus.CALLING) {
                    Logger.e("devtag", "room_id is " + roomId + "peer_id is " + peerId);
                    this.audioHelper.endInvite(roomId, peerId);
                    requestCallAction();
                    this.resetRoom();
                } else if (AudioHelper.status == AudioHelper.AudioStatus.RINGING) {
                    this.audioHelper.refuseInvite(roomId, peerId);
                    requestCallAction();
                    this.resetRoom();
                }
                break;

            // Closes the end panel by running the full reset, which detaches the room window.
            case R.id.btn_got_it:
                dismissTips();
                break;
        }
    }

    private void dismissTips() {
        this.resetRoom();
    }

    /**
     * The dialog view is inflated and wired once, and later calls only refresh the price line
     * before attaching it again at full-screen size.
     */
    private void showUnlockDialog() {
        if (tipView == null) {
            tipView = View.inflate(this, R.layout.audio_toast_view, null);
            TextView titleText = (TextView) tipView.findViewById(R.id.dialog_toast_title);
            titleText.setText("解锁图片");
            lockMessageText = (TextView) tipView.findViewById(R.id.dialog_toast_message);
            TextView cancelText = (TextView) tipView.findViewById(R.id.dialog_toast_negative_btn);
            TextView unlockText = (TextView) tipView.findViewById(R.id.dialog_toast_positive_btn);
            UnlockDialogListener listener = new UnlockDialogListener(this);
            cancelText.setText(R.string.str_cancel);
            unlockText.setText(R.string.str_unlock);
            cancelText.setOnClickListener(listener);
            unlockText.setOnClickListener(listener);
        }
        // Shows the price of the last picture, which the list order keeps as the paid one; an
        // empty picList would fail here.
        lockMessageText.setText(this.getString(R.string.str_sure_to_unlock, new Object[]{Integer.valueOf(picList.get(picList.size() - 1).pic.price)}));
        this.windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        this.windowParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        this.windowManager.addView(this.tipView, this.windowParams);
    }

    /**
     * Lazily builds one reusable confirm dialog and centres it full screen; because showRoomWindow
     * resets gravity and position, the CENTER set here does not leak into the room window.
     */
    private void showTipDialog(String title, String message, String positiveText) {
        if (tipDialogView == null) {
            tipDialogView = View.inflate(getApplicationContext(), R.layout.dialog_toast_layout, null);
            dialogTitleText = ((TextView) tipDialogView.findViewById(R.id.dialog_toast_title));
            TextView cancelText = (TextView) tipDialogView.findViewById(R.id.dialog_toast_negative_btn);
            dialogMessageText = (TextView) tipDialogView.findViewById(R.id.dialog_toast_message);
            dialogPositiveText = (TextView) tipDialogView.findViewById(R.id.dialog_toast_positive_btn);
            cancelText.setOnClickListener(new TipCancelListener(this));
            dialogPositiveText.setOnClickListener(new TipConfirmListener(this));
            cancelText.setText(this.getString(R.string.str_cancel));
        }

        dialogMessageText.setText(message);
        dialogPositiveText.setText(positiveText);
        dialogTitleText.setText(title);
        this.windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        this.windowParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        this.windowParams.x = 0;
        this.windowParams.y = 0;
        this.windowParams.gravity = Gravity.CENTER;
        if (!tipShown) {
            tipShown = true;
            this.windowManager.addView(tipDialogView, windowParams);
        }
    }

    /**
     * Offers change, view and cancel for a host's picture; the view and its listener are built on
     * the first call, so the listener keeps the picIndex given then.
     */
    private void showHostLockDialog(int picIndex) {
        Logger.e("devtag", "hostLockDialog");
        if (hostLockView == null) {
            hostLockView = View.inflate(getApplicationContext(), R.layout.portrait_select_dialog, null);
            TextView changeText = (TextView) hostLockView.findViewById(R.id.btn_one);
            TextView viewText = (TextView) hostLockView.findViewById(R.id.btn_two);
            changeText.setText(R.string.str_change_picture);
            viewText.setText(R.string.str_view_picture);
            HostLockListener listener = new HostLockListener(this, picIndex);
            changeText.setOnClickListener(listener);
            viewText.setOnClickListener(listener);
            hostLockView.findViewById(R.id.btn_cancel).setOnClickListener(listener);
        }
        this.windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        this.windowParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        this.windowManager.addView(this.hostLockView, this.windowParams);
    }

    /**
     * Only marks the call answered and asks the server to answer; the invite is accepted and the
     * channel joined later, when the MSG_ANSWER reply arrives.
     */
    private void answerCall() {
        this.callAnswered = true;
        this.requestDial();
        MobclickAgent.onEvent(this, "DialSucceed");
    }


    /**
     * Leaves the signalling room only while the channel is alive, stops any ringing, detaches both
     * overlays, sets the status to FREE and broadcasts ACTION_CALL_FINISHED for other components.
     */
    private void resetRoom() {
        if (AudioHelper.signalChannelAlive) {
            audioHelper.leaveRoom(roomId);
        }
        AudioPlayer.stop();
        if (roomShown) {
            this.windowManager.removeView(roomView);
            roomShown = false;
        }
        if (floatShown) {
            this.windowManager.removeView(floatView);
            floatShown = false;
        }

        AudioHelper.status = AudioHelper.AudioStatus.FREE;
        this.sendBroadcast(new Intent(AgoraActions.ACTION_CALL_FINISHED));
    }

    /**
     * Resets position and gravity as well as size, because the float window and the tip dialog may
     * have changed the shared params since the last time this ran.
     */
    final void showRoomWindow() {
        if (!roomShown) {
            roomShown = true;
            this.windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            this.windowParams.height = WindowManager.LayoutParams.MATCH_PARENT;
            this.windowParams.x = 0;
            this.windowParams.y = 0;
            this.windowParams.gravity = Gravity.TOP | Gravity.LEFT;
            this.windowManager.addView(this.roomView, this.windowParams);
        }
    }

    /**
     * Changes only the size, so the bubble appears at whatever x, y and gravity the shared params
     * hold at that moment.
     */
    final void showFloatWindow() {
        if (!floatShown) {
            floatShown = true;
            this.windowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            this.windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            this.windowManager.addView(this.floatView, this.windowParams);
        }
    }

    final void hideFloatWindow() {
        if (floatShown) {
            this.windowManager.removeView(floatView);
            floatShown = false;
        }
    }

    final void hideRoomWindow() {
        if (roomShown) {
            windowManager.removeView(roomView);
            roomShown = false;
        }
    }

    /**
     * Removes the room view without checking roomShown; it is reached only from the minimize
     * button, which lives inside the attached room view.
     */
    private void minimizeRoom() {
        windowManager.removeView(roomView);
        roomShown = false;
        this.showFloatWindow();
    }

    /**
     * Outgoing call set-up: pictures start locked for this side, ringing plays, the room panel
     * shows the calling layout and the room detail is requested, which also supplies the peer for
     * this direction.
     */
    public void joinRoom(String roomId) {
        this.roomId = roomId;
        this.picHelper.setUnlockAll(false);
        AudioPlayer.play(this);
        this.showRoomWindow();
        this.requestEnterRoom(roomId);
        this.updateCallView(false);
        audioHelper.toggleSpeaker();
    }


    /**
     * Called when the callee side's channel is ready: stops the ringing, switches to the in-room
     * layout and starts the heartbeat and balance timers.
     */
    public void onRoomReady() {
        AudioPlayer.stop();
        this.showInRoomLayout();
        this.startTimers();
    }


    /**
     * Incoming call set-up: all pictures are unlocked for this side, the panel shows the answer
     * button, the status becomes RINGING, and both the room detail and the caller's profile are
     * requested.
     */
    public void onInvite(String roomId, String peerId) {
        this.callAnswered = false;
        this.roomId = roomId;
        this.peerId = peerId;
        this.picHelper.setUnlockAll(true);
        this.showRoomWindow();
        this.updateCallView(true);
        AudioPlayer.play(this);
        AudioHelper.status = AudioHelper.AudioStatus.RINGING;
        this.requestEnterRoom(roomId);
        this.requestPeerInfo();
    }

    /**
     * Stops ringing, marks the call as TALKING and starts the in-room layout and timers.
     */
    private void onRoomTalking() {
        AudioPlayer.stop();
        AudioHelper.status = AudioHelper.AudioStatus.TALKING;
        this.showInRoomLayout();
        this.startTimers();
    }

    /**
     * Reacts only when the user who left is the current peer; other channel members leaving are
     * ignored.
     */
    private void onChannelUserLeave(String peerUserEntityId) {
        Logger.e("devtag", "OnChannelUserLeave, peerId is " + peerUserEntityId + " peerUserEntityId is " + userEntity.get_uid());
        if (peerUserEntityId.equals(userEntity.get_uid())) {
            this.onPeerLeft();
        }
    }

    private void onCallRejected() {
        audioHelper.leaveRoom(roomId);
        resetRoom();
    }

    /**
     * Leaves the room and asks the server to close it; the MSG_CALL_END reply then shows the end
     * panel, while the picture strip and timers are cleared here right away.
     */
    private void onPeerLeft() {
        audioHelper.leaveRoom(roomId);
        this.requestCloseRoom();
        this.picHelper.clear();
        AudioHelper.status = AudioHelper.AudioStatus.FREE;
        this.stopTimers();
    }

    /**
     * The status is set to FREE before anything else; the MSG_HANG_UP reply later fills and shows
     * the end panel.
     */
    private void hangUpRoom() {
        AudioHelper.status = AudioHelper.AudioStatus.FREE;
        this.audioHelper.leaveRoom(roomId);
        this.requestHangUp();
        this.picHelper.clear();
        this.stopTimers();

    }

    /**
     * Calling layout: call controls and pictures are hidden, the status line and hang-up stay
     * visible, and the answer button appears only for an incoming call.
     */
    private void updateCallView(boolean isCalled) {
        this.buttonLayoutOne.setVisibility(View.GONE);
        this.buttonLayoutTwo.setVisibility(View.GONE);
        this.statusText.setVisibility(View.VISIBLE);
        this.statusText.setText(isCalled ? "邀请通话中" : "正在呼叫中");
        this.answerView.setVisibility(isCalled ? View.VISIBLE : View.GONE);
        this.hangUpView.setVisibility(View.VISIBLE);
        this.picRecycler.setVisibility(View.GONE);
        this.finishPanel.setVisibility(View.GONE);
        this.noImageTips.setVisibility(View.GONE);
        audioPriceText.setVisibility(View.VISIBLE);
    }

    /**
     * The picture list is handed to the helper only if the room-detail reply has already built it,
     * and the duration counter restarts at zero before the timer runnable is posted 500 ms later.
     */
    private void showInRoomLayout() {
        this.buttonLayoutOne.setVisibility(View.VISIBLE);
        this.buttonLayoutTwo.setVisibility(View.VISIBLE);
        this.statusText.setVisibility(View.GONE);
        this.answerView.setVisibility(View.GONE);
        this.hangUpView.setVisibility(View.VISIBLE);
        this.picRecycler.setVisibility(View.VISIBLE);
        this.finishPanel.setVisibility(View.GONE);
        callDuration = 0L;
        audioPriceText.setVisibility(View.VISIBLE);
        if (picList != null) {
            picHelper.setPicList((List) picList);
        }
        this.uiHandler.postDelayed(this.timerRunnable, 500L);
    }

    /**
     * Switches to the summary panel and stops the duration timer. The bonus is price + spend, so
     * 30 and 10 show "40". The experience is user_exp for an incoming call, or join_exp +
     * spend_exp otherwise, so 5 and 3 show "+8". It then sets mic, speaker and mute back to their
     * defaults and restores the icons, so the next call starts clean.
     */
    private void showEndView(AudioEndEntity audioEndEntity) {
        this.buttonLayoutOne.setVisibility(View.GONE);
        this.buttonLayoutTwo.setVisibility(View.GONE);
        this.statusText.setVisibility(View.GONE);
        this.answerView.setVisibility(View.GONE);
        this.hangUpView.setVisibility(View.GONE);
        this.picRecycler.setVisibility(View.GONE);
        this.finishPanel.setVisibility(View.VISIBLE);
        callLengthText.setText(DateFormatter.formatDuration(callDuration));
        bonusText.setText(String.valueOf(audioEndEntity.price + audioEndEntity.spend));
        // The conditional is evaluated before concatenation, so for an outgoing call the two
        // experience values are added as numbers before "+" is prepended.
        experienceText.setText("+" + (AudioHelper.isIncoming ? audioEndEntity.user_exp : audioEndEntity.join_exp + audioEndEntity.spend_exp));
        bonusLabelText.setText(AudioHelper.isIncoming ? R.string.str_bonus : R.string.str_consume);
        this.noImageTips.setVisibility(View.GONE);
        audioPriceText.setVisibility(View.GONE);
        HashMap<String, String> hashMap = new HashMap<>();
        // callDuration is divided by 1000 for the analytics event, so 95000 is reported as "95".
        hashMap.put("duration", String.valueOf(callDuration / 1000));
        MobclickAgent.onEvent(this, "ChatDuration", hashMap);
        this.uiHandler.removeCallbacks(this.timerRunnable);

        if (AudioHelper.localMuted) {
            audioHelper.toggleMic();
            closeMicButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bimai, 0, 0);
        }
        if (AudioHelper.speakerOn) {
            audioHelper.toggleSpeaker();
            hangFreeButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.mianti, 0, 0);
        }

        if (AudioHelper.remoteMuted) {
            audioHelper.toggleMute();
            muteButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.jingyin, 0, 0);
        }
    }

    /**
     * The first heartbeat is sent after 2 s; the balance check runs at once and only for an
     * outgoing call, since the incoming side is not charged here.
     */
    private void startTimers() {
        this.uiHandler.postDelayed(this.heartbeatRunnable, 2000L);
        if (!AudioHelper.isIncoming) {
            this.uiHandler.post(this.balanceCheckRunnable);
        }

    }

    /**
     * Only the heartbeat and balance runnables are removed; the duration timer is stopped
     * separately in showEndView.
     */
    private void stopTimers() {
        this.uiHandler.removeCallbacks(this.heartbeatRunnable);
        this.uiHandler.removeCallbacks(this.balanceCheckRunnable);
    }

    /**
     * Dispatches each server reply by the request code given when the request was built; codes
     * with no case here are ignored.
     */
    @Override
    public void onRequestSuccess(int requestCode, String responseInfo) {
        super.onRequestSuccess(requestCode, responseInfo);
        switch (requestCode) {
            case MSG_ROOM_DETAIL:
                // Every picture from the room detail starts locked; showInRoomLayout later hands
                // this list to the picture helper.
                audioOrder = ResponseParser.parseOrderEntity(responseInfo);
                this.updatePriceText();
                picList = new ArrayList<>();
                for (AudioOrderEntity.PicSimpleEntity picInfo : audioOrder.private_picture) {
                    AudioPrivatePicHelper.PicItem picItem = new AudioPrivatePicHelper.PicItem();
                    picItem.pic = picInfo;
                    picItem.status = AudioPrivatePicHelper.AudioPrivatePicStatus.STAUTS_LOCKED;
                    picList.add(picItem);
                }
                // For an outgoing call the peer comes from the order's user; for an incoming call
                // it comes from the separate MSG_PEER_INFO reply.
                if (!AudioHelper.isIncoming) {
                    this.userEntity = audioOrder.user;
                    this.peerId = userEntity.get_uid();
                    this.updateUserInfo();
                }
                break;

            case MSG_PEER_INFO:
                this.userEntity = ResponseParser.parseUserEntity(responseInfo);
                this.peerId = this.userEntity.get_uid();
                this.updateUserInfo();
                break;

            case MSG_HANG_UP:
            case MSG_CALL_END:
                showEndView(ResponseParser.parseAudioEndEntity(responseInfo));
                audioHelper.resetStream();
                break;

            // Needs both the invite's roomId and peerId and the room detail, because the channel
            // join uses the audioroom id and user_id from audioOrder.
            case MSG_ANSWER:
                this.audioHelper.acceptInvite(this.roomId, this.peerId);
                this.audioHelper.joinRoom(this.audioOrder.audioroom.id, this.audioOrder.audioroom.user_id);
                break;
            // A failed heartbeat with errcode 3002 or 3003 shows a network toast and ends the
            // call; other error codes and successful replies are ignored, and unparsable replies
            // are only logged.
            case MSG_REPORT:
                try {
                    JSONObject reportObj = new JSONObject(responseInfo);
                    String status = reportObj.getString("status");
                    if ("fail".equals(status)) {
                        int errorCode = reportObj.getInt("errcode");
                        switch (errorCode) {
                            case 3002:
                            case 3003:
                                ToastUtils.show(this, "网络异常");
                                hangUpRoom();
                                break;
                        }
                    }
                } catch (JSONException e) {
                    Logger.e("devtag", "report error is " + e.toString());
                }
                break;


            // Settlement result: 0 deducts now_price from the cached diamond balance, so 100 with
            // a price of 20 leaves 80; 1 and 2 warn that time is running low; 3 ends the call for
            // lack of balance. Unparsable replies are ignored.
            case MSG_CHARGE_RESULT:
                try {
                    JSONObject chargeObj = new JSONObject(responseInfo);
                    int status = chargeObj.getInt("status_code");
                    switch (status) {
                        case 0:
                            UserEntity loginUser = HeydoApplication.instance.getUserInfo().getUser();
                            int diamonds = loginUser.getDiamond();
                            diamonds -= this.audioOrder.audioroom.now_price;
                            loginUser.setDiamond(diamonds);
                            break;

                        case 1:
                            this.showTipDialog("余额不足", "您的账户余额所剩不多，还可以通话1分钟", this.getString(R.string.str_charge));
                            break;

                        case 2:
                            showTipDialog("余额不足", "您的账户余额所剩不多，还可以通话3分钟", this.getString(R.string.str_charge));
                            break;

                        case 3:
                            ToastUtils.show(this, "您的余额不足");
                            this.hangUpRoom();
                            break;
                    }
                } catch (JSONException e) {
                }
                break;

            // On success the last (paid) picture is marked unlocked, the peer is told through
            // sendUnlockMessage and the unlock dialog is removed; error 10002 shows a low-balance
            // toast, and any exception, including a missing key, shows the failure toast.
            case MSG_UNLOCK_RESULT:
                try {
                    JSONObject unlockObj = new JSONObject(responseInfo);
                    String status = unlockObj.getString("status");
                    if ("success".equals(status)) {
                        this.picList.get(this.picList.size() - 1).status = AudioPrivatePicHelper.AudioPrivatePicStatus.STATUS_UNLOCK;
                        this.picHelper.notifyPicsChanged();
                        this.sendUnlockMessage(this.picList.get(this.picList.size() - 1).pic.picture_url);
                        ToastUtils.show(this, "解锁成功");
                        this.windowManager.removeView(this.tipView);
                        HashMap<String, String> hashMap = new HashMap<>();
                        hashMap.put("pic_price", String.valueOf(this.picList.get(this.picList.size() - 1).pic.price));
                        MobclickAgent.onEvent(this, "PayforAudioMoneyPic", hashMap);
                    } else {
                        int errorCode = unlockObj.getInt("error");
                        if (10002 == errorCode) {
                            ToastUtils.show(this, "余额不足，请充值");
                        }
                    }
                } catch (Exception e) {
                    ToastUtils.show(this, "解锁失败");
                }
                break;

            default:
                break;
        }
    }

    /**
     * Every request builder follows this pattern: GUID plus action-specific parameters, signed
     * together with the adjusted timestamp, sent with its MSG_ code so the reply reaches
     * onRequestSuccess.
     */
    private void requestEnterRoom(String roomIdString) {
        HashMap<String, String> paramsMap;
        String timestamp;
        String requestUrl;
        // server time, advanced by the local seconds elapsed since it was synced
        long currentTime = (System.currentTimeMillis() / 1000L - HeydoApplication.instance.getLastLaunchTime()) + HeydoApplication.instance.getServerTimestamp();
        timestamp = String.valueOf(currentTime);
        paramsMap = new HashMap<>();
        paramsMap.put(ParamKeys.GUID, DeviceUtils.getGuid());
        paramsMap.put(ParamKeys.ROOM_ID, roomIdString);
        requestUrl = SignUtils.sign(ApiUrls.AUDIO_ROOM_DETAIL, paramsMap, timestamp);
        newRequest().url(requestUrl).requestCode(MSG_ROOM_DETAIL).build().execute();
    }

    private void requestCloseRoom() {
        HashMap<String, String> paramsMap;
        String timestamp;
        String requestUrl;
        // Same adjustment as the other builders, e.g. local 1000500 s, last sync at 1000000 s and
        // server time 2000000 s give a timestamp of 2000500.
        long currentTime = (System.currentTimeMillis() / 1000L - HeydoApplication.instance.getLastLaunchTime()) + HeydoApplication.instance.getServerTimestamp();
        timestamp = String.valueOf(currentTime);
        paramsMap = new HashMap<>();
        paramsMap.put(ParamKeys.GUID, DeviceUtils.getGuid());
        // Uses the room id from the room-detail reply rather than the roomId field.
        paramsMap.put(ParamKeys.ROOM_ID, audioOrder.audioroom.id);
        requestUrl = SignUtils.sign(ApiUrls.AUDIO_ROOM_LEAVE, paramsMap, timestamp);
        newRequest().url(requestUrl).requestCode(MSG_CALL_END).build().execute();
    }


    private void requestHangUp() {
        HashMap<String, String> paramsMap;
        String timestamp;
        String requestUrl;
        long currentTime = (System.currentTimeMillis() / 1000L - HeydoApplication.instance.getLastLaunchTime()) + HeydoApplication.instance.getServerTimestamp();
        timestamp = String.valueOf(currentTime);
        paramsMap = new HashMap<>();
        paramsMap.put(ParamKeys.GUID, DeviceUtils.getGuid());
        paramsMap.put(ParamKeys.ROOM_ID, audioOrder.audioroom.id);
        requestUrl = SignUtils.sign(ApiUrls.AUDIO_ROOM_HANG_UP, paramsMap, timestamp);
        newRequest().url(requestUrl).requestCode(MSG_HANG_UP).build().execute();
    }
    private void requestPeerInfo() {
        HashMap<String, String> paramsMap;
        String timestamp;
        String requestUrl;
        long currentTime = (System.currentTimeMillis() / 1000L - HeydoApplication.instance.getLastLaunchTime()) + HeydoApplication.instance.getServerTimestamp();
        timestamp = String.valueOf(currentTime);
        paramsMap = new HashMap<>();
        paramsMap.put(ParamKeys.GUID, DeviceUtils.getGuid());
        paramsMap.put("uid", peerId);
        requestUrl = SignUtils.sign(ApiUrls.USER_INFO, paramsMap, timestamp);
        newRequest().url(requestUrl).requestCode(MSG_PEER_INFO).build().execute();
    }
    /**
     * Host and guest roles depend on direction: for an incoming call this user is the host and the
     * peer the guest, and for an outgoing call the roles are swapped.
     */
    private void requestCallAction() {
        HashMap<String, String> paramsMap;
        String timestamp;
        String requestUrl;
        long currentTime = (System.currentTimeMillis() / 1000L - HeydoApplication.instance.getLastLaunchTime()) + HeydoApplication.instance.getServerTimestamp();
        timestamp = String.valueOf(currentTime);
        paramsMap = new HashMap<>();
        paramsMap.put(ParamKeys.GUID, DeviceUtils.getGuid());
        paramsMap.put(ParamKeys.HOST_ID_KEY, AudioHelper.isIncoming ? HeydoApplication.instance.getUserInfo().getUser().get_uid() : peerId);
        paramsMap.put(ParamKeys.GUEST_ID_KEY, AudioHelper.isIncoming ? peerId : HeydoApplication.instance.getUserInfo().getUser().get_uid());
        requestUrl = SignUtils.sign(ApiUrls.AUDIO_CALL_CANCEL, paramsMap, timestamp);
        newRequest().url(requestUrl).requestCode(MSG_CALL_CANCEL).build().execute();
    }

    /**
     * Only the peer id is sent; the reply is what triggers the invite accept and the channel join.
     */
    private void requestDial() {
        HashMap<String, String> paramsMap;
        String timestamp;
        String requestUrl;
        long currentTime = (System.currentTimeMillis() / 1000L - HeydoApplication.instance.getLastLaunchTime()) + HeydoApplication.instance.getServerTimestamp();
        timestamp = String.valueOf(currentTime);
        paramsMap = new HashMap<>();
        paramsMap.put(ParamKeys.GUID, DeviceUtils.getGuid());
        paramsMap.put(ParamKeys.GUEST_ID_KEY, peerId);
        requestUrl = SignUtils.sign(ApiUrls.AUDIO_CALL_ANSWER, paramsMap, timestamp);
        newRequest().url(requestUrl).requestCode(MSG_ANSWER).build().execute();
    }
    /**
     * Called by the heartbeat runnable; its reply is checked in the MSG_REPORT branch.
     */
    final void requestHeartbeat() {
        HashMap<String, String> paramsMap;
        String timestamp;
        String requestUrl;
        long currentTime = (System.currentTimeMillis() / 1000L - HeydoApplication.instance.getLastLaunchTime()) + HeydoApplication.instance.getServerTimestamp();
        timestamp = String.valueOf(currentTime);
        paramsMap = new HashMap<>();
        paramsMap.put(ParamKeys.GUID, DeviceUtils.getGuid());
        paramsMap.put(ParamKeys.ROOM_ID, roomId);
        requestUrl = SignUtils.sign(ApiUrls.AUDIO_ROOM_REPORT, paramsMap, timestamp);
        newRequest().url(requestUrl).requestCode(MSG_REPORT).build().execute();
    }
    /**
     * The server position is 1-based, so list index 2 is sent as "3".
     */
    final void requestPicUnlock(int position) {
        HashMap<String, String> paramsMap;
        String timestamp;
        String requestUrl;
        long currentTime = (System.currentTimeMillis() / 1000L - HeydoApplication.instance.getLastLaunchTime()) + HeydoApplication.instance.getServerTimestamp();
        timestamp = String.valueOf(currentTime);
        paramsMap = new HashMap<>();
        paramsMap.put(ParamKeys.GUID, DeviceUtils.getGuid());
        paramsMap.put(ParamKeys.ROOM_ID, roomId);
        paramsMap.put("position", String.valueOf(position + 1 ));
        requestUrl = SignUtils.sign(ApiUrls.AUDIO_PIC_UNLOCK, paramsMap, timestamp);
        newRequest().url(requestUrl).requestCode(MSG_UNLOCK_RESULT).build().execute();

    }
    /**
     * Registers a new picture with its price under the coin key; this is used only from the
     * incoming side in insertPicture.
     */
    private void requestSendPicture(String pictureUrl, int price) {
        HashMap<String, String> paramsMap;
        String timestamp;
        String requestUrl;
        long currentTime = (System.currentTimeMillis() / 1000L - HeydoApplication.instance.getLastLaunchTime()) + HeydoApplication.instance.getServerTimestamp();
        timestamp = String.valueOf(currentTime);
        paramsMap = new HashMap<>();
        paramsMap.put(ParamKeys.GUID, DeviceUtils.getGuid());
        paramsMap.put(ParamKeys.AUDIO_PIC_URL_KEY, pictureUrl);
        paramsMap.put(ParamKeys.COINS_KEY, String.valueOf(price));
        requestUrl = SignUtils.sign(ApiUrls.AUDIO_PIC_ADD, paramsMap, timestamp);
        newRequest().url(requestUrl).requestCode(MSG_PIC_ADD).build().execute();
    }

    /**
     * Replaces the picture at the given list index, which insertPicture always passes as the last
     * slot, where the paid picture is kept.
     */
    private void requestPicPositionUpdate(String pictureUrl, int price, int position) {
        HashMap<String, String> paramsMap;
        String timestamp;
        String requestUrl;
        long currentTime = (System.currentTimeMillis() / 1000L - HeydoApplication.instance.getLastLaunchTime()) + HeydoApplication.instance.getServerTimestamp();
        timestamp = String.valueOf(currentTime);
        paramsMap = new HashMap<>();
        paramsMap.put(ParamKeys.GUID, DeviceUtils.getGuid());
        paramsMap.put(ParamKeys.AUDIO_PIC_URL_KEY, pictureUrl);
        paramsMap.put(ParamKeys.COINS_KEY, String.valueOf(price));
        paramsMap.put("position", String.valueOf(position));
        requestUrl = SignUtils.sign(ApiUrls.AUDIO_PIC_REPLACE, paramsMap, timestamp);
        newRequest().url(requestUrl).requestCode(MSG_PIC_REPLACE).build().execute();
    }
    /**
     * Called by the balance runnable; the reply drives the charge-result branch.
     */
    final void requestSettle() {
        HashMap<String, String> paramsMap;
        String timestamp;
        String requestUrl;
        long currentTime = (System.currentTimeMillis() / 1000L - HeydoApplication.instance.getLastLaunchTime()) + HeydoApplication.instance.getServerTimestamp();
        timestamp = String.valueOf(currentTime);
        paramsMap = new HashMap<>();
        paramsMap.put(ParamKeys.GUID, DeviceUtils.getGuid());
        paramsMap.put(ParamKeys.ROOM_ID, audioOrder.audioroom.id);
        requestUrl = SignUtils.sign(ApiUrls.AUDIO_ROOM_CHARGE, paramsMap, timestamp);
        newRequest().url(requestUrl).requestCode(MSG_CHARGE_RESULT).build().execute();
    }

    /**
     * With a paid picture already in the list, only the photo source is asked and the new picture
     * is flagged free; otherwise the user first picks between a free and a paid picture.
     */
    @Override
    public void onPicsEmpty() {
        if (this.hasPaidPic()) {
            this.pictureIsFree = true;
            this.showPhotoOptions();
        } else {
            this.showPicOptions();
        }
    }

    /**
     * True as soon as any picture has a non-zero price; with the list order this means the last
     * element is paid.
     */
    private boolean hasPaidPic() {
        for (AudioPrivatePicHelper.PicItem pic : this.picList) {
            if (pic.pic.price != 0) {
                return true;
            }
        }
        return false;
    }

    private int countFreePics() {
        int count = 0;
        for (AudioPrivatePicHelper.PicItem pic : this.picList) {
            if (pic.pic.price == 0) {
                ++count;
            }
        }

        return count;
    }

    /**
     * Returns the first index whose picture_url matches, or -1 when none does.
     */
    private int indexOfPicture(String pictureUrl) {
        for (int index = 0; index < picList.size(); ++index) {
            if (pictureUrl.equals(picList.get(index).pic.picture_url)) {
                return index;
            }
        }

        return -1;
    }

    /**
     * When the sheet is already attached it is removed and added again, so it goes back on top
     * with the current params.
     */
    private void showPicOptions() {
        if (this.bottomView == null) {
            this.initBottomView();
        }

        this.windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        this.windowParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        if (!this.bottomShown) {
            this.windowManager.addView(this.bottomView, this.windowParams);
            this.bottomShown = true;
        } else {
            this.hideBottomView();
            this.windowManager.addView(this.bottomView, this.windowParams);
            this.bottomShown = true;
        }

        this.firstOptionText.setText(R.string.str_release_free_picture);
        this.secondOptionText.setText(R.string.str_release_paid_picture);
        this.firstOptionText.setOnClickListener(this.priceChoiceListener);
        this.secondOptionText.setOnClickListener(this.priceChoiceListener);
        // With four free pictures already present the free option is greyed out and made
        // unclickable, leaving only the paid choice.
        if (this.countFreePics() == 4) {
            this.firstOptionText.setTextColor(0xFF999999);
            this.firstOptionText.setClickable(false);
        } else {
            this.firstOptionText.setTextColor(0xFF333333);
            this.firstOptionText.setClickable(true);
        }

        this.bottomView.findViewById(R.id.btn_cancel).setOnClickListener(this.priceChoiceListener);
    }

    /**
     * Reuses the same bottom sheet but rebinds both buttons and cancel to the source listener, and
     * always re-enables the first button that the price step may have disabled.
     */
    final void showPhotoOptions() {
        if (this.bottomView == null) {
            this.initBottomView();
        }

        this.windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        this.windowParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        if (!this.bottomShown) {
            this.windowManager.addView(this.bottomView, this.windowParams);
            this.bottomShown = true;
        } else {
            this.hideBottomView();
            this.windowManager.addView(this.bottomView, this.windowParams);
            this.bottomShown = true;
        }

        this.firstOptionText.setText(R.string.take_pictures);
        this.secondOptionText.setText(R.string.choose_from_album);
        this.firstOptionText.setOnClickListener(this.sourceChoiceListener);
        this.secondOptionText.setOnClickListener(this.sourceChoiceListener);
        this.firstOptionText.setTextColor(0xFF333333);
        this.firstOptionText.setClickable(true);
        this.bottomView.findViewById(R.id.btn_cancel).setOnClickListener(this.sourceChoiceListener);
    }

    /**
     * Both listeners are created once here and swapped onto the shared buttons by showPicOptions
     * and showPhotoOptions.
     */
    private void initBottomView() {
        this.bottomView = View.inflate(this.getApplicationContext(), R.layout.audio_bottom_chosing_view, null);
        this.firstOptionText = (TextView)this.bottomView.findViewById(R.id.btn_one);
        this.secondOptionText = (TextView)this.bottomView.findViewById(R.id.btn_two);
        this.priceChoiceListener = new PriceChoiceListener(this);
        this.sourceChoiceListener = new SourceChoiceListener(this);
    }

    /**
     * Detaches the sheet only when attached, so it is safe to call from either option listener or
     * from the re-show path.
     */
    final void hideBottomView() {
        if (this.bottomShown) {
            this.windowManager.removeView(this.bottomView);
            this.bottomShown = false;
        }

    }

    /**
     * The caller sees only unlocked pictures while the receiving side sees all of them; with none
     * to show nothing happens, otherwise the room shrinks to the bubble and the URL list and
     * position are broadcast for another screen to display.
     */
    @Override
    public void onPicSelected(int position) {
        List<String> pictureList = new ArrayList<>();
        if (!AudioHelper.isIncoming) {
            for (AudioPrivatePicHelper.PicItem pic : picList) {
                if (pic.status == AudioPrivatePicHelper.AudioPrivatePicStatus.STATUS_UNLOCK) {
                    pictureList.add(pic.pic.picture_url);
                }
            }
        } else {
            for (AudioPrivatePicHelper.PicItem pic : picList) {
                pictureList.add(pic.pic.picture_url);
            }
        }

        if (pictureList.size() == 0) {
            return;
        }
        hideRoomWindow();
        showFloatWindow();
        Intent intent = new Intent(AgoraActions.ACTION_VIEW_PICTURES);
        intent.putStringArrayListExtra(PICTURE_URL_KEY, (ArrayList<String>) pictureList);
        intent.putExtra("pic_position", position);
        this.sendBroadcast(intent);
    }

    /**
     * Shrinks the room to the bubble before broadcasting, so the call stays reachable while the
     * charge screen is open.
     */
    public void openCharge() {
        hideRoomWindow();
        showFloatWindow();
        this.sendBroadcast(new Intent(AgoraActions.ACTION_CHARGE));
    }

    /**
     * On the receiving side a tap just opens the picture; on the calling side it records an
     * analytics event and asks for paid unlock confirmation.
     */
    @Override
    public void onPicUnlockRequest(int index) {
        if (AudioHelper.isIncoming) {
            onPicSelected(index);
        } else {
            MobclickAgent.onEvent(this, "ClickOnAudioMoneyPic");
            this.showUnlockDialog();
        }
    }

    @Override
    public void onPicUrlChosen(String s) {
    }


    /**
     * The type is written as a number and the URL under PICTURE_URL_KEY; failures are only logged
     * and nothing is retried.
     */
    private void sendUnlockMessage(String pictureUrl) {
        try {
            JSONObject unlockObj = new org.json.JSONObject();
            unlockObj.put(MESSAGE_TYPE_KEY, MESSAGE_TYPE_UNLOCK_PICTURE);
            unlockObj.put(PICTURE_URL_KEY, pictureUrl);
            audioHelper.sendMessage(unlockObj.toString(0));
            Logger.e("devtag", "unlock message is " + unlockObj.toString(0));
        } catch (org.json.JSONException e) {
            Logger.e(TAG, "send unlock message error " + e.toString());
        }
    }

    /**
     * Used for pictures chosen on this device: stored locally first, then announced to the peer,
     * who inserts it without echoing it back.
     */
    private void addPicture(AudioPrivatePicHelper.PicItem picItem) {
        this.insertPicture(picItem);
        this.sendAddPictureMessage(picItem);
    }

    /**
     * Keeps free pictures ahead of the single paid slot. With [A free, P paid], a new free B gives
     * [A, B, P], and a new paid Q then gives [A, B, Q] with a replace request for position 2. A
     * first paid picture is appended. Either way the helper is notified so the strip redraws.
     */
    private void insertPicture(AudioPrivatePicHelper.PicItem picItem) {
        Logger.e("devtag", "picInfo is " + picItem.pic.picture_url + "      " + picItem.pic.price);
        if (picItem.pic.price == 0) {
            // free pictures go in front of the paid one, which is kept last
            if (this.hasPaidPic()) {
                this.picList.add(picList.size() - 1, picItem);
            } else {
                this.picList.add(picItem);
            }
            if (AudioHelper.isIncoming) {
                this.requestSendPicture(picItem.pic.picture_url, picItem.pic.price);
            }
        } else {
            if (this.hasPaidPic()) {
                picList.set(picList.size() - 1, picItem);
                this.requestPicPositionUpdate(picItem.pic.picture_url, picItem.pic.price, picList.size() - 1);
            } else {
                this.picList.add(picItem);
                if (AudioHelper.isIncoming) {
                    this.requestSendPicture(picItem.pic.picture_url, picItem.pic.price);
                }
            }
        }
        this.picHelper.notifyPicsChanged();
        this.picHelper.onPicsAdded();
    }

    /**
     * The type goes in as a string here, which the receiver's getInt still parses as a number; the
     * picture itself is serialised to JSON and nested under "data".
     */
    private void sendAddPictureMessage(AudioPrivatePicHelper.PicItem picItem) {
        try {
            JSONObject addMsg = new JSONObject();
            addMsg.put(MESSAGE_TYPE_KEY, String.valueOf(MESSAGE_TYPE_ADD_PICTURE));
            JSONObject msgData = new JSONObject(ResponseParser.toJson(picItem.pic));
            addMsg.put("data", msgData);
            audioHelper.sendMessage(addMsg.toString(0));
            Logger.e("devtag", "add picture msg is " + addMsg.toString(0));
        } catch (JSONException e1) {
            Logger.e("devtag", "send add picture msg error" + e1.toString());
        }
    }

    /**
     * Ignores null or empty packets and decodes the bytes with the platform default charset; parse
     * failures and unknown types are only logged or skipped.
     */
    private void onReceiveMessage(String peerId, byte[] packet) {
        Logger.e("devtag", "msg received is " + packet);
        if (packet == null || packet.length == 0) {
            return;
        }
        String message = new String(packet);
        Logger.e("devtag", "msg is " + message);
        try {
            JSONObject chatMessage = new JSONObject(message);
            Logger.e("devtag", "messageType is " + chatMessage.getInt(MESSAGE_TYPE_KEY));
            switch (chatMessage.getInt(MESSAGE_TYPE_KEY)) {
                case MESSAGE_TYPE_ADD_PICTURE :
                    // getString on the nested "data" object returns its JSON text, which
                    // parsePicEntity turns back into a picture entity.
                    AudioOrderEntity.PicSimpleEntity picInfo = ResponseParser.parsePicEntity(chatMessage.getString("data"));
                    AudioPrivatePicHelper.PicItem picItem = new AudioPrivatePicHelper.PicItem();
                    picItem.pic = picInfo;
                    picItem.status = AudioPrivatePicHelper.AudioPrivatePicStatus.STAUTS_LOCKED;
                    // insertPicture is used instead of addPicture, so a received picture is not
                    // sent back to the peer.
                    this.insertPicture(picItem);
                    break;
                case MESSAGE_TYPE_UNLOCK_PICTURE :
                    // The peer unlocked the paid picture, which is the last element; an empty list
                    // gives -1 and only the toast is shown.
                    int index = this.picList.size() - 1;
                    if (index != -1) {
                        picList.get(index).status = AudioPrivatePicHelper.AudioPrivatePicStatus.STATUS_UNLOCK;
                        this.picHelper.notifyPicsChanged();
                    }

                    ToastUtils.show(this, "对方已解锁付费图片");
                    break;
            }
        } catch (JSONException e) {
            Logger.e(TAG, "onReceiviMessage Error " + e.toString());
        }
    }


    /**
     * Entry point for the bound client: it forwards call-signal events into the service's state
     * changes and reports whether a call is in progress.
     */
    public class AudioBinder extends Binder {

        public void initFloatViewFromBinder() {
            AudioService.this.initFloatView();
        }
        /**
         * One signal covers both sides: a CALLING side enters the room and starts ringing, while a
         * RINGING side switches straight to the in-room layout and becomes TALKING.
         */
        public void onCallingOrRinging(String roomId) {
            if (AudioHelper.status == AudioHelper.AudioStatus.CALLING) {
                AudioService.this.joinRoom(roomId);
            } else if (AudioHelper.status == AudioHelper.AudioStatus.RINGING) {
                AudioService.this.onRoomReady();
                AudioHelper.status = AudioHelper.AudioStatus.TALKING;
            }

        }
        public void onInviteReceived(String roomId, String peerId) {
            Logger.e("devtag", "onInviteReceived");
            AudioService.this.onInvite(roomId, peerId);
        }
        public void onTalking() {
            AudioService.this.onRoomTalking();
        }
        public void onAnswerFailed() {
            ToastUtils.show(AudioService.this, "对方接听失败");
            AudioService.this.resetRoom();
        }
        public void onChannelLeave(String peerId) {
            AudioService.this.onChannelUserLeave(peerId);
        }
        public void onInviteDelivered() {
            ToastUtils.show(AudioService.this, "对方收到invite");
        }
        /**
         * Resets the room first; if this side had already answered, a server hang-up is sent as
         * well, and its reply shows the end panel.
         */
        public void onCallCancelled() {
            ToastUtils.show(AudioService.this, "对方已取消呼叫");
            AudioService.this.resetRoom();
            if (AudioService.this.callAnswered) {
                AudioService.this.hangUpRoom();
            }
        }
        public void onPeerJoined() {
        }
        public void onInviteAccepted() {
        }
        public void onInviteFailed() {
        }
        public void onReconnected() {
        }
        public void onCallRefused() {
            ToastUtils.show(AudioService.this, "对方已拒绝");
            AudioService.this.onCallRejected();
        }
        public void onPicAdded(AudioPrivatePicHelper.PicItem picItem) {
            AudioService.this.addPicture(picItem);
        }
        public void onMessageBytes(String peerId, byte[] packet) {
            AudioService.this.onReceiveMessage(peerId, packet);
        }
        /**
         * Any status other than FREE, including ringing or calling, counts as being in a call.
         */
        public boolean isInCall() {
            return AudioHelper.status != AudioHelper.AudioStatus.FREE;
        }
    }

}
