package com.jt.iwala.main;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.f1llib.utils.VersionUtil;
import com.f1llib.utils.Logger;
import com.f1llib.utils.NetworkUtils;
import com.f1llib.requestdata.FProtocol;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.igexin.sdk.PushManager;
import com.jt.iwala.AppState;
import com.jt.iwala.HeydoApplication;
import com.jt.iwala.R;
import com.jt.iwala.core.api.Constants;
import com.jt.iwala.core.manager.RoomStateManager;
import com.jt.iwala.core.base.ui.BaseActivity2;
import com.jt.iwala.core.update.UpdateManager;
import com.jt.iwala.core.utils.ErrorUtils;
import com.jt.iwala.core.utils.IntentUtils;
import com.jt.iwala.core.utils.ToastUtils;
import com.jt.iwala.core.utils.DeviceUtils;
import com.jt.iwala.data.parser.ResponseParser;
import com.jt.iwala.data.model_new.AppInitialEntity;
import com.jt.iwala.data.model_new.LiveEntity;
import com.jt.iwala.data.model_new.LiveRoomInfo;
import com.jt.iwala.data.model_new.PushEntity;
import com.jt.iwala.data.model_new.SigRefresh;
import com.jt.iwala.data.model_new.UserEntity;
import com.jt.iwala.find.FindFragment;
import com.jt.iwala.find.audio.AudioService;
import com.jt.iwala.find.audio.entity.AudioLastInfoEntity;
import com.jt.iwala.find.audio.presents.AudioHelper;
import com.jt.iwala.find.audio.presents.AudioPrivatePicHelper;
import com.jt.iwala.find.audio.ui.AudioPictureViewActivity;
import com.jt.iwala.audio.ui.PrivatePicPreviewActivity;
import com.jt.iwala.home.fragment.HomeFragment;
import com.jt.iwala.live.avatar.ImLoginManager;
import com.jt.iwala.live.live.AvActivity;
import com.jt.iwala.live.live.ReleaseActivity;
import com.jt.iwala.live.room.LiveForbidManager;
import com.jt.iwala.live.room.RoomRecorder;
import com.jt.iwala.message.im.ChatActivity;
import com.jt.iwala.message.ui.MessageFragment;
import com.jt.iwala.personal.login.UserPhoneManager;
import com.jt.iwala.personal.me.MyInfoFragment;
import com.jt.iwala.personal.me.TopUpExchangeActivity;
import com.jt.iwala.personal.setting.SettingActivity;
import com.jt.iwala.util.FileUtils;
import com.jt.iwala.util.ImageUtils;
import com.jt.iwala.util.SignUtils;
import com.jt.iwala.util.AppInfoUtil;
import com.jt.iwala.util.sxbutils.SxbLog;
import com.tencent.TIMManager;
import com.tencent.TIMUserStatusListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observer;

public class FcMainActivity extends BaseActivity2 {
    private TextView unreadBadge;
    private long systemCount;
    private long pendingCount;
    private Observer observer;
    public static final String LIVE_TAG = "LiveFragment";
    public static final String HOME_TAG = "HomeFragment";
    public static final String PICTURE_TAG = "PictureFragment";
    public static final String MESSAGE_TAG = "MessageFragmernt";
    public static final String MY_TAG = "MyFragment";
    private int tabIndex = 0;
    private static long lastTimestamp = 0;
    private LiveEntity pendingLiveEntity = null;
    private int roomId;
    private String chatId;
    private ImLoginManager liveController;
    private RoomStateManager roomStateManager;
    private final String TAG = "FcMainActivity";
    private boolean isFirstLaunch = true;
    private final int tabHome = 1;
    private final int tabLive = 2;
    private final int tabPicture = 3;
    private int requestAvCall = 1;

    private AudioService.AudioBinder audioBinder;

    //拍照获取图片的临时相片的URI
    public static Uri tempPhotoUri = Uri.parse("file:///sdcard/temp.jpg");
    private final int requestCamera = 3;
    private final int requestAlbum = 4;
    private final int requestPreview = 5;
    private final int requestPictureView = 6;
    private final int requestTopUp = 7;
    private final int requestPushPeer = 8;
    private final String tempFileSuffix = "/temp.jpg";
    public static final String appDirPath = Environment.getExternalStorageDirectory() + "/iwala/";

    private Uri pictureUri;
    private String uploadSign;
    private boolean pictureIsFree;

    @Override
    protected void initExtras() {

    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (!ImagePipelineFactory.hasBeenInitialized()) { // shut down by an earlier main screen's onDestroy
            Fresco.initialize(getApplicationContext(), null, null, false);
        }
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        AppInitialEntity.VersionInfo versionInfo = null;
        if(intent != null) {
            versionInfo = (AppInitialEntity.VersionInfo) intent.getSerializableExtra("upgrade_info");
        }

        if(versionInfo != null && !TextUtils.isEmpty(versionInfo.getUpgrade_type()) && Integer.valueOf(versionInfo.getUpgrade_type()) != 0 && versionInfo.getVersion_code() > AppInfoUtil.getVersionCode(this)) {
            UpdateManager.showUpgrade(this, false, versionInfo);
        }


        IntentFilter filter = new IntentFilter();
        filter.addAction("com.jt.iwala.ACTION_ROOM_CREATE_COMPLETE");
        roomStateManager = RoomStateManager.getInstance();
        liveController = new ImLoginManager(this);
        Logger.e("jdoe", "width is " + VersionUtil.getScreenWidth(this) + " height is " + VersionUtil.getScreenHeight(this));

        TIMManager.getInstance().setUserStatusListener(new TIMUserStatusListener() {
            @Override
            public void onForceOffline() {
                showOfflineDialog(FcMainActivity.this);
            }

            @Override
            public void onUserSigExpired() {
                SxbLog.d(TAG, "onUserSigExpired->entered!");
                refreshSig(2);

            }
        });

        if (UserPhoneManager.getInstance().hasPhone()) {
            requestUserInfo();
            refreshSig(2);
        }

        registerActionReceiver();
        bindService(new Intent(this, AudioService.class), audioServiceConnection, BIND_AUTO_CREATE);
        if(!AudioHelper.isOnline()) {
            AudioHelper.loginSignal();
        }

        if(getIntent() != null && getIntent().getBundleExtra("push") != null) {
            handlePush(getIntent().getBundleExtra("push").getParcelable("push"));
        }

        unreadBadge = new TextView(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(VersionUtil.dip2px(this, 15), VersionUtil.dip2px(this, 15));
        int itemWidth = VersionUtil.getScreenWidth(this)/5;
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.rightMargin = itemWidth + (itemWidth - VersionUtil.dip2px(this, 25)) / 2 - VersionUtil.dip2px(this, 10);
        params.bottomMargin = VersionUtil.dip2px(this, 28);
        unreadBadge.setBackgroundResource(R.drawable.new_msg_red_background_bubble);
        unreadBadge.setTextColor(Color.WHITE);
        unreadBadge.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        unreadBadge.setGravity(Gravity.CENTER);
        unreadBadge.setVisibility(View.GONE);
        unreadBadge.setVisibility(View.GONE);
        addOverlayView(unreadBadge, params);
    }

    private void requestUserInfo() {


        long cur = System.currentTimeMillis() / 1000;
        long last = HeydoApplication.instance.getLastLaunchTime();
        long dur = cur-last;
        long timestamp = HeydoApplication.instance.getServerTimestamp()+dur;
        String timestampstr = String.valueOf(timestamp);

        HashMap<String,String> params = new HashMap<>();
        params.put(Constants.ParamKeys.DEVICE_ID, DeviceUtils.getGuid());
        params.put(Constants.ParamKeys.UID, HeydoApplication.instance.getUserInfo().getUser().get_uid());

        String signedUrl = SignUtils.sign(Constants.ApiUrls.AUDIO_LAST_INFO,params,timestampstr);

        newRequest().url(signedUrl)
                .requestCode(3).build()
                .execute();
    }

    private void handlePush(PushEntity entity) {
        Logger.e(TAG, "received push, type is " + entity.type);
        switch (entity.type) {
            case 1:
                IntentUtils.openPicture(this, entity.picture_id, null, null);
                break;
            case 3:
                requestUserInfo(requestPushPeer, entity.user_id);
                break;
            case 5:
                IntentUtils.openUserDetail(this, entity.user_id);
                break;
            case 6:
                IntentUtils.startAdvertPage(this, false);
                break;
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.e("jdoe", "onNewIntent");
        if(intent != null && intent.getBundleExtra("push") != null) {
            handlePush(intent.getBundleExtra("push").getParcelable("push"));
        }
    }

    private void registerActionReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.AgoraActions.ROOM_JOIN_COMPLETE);
        filter.addAction(Constants.AgoraActions.ROOM_LEFT_BY_SYSTEM);
        filter.addAction(Constants.AgoraActions.RECEIVED_INVITE);
        filter.addAction(Constants.AgoraActions.INVITE_SUCCESS);
        filter.addAction(Constants.AgoraActions.INVITE_REJECTED);
        filter.addAction(Constants.AgoraActions.INVITE_FAILED);
        filter.addAction(Constants.AgoraActions.INVITE_ENDPOINTED_REFUSED);
        filter.addAction(Constants.AgoraActions.INVITE_ENDPOINTED_FAILED);
        filter.addAction(Constants.AgoraActions.INVITE_ENDPOINTED_ACCEPTED);
        filter.addAction(Constants.AgoraActions.INVITE_ENDPOINTED_CANCELLED);
        filter.addAction(Constants.AgoraActions.INVITE_ENDPOINTED);
        filter.addAction(Constants.AgoraActions.INVITE_CALLING);
        filter.addAction(Constants.AgoraActions.RECEIVED_SIGNAL_BY_PRIVATE_CHAT);
        filter.addAction(Constants.AgoraActions.USER_CALL_IN);
        filter.addAction(Constants.AgoraActions.USER_CALL_IN_RETURNED);

        filter.addAction(Constants.AgoraActions.GOTO_PICTURE_VIEW);
        filter.addAction(Constants.AgoraActions.TAKEN_PHOTO);
        filter.addAction(Constants.AgoraActions.NO_MONEY_TOPUP);
        filter.addAction("com.jt.iwala.LOGIN");
        filter.addAction("com.jt.iwala.LOGOUT");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(actionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(actionReceiver, filter);
        }
    }

    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Constants.AgoraActions.ROOM_JOIN_COMPLETE)) {
                String roomId = intent.getStringExtra("roomId");
                Logger.e("jdoe", "room_id is " + roomId);
            } else if (action.equals(Constants.AgoraActions.RECEIVED_INVITE)) {
                AudioHelper.isIncoming = true;
                String chatId = intent.getStringExtra("channel_id");
                Logger.e("jdoe", "invite received， user_id is " + intent.getStringExtra("userphone"));
            } else if (action.equals(Constants.AgoraActions.ROOM_LEFT_BY_SYSTEM)
                    || action.equals(Constants.AgoraActions.INVITE_SUCCESS)) {

            } else if (action.equals(Constants.AgoraActions.INVITE_REJECTED)) {
                String userId = intent.getStringExtra("userphone");
            } else if (action.equals(Constants.AgoraActions.INVITE_FAILED)
                    || action.equals(Constants.AgoraActions.INVITE_ENDPOINTED_REFUSED)
                    || action.equals(Constants.AgoraActions.INVITE_ENDPOINTED_FAILED)
                    || action.equals(Constants.AgoraActions.INVITE_ENDPOINTED_ACCEPTED)
                    || action.equals(Constants.AgoraActions.INVITE_ENDPOINTED_CANCELLED)
                    || action.equals(Constants.AgoraActions.INVITE_ENDPOINTED)
                    || action.equals(Constants.AgoraActions.INVITE_CALLING)
                    || action.equals(Constants.AgoraActions.RECEIVED_SIGNAL_BY_PRIVATE_CHAT)) {

            } else if (action.equals(Constants.AgoraActions.TAKEN_PHOTO)) {
                pictureIsFree = intent.getBooleanExtra("picture_is_free", true);
                if (intent.getBooleanExtra("is_from_photo", false)) {
                    Logger.e("jdoe", "camera");
                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        Intent intent1 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            tempPhotoUri = FileProvider.getUriForFile(FcMainActivity.this, "com.jt.iwala.fileprovider", new File(getExternalCacheDir(), "temp.jpg"));
                        }
                        intent1.putExtra(MediaStore.EXTRA_OUTPUT, tempPhotoUri);
                        intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivityForResult(intent1, requestCamera);
                    } else {
                        ToastUtils.show(FcMainActivity.this, "请确认已经插入SD卡");
                    }
                } else {
                    Logger.e("jdoe", "album1");
                    Intent intent1 = new Intent(Intent.ACTION_PICK);
                    intent1.setType("image/*");
                    intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivityForResult(intent1, requestAlbum);
                }
            } else if (action.equals(Constants.AgoraActions.NO_MONEY_TOPUP)) {
                Intent intent1 = new Intent(FcMainActivity.this, TopUpExchangeActivity.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("from_exchange", false);
                intent1.putExtras(bundle);
                intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent1, requestTopUp);
            } else if (action.equals(Constants.AgoraActions.GOTO_PICTURE_VIEW)) {
                ArrayList<String> recvPicUrlSet = intent.getStringArrayListExtra("picture_url");
                Intent intent1 = new Intent(FcMainActivity.this, AudioPictureViewActivity.class);
                intent1.putStringArrayListExtra("picture_url", recvPicUrlSet);
                intent1.putExtra("pic_position", intent.getIntExtra("pic_position", 0));
                intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent1, requestPictureView);
            } else if (action.equals(Constants.AgoraActions.USER_CALL_IN)) {
                String id = intent.getStringExtra("userphone");
                String callerId = String.valueOf(id);
                byte[] userInfo = intent.getByteArrayExtra("message_byte");
            } else if (action.equals(Constants.AgoraActions.USER_CALL_IN_RETURNED)) {

            } else if (action.equals("com.jt.iwala.LOGOUT")) {
                FcMainActivity.this.resetToHome();
            } else if (action.equals("com.jt.iwala.LOGIN")) {
                Logger.e("jdoe", "login");
                requestUserInfo();
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        liveController.release();
        roomStateManager.reset();
        AppState.initialized = false;
        unregisterReceiver(actionReceiver);
        unbindService(audioServiceConnection);
        AudioHelper.logoutSignal();
        Fresco.shutDown();
    }


    @Override
    protected int getLayoutId() {
        return 0;
    }

    @Override
    protected String getTitleText() {
        return null;
    }


    @Override
    protected void registerTabs() {
        addTab(R.drawable.iwala_home_frag_selector, R.string.str_home, HomeFragment.class, null, HOME_TAG);
        addTab(R.drawable.iwala_recomand_frag_selector, R.string.str_recomand, FindFragment.class, null, PICTURE_TAG);
        addTab(R.drawable.tianjia, R.string.fc_live, LiveTabFragment.class, null, LIVE_TAG);
        addTab(R.drawable.heydo_message_frag_selector, R.string.message, MessageFragment.class, null, MESSAGE_TAG);
        addTab(R.drawable.heydo_me_frag_selector, R.string.fc_my, MyInfoFragment.class, null, MY_TAG);



        setMessageTabTag(MESSAGE_TAG);
    }



    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
    }

    @Override
    protected void initViews(View view) {

    }

    @Override
    protected void initData() {

    }

    @Override
    protected void onTabSelected(String tag) {
        if (LIVE_TAG.equals(tag)) {
            setChecked(getCheckedIndex());
            if (!UserPhoneManager.getInstance().hasPhone()) {
                setChecked(getCheckedIndex());
                UserPhoneManager.getInstance().openLogin(this);
            } else if (LiveForbidManager.isForbidden(this, HeydoApplication.instance.getUserInfo().getUser().get_uid())) {
            } else if (!NetworkUtils.isNetworkAvailable(this)) {
                ToastUtils.show(this, R.string.notify_no_network);
            }  else {
                if (HeydoApplication.instance.getUserInfo().getUser().getLevel_desc() != null) {
                    int level = Integer.valueOf(HeydoApplication.instance.getUserInfo().getUser().getLevel_desc());
                }
                if (LiveForbidManager.canGoLive(this, 0, HeydoApplication.instance.getUserInfo().getUser().get_uid())) {
                    View view = getWindow().getDecorView().findViewById(android.R.id.content);
                    view.setDrawingCacheEnabled(true);
                    Bitmap bitmap = view.getDrawingCache(true);
                    Logger.e("jdoe", "bitmap's size is " + bitmap.getByteCount());
                    Bitmap bitmapScaled = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 10, bitmap.getHeight() / 10, false);
                    Logger.e("jdoe", "bitmap's size is " + bitmapScaled.getByteCount());
                    if (RoomStateManager.getInstance().isImLoggedIn()) {
                        setChecked(getCheckedIndex());
                        view.setDrawingCacheEnabled(false);
                        startActivity(new Intent(this, ReleaseActivity.class).putExtra("bitmap", bitmapScaled));
                    } else {
                        if (HeydoApplication.instance.getUserInfo().getUser().get_uid() == null
                                || HeydoApplication.instance.getUserInfo().getUser().get_uid().equals("-1")) {
                            requestUserInfo(1);
                        }
                        refreshSig(2);
                    }
                }
            }
        } else if (MY_TAG.equals(tag)) {
            if (!UserPhoneManager.getInstance().hasPhone()) {
                setChecked(getCheckedIndex());
                UserPhoneManager.getInstance().openLogin(this);
            } else if (LiveForbidManager.isForbidden(this, HeydoApplication.instance.getUserInfo().getUser().get_uid())) {
                setChecked(getCheckedIndex());
            } else {
                super.onTabSelected(tag);
            }
        } else if (MESSAGE_TAG.equals(tag)) {
            if (!UserPhoneManager.getInstance().hasPhone()) {
                setChecked(getCheckedIndex());
                UserPhoneManager.getInstance().openLogin(this);
            } else {
                super.onTabSelected(tag);
            }
        } else if (PICTURE_TAG.equals(tag)) {
            if(!UserPhoneManager.getInstance().hasPhone()) {
                setChecked(getCheckedIndex());
                UserPhoneManager.getInstance().openLogin(this);
            } else {
                super.onTabSelected(tag);
            }
        } else {
            super.onTabSelected(tag);
        }
    }

    public void resetToHome() {
        onTabSelected(HOME_TAG);
        setChecked(0);
    }

    public void enterRoom(LiveEntity entity) {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            ErrorUtils.showNetworkError(this);
            return;
        }
        if (!UserPhoneManager.getInstance().hasPhone()) {
            UserPhoneManager.getInstance().openLogin(this);
            return;
        }
        if (LiveForbidManager.isForbidden(this, HeydoApplication.instance.getUserInfo().getUser().get_uid())) {
            return;
        }

        if (RoomStateManager.getInstance().getImUser() == null) {
            if (HeydoApplication.instance.getUserInfo().getUser().get_uid().equals("-1")) {
                requestUserInfo(1);
            }
            refreshSig(2);
        } else {
            pendingLiveEntity = entity;
            if (entity != null && entity.getUser().get_uid().equals(HeydoApplication.instance.getUserInfo().getUser().get_uid())) {
                Toast.makeText(this, "你不能进入自己的房间", Toast.LENGTH_SHORT).show();
            } else {
                HeydoApplication.instance.getUserInfo().setIdStatus(0);
                LiveRoomInfo.setHostUid(entity.getUser().get_uid());
                LiveRoomInfo.setHostNickname(entity.getUser().getNickname());
                LiveRoomInfo.setRoomId(Integer.valueOf(entity.getRoom().getId()));
                LiveRoomInfo.setChatId(entity.getRoom().getChatId());
                LiveRoomInfo.setHostAvatar(entity.getUser().getLogo_big());

                roomId = Integer.parseInt(entity.getRoom().getId());
                chatId = entity.getRoom().getChatId();
                startActivityForResult(new Intent(this, AvActivity.class), requestAvCall);
            }
        }
    }

    private void onLiveEntityHook(LiveEntity liveEntity) {
    }

    private void showOfflineDialog(final Context context) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.offline_information_title)
                .setMessage(R.string.offline_information_content)
                .setPositiveButton(R.string.offline_information_positive_btn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SettingActivity.logout();
                    }
                }).setNegativeButton(R.string.offline_information_negative_btn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Logger.e("jdoe", "negative executed");
                        liveController.login(HeydoApplication.instance.getUserInfo().getUser().get_uid(), HeydoApplication.instance.getUserInfo().getSig());
                        AudioHelper.loginSignal();

                    }
                })
                .create();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context)) {
            dialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
        dialog.setCancelable(false);
        dialog.show();
        sendBroadcast(new Intent("com.jt.iwala.ACTION_OFF_LINE"));

    }

    // request codes: 1 user info, 2 sig refresh, 3 audio last info
    @Override
    public void onRequestSuccess(int requestCode, String result) {
        super.onRequestSuccess(requestCode, result);
        switch (requestCode) {
            case 2:
                SigRefresh sigRefresh = ResponseParser.parseSigRefresh(result);

                HeydoApplication.instance.getUserInfo().setSig(sigRefresh.getSig());
                liveController.login(UserPhoneManager.getInstance().getPhone(this), HeydoApplication.instance.getUserInfo().getSig());
                break;
            case 1:
                UserEntity entity = ResponseParser.parseUserEntity(result);
                if (entity.isSucc()) {
                    HeydoApplication.instance.getUserInfo().setUser(entity);
                    PushManager.getInstance().bindAlias(this, entity.get_uid());
                    RoomRecorder.getInstance().exitRoomIfSaved(this);
                } else {
                    if(2001 == entity.getErrCode()) {
                        showErrorDialog(entity.getError());
                    }
                }

                break;
            case requestPushPeer:
                startActivity(new Intent(this, ChatActivity.class).putExtra("peer_info", (java.io.Serializable) ResponseParser.parseUserEntity(result)));
                break;
            case 3:
                AudioLastInfoEntity lastInfo = ResponseParser.parseAudioLastInfo(result);
                AudioHelper.speakerEnabled = lastInfo.is_open;
                if(lastInfo.is_open) {
                    Logger.e("jdoe", "is open ?" + lastInfo.is_open);
                    sendBroadcast(new Intent(Constants.AgoraActions.enterAudioMode));
                }
                break;
        }
    }

    @Override
    public void onRequestFailed(int requestCode, FProtocol.NetDataProtocol.ResponseStatus status, String message) {
        super.onRequestFailed(requestCode, status, message);
        switch (requestCode) {
            case 2:
            case 1:
                ToastUtils.show(this, "进入房间失败， 请检查网络");
                break;
        }
    }

    private void showErrorDialog(String errMsg) {
        new AlertDialog.Builder(this).setMessage(errMsg).setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                FcMainActivity.this.finish();
            }
        }).setPositiveButton(R.string.str_ok, null).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode) {
            case requestCamera:
                if (resultCode != RESULT_CANCELED && AudioHelper.status == AudioHelper.AudioStatus.TALKING) {
                    //拍照完成
                    pictureUri = tempPhotoUri;
                    if (pictureUri == null){
                        Bundle extras = data.getExtras();
                        if (extras == null) {
                            break;
                        }
                        Bitmap photo = (Bitmap) extras.get("data");
                        pictureUri = Uri.parse(ImageUtils.saveBitmap(photo));
                    }

                    //跳转到图片预览界面
                    Intent intent = new Intent(this, PrivatePicPreviewActivity.class);
                    intent.putExtra("picture_url", pictureUri);
                    intent.putExtra("picture_is_free", pictureIsFree);
                    intent.putExtra("picture_price", 0);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivityForResult(intent, requestPreview);

                    new AsyncTask<String, String, Void>() {
                        @Override
                        protected Void doInBackground(String... params) {
                            ImageUtils.compressImage(params[0], params[1]);
                            return null;
                        }
                    }.execute(FileUtils.getPath(this, pictureUri), getFilesDir() + tempFileSuffix);
                }

                break;
            case requestAlbum:
                if (data != null && AudioHelper.status == AudioHelper.AudioStatus.TALKING) {
                    //选图成功
                    pictureUri = data.getData();

                    //跳转到图片预览界面
                    Intent intent = new Intent(this, PrivatePicPreviewActivity.class);
                    intent.putExtra("picture_url", pictureUri);
                    intent.putExtra("picture_is_free", pictureIsFree);
                    intent.putExtra("picture_price", 0);
                    startActivityForResult(intent, requestPreview);

                    new AsyncTask<String, String, Void>() {
                        @Override
                        protected Void doInBackground(String... params) {

                            ImageUtils.compressImage(params[0], params[1]);

                            return null;
                        }
                    }.execute(FileUtils.getPath(this, pictureUri), getFilesDir() + tempFileSuffix);

                }
                break;
            case requestPreview:

                if (data != null) {
                    final int price = data.getIntExtra("picture_price", 10);
                    showLoading();

                    ImageUtils.upload(this, getFilesDir() + tempFileSuffix, uploadSign, new ImageUtils.ImageCallback() {
                        @Override
                        public void run() {
                            FcMainActivity.this.dismissLoading();
                            AudioPrivatePicHelper.PicItem picItem = new AudioPrivatePicHelper.PicItem();
                            picItem.entity.picture_url = result.url;
                            picItem.entity.price = price;
                            picItem.status = AudioPrivatePicHelper.AudioPrivatePicStatus.STAUTS_LOCKED;
                            FcMainActivity.this.audioBinder.addPicture(picItem);

                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            FcMainActivity.this.dismissLoading();
                        }
                    }, true);

                }

                break;
        }
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger.e("jdoe", "connected");
            audioBinder = (AudioService.AudioBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    private AlertDialog dialog;

    public void setSystemCount(long count) {
        systemCount = count;
        updateUnreadBadge();
    }

    public void setPendingCount(long count) {
        pendingCount = count;
        updateUnreadBadge();
    }

    private void updateUnreadBadge() {
        long total = pendingCount + systemCount;
        if(total != 0) {
            unreadBadge.setVisibility(View.VISIBLE);
            unreadBadge.setText(total > 99 ? "N" : String.valueOf(total));
        } else {
            unreadBadge.setVisibility(View.GONE);
        }
    }
}
