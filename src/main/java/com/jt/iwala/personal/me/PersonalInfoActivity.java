/*
 * Shows the signed-in user's profile and lets the user edit it: rows open other pages through
 * IntentUtils, one bottom dialog offers album, camera or cancel for the portrait, and a second
 * toggles gender. initViews builds both dialogs, then initData loads the cached UserInfo, fills
 * the views and registers for UserInfoEvent, which replaces the shown profile when one arrives. A
 * picked gender waits in genderChanged until the finish button sends an update request, and its
 * reply flips the stored flag. Logout clears local login state, unbinds the push alias, calls the
 * logout API and broadcasts an intent before the page closes.
 */
package com.jt.iwala.personal.me;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.f1llib.requestdata.FProtocol;
import com.f1llib.requestdata.HttpRequestBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.igexin.sdk.PushManager;
import com.jt.iwala.HeydoApplication;
import com.jt.iwala.R;
import com.jt.iwala.core.base.ui.BaseActivity;
import com.jt.iwala.core.api.Constants;
import com.jt.iwala.core.utils.DeviceUtils;
import com.jt.iwala.core.utils.IntentUtils;
import com.jt.iwala.data.event.user.UserInfoEvent;
import com.jt.iwala.data.model_new.UserInfo;
import com.jt.iwala.data.parser.ResponseParser;
import com.jt.iwala.util.SignUtils;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

import java.util.HashMap;
import java.util.Map;

public class PersonalInfoActivity extends BaseActivity implements View.OnClickListener{

    private SimpleDraweeView portrait;
    private TextView nickname;
    private TextView sex;
    private TextView area;
    private TextView desc;
    private Dialog headEditDialog;
    private Dialog genderDialog;
    /**
     * Current profile: set from the cache in initData, replaced by onUserInfoEvent, and changed in
     * place when a gender update succeeds.
     */
    private UserInfo userInfo;
    /**
     * True while the gender tapped in the dialog differs from the stored one; only then does
     * updateUserInfo send a request.
     */
    private boolean genderChanged;
    /**
     * Icons inside the gender dialog, assigned by initGenderDialog; refreshUserInfoViews writes to
     * them, so the dialog must be built before the first refresh.
     */
    private ImageView maleIcon;
    private ImageView femaleIcon;

    /**
     * Request code that routes the profile update reply to the gender branch of onRequestSuccess.
     */
    private static final int REQUEST_GENDER = 1;

    @Override
    protected int getLayoutId() {
        return R.layout.personal_info_activity;
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.title_personal_info);
    }

    @Override
    protected void initViews(View contentView) {
        portrait = (SimpleDraweeView)findViewById(R.id.person_portrait);
        nickname = (TextView)findViewById(R.id.person_nickname);
        sex = (TextView)findViewById(R.id.person_sex);
        area = (TextView)findViewById(R.id.person_area);
        desc = (TextView)findViewById(R.id.person_desc);

        findViewById(R.id.person_info_portrait_rl).setOnClickListener(this);
        findViewById(R.id.person_info_nickname_rl).setOnClickListener(this);
        findViewById(R.id.person_info_sex_rl).setOnClickListener(this);
        findViewById(R.id.person_info_area_rl).setOnClickListener(this);
        findViewById(R.id.person_info_desc_rl).setOnClickListener(this);
        findViewById(R.id.person_logout_rl).setOnClickListener(this);

        // initHeadDialog has to run first, because initGenderDialog copies its window attributes
        // from headEditDialog.
        initHeadDialog();
        initGenderDialog();
    }

    @Override
    protected void initData() {
        // Runs after initViews, so the gender icons already exist when the views are filled.
        userInfo = HeydoApplication.instance.getUserInfo();
        refreshUserInfoViews();
        // Pairs with the unregister call in onDestroy.
        EventBus.getDefault().register(this);
    }

    private void refreshUserInfoViews(){

        // A missing logo leaves the image the view already shows instead of clearing it.
        String logo = userInfo.getUser().getLogo_big();
        if (!TextUtils.isEmpty(logo)) {
            portrait.setImageURI(Uri.parse(logo));
        }
        nickname.setText(userInfo.getUser().getNickname());
        sex.setText(userInfo.getUser().getGender());
        desc.setText(userInfo.getUser().getDesc());
        // An empty area falls back to the app name string.
        area.setText(TextUtils.isEmpty(userInfo.getUser().getArea()) ? getString(R.string.app_name) :
                userInfo.getUser().getArea());

        // Marks the stored gender as chosen in the gender dialog: isMan picks the selected male
        // icon and unselected female icon, otherwise the reverse pair.
        maleIcon.setImageResource(userInfo.getUser().isMan() ?
                R.drawable._24_nan_xuan : R.drawable._24_nan_weixuan);
        femaleIcon.setImageResource(userInfo.getUser().isMan() ?
                R.drawable._24_nv_weixuan : R.drawable._24_nv_xuan);
    }

    @Override
    public void onClick(View v) {

        // Handles clicks from the page rows and from the buttons of both dialogs, all of which
        // register this activity as their listener.
        switch (v.getId()){

            case R.id.person_info_portrait_rl:
            case R.id.person_portrait:
                headEditDialog.show();
                break;
            case R.id.person_info_nickname_rl:
                // The number passed to openPage selects the target page inside IntentUtils.
                IntentUtils.openPage(this, 16);
                break;
            case R.id.person_info_sex_rl:
                genderDialog.show();
                break;
            case R.id.person_info_area_rl:
                IntentUtils.openPage(this, 18);
                break;
            case R.id.person_info_desc_rl:
                IntentUtils.openPage(this, 19);
                break;
            // logout is static and does not close this page, so finish is called here.
            case R.id.person_logout_rl:
                logout();
                finish();
                break;
            case R.id.dialog_btn_cancel:
                headEditDialog.dismiss();
                break;
            case R.id.dialog_btn_choose_from_album:
                IntentUtils.openPage(this, 22);
                headEditDialog.dismiss();
                break;
            case R.id.dialog_btn_take_pictures:
                IntentUtils.openPage(this, 21);
                headEditDialog.dismiss();
                break;
            case R.id.gender_dialog_female_container:
                // Picking female is a change only if the stored gender is male: a male user
                // tapping female sets genderChanged true, and tapping male afterwards sets it back
                // to false. Only the icons change now; the stored profile waits for the server
                // reply.
                genderChanged = userInfo.getUser().isMan();
                maleIcon.setImageResource(R.drawable._24_nan_weixuan);
                femaleIcon.setImageResource(R.drawable._24_nv_xuan);
                break;
            case R.id.gender_dialog_male_container:
                genderChanged = !userInfo.getUser().isMan();
                maleIcon.setImageResource(R.drawable._24_nan_xuan);
                femaleIcon.setImageResource(R.drawable._24_nv_weixuan);
                break;
            case R.id.gender_dialog_btn_finish:
                // Sends a request only if genderChanged is set; the dialog closes either way.
                updateUserInfo();
                genderDialog.dismiss();
                break;
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onRequestFailed(int requestId, FProtocol.NetDataProtocol.ResponseStatus status, String desc) {
        super.onRequestFailed(requestId, status, desc);

    }

    @Override
    public void onRequestSuccess(int requestId, String data) {
        super.onRequestSuccess(requestId, data);

        switch (requestId){

            case REQUEST_GENDER:
                // The request always asks for the opposite gender, so a successful reply means the
                // stored flag flips and the choice is no longer pending.
                if (ResponseParser.parseUserEntity(data).isSucc()) {
                    userInfo.getUser().setSexIsMan(!userInfo.getUser().isMan());
                    // Only the text needs refreshing, since the dialog icons already show the new
                    // choice from the tap.
                    sex.setText(userInfo.getUser().getGender());
                    genderChanged = false;
                }
                break;
        }
    }

    @Subscribe
    public void onUserInfoEvent(UserInfoEvent event) {
        UserInfo userInfo = event.getUserInfo();
        // A null UserInfo in the event is ignored and the current profile stays on screen.
        if (userInfo != null) {
            this.userInfo = userInfo;
            refreshUserInfoViews();
        }
    }

    /**
     * Static, so it needs no activity instance; it clears local state, then unbinds push and calls
     * the logout API, then broadcasts.
     */
    public static void logout() {
        HeydoApplication.instance.clearLoginState();
        unbindPushAndRequestLogout();
        sendLogoutBroadcast();
    }

    private static void unbindPushAndRequestLogout() {
        PushManager.getInstance().unBindAlias(HeydoApplication.instance, HeydoApplication.instance.getUserInfo().getUser().get_uid(), true);//清除别名
        // Estimates current server time in seconds as the server timestamp plus the seconds
        // elapsed since the last launch; e.g. server timestamp 5000 and 30 seconds since launch
        // gives "5030", which SignUtils uses to sign the URL.
        long sinceLaunch = System.currentTimeMillis() / 1000 - HeydoApplication.instance.getLastLaunchTime();
        String timestamp = String.valueOf(HeydoApplication.instance.getServerTimestamp() + sinceLaunch);
        Map<String, String> params = new HashMap<>();
        params.put(Constants.ParamKeys.GUID, DeviceUtils.getGuid());
        String url = SignUtils.sign(Constants.ApiUrls.LOGOUT, params, timestamp);
        // Nothing here reads the reply to the logout request.
        new HttpRequestBuilder(HeydoApplication.instance, null)
                
                .url(url)
                .method(FProtocol.HttpMethod.GET)
                .build()
                .execute();
    }

    private static void sendLogoutBroadcast() {
        // Receivers elsewhere in the app must listen for this exact action string.
        Intent intent = new Intent("com.jt.iwala.LOGOUT");
        HeydoApplication.instance.sendBroadcast(intent);
    }

    private void initHeadDialog(){
        headEditDialog = new Dialog(this, R.style.Bottom_Dialog);
        headEditDialog.setContentView(R.layout.dialog_edit_head);

        headEditDialog.findViewById(R.id.dialog_btn_choose_from_album).setOnClickListener(this);
        headEditDialog.findViewById(R.id.dialog_btn_take_pictures).setOnClickListener(this);
        headEditDialog.findViewById(R.id.dialog_btn_cancel).setOnClickListener(this);

        android.view.WindowManager.LayoutParams p = headEditDialog.getWindow().getAttributes();  //获取对话框当前的参数值

        p.width = WindowManager.LayoutParams.MATCH_PARENT;    //宽度设置为全屏
        headEditDialog.getWindow().setAttributes(p);     //设置生效
    }

    private void initGenderDialog(){
        genderDialog = new Dialog(this, R.style.Bottom_Dialog);
        genderDialog.setContentView(R.layout.dialog_edit_gender);
        // 设置宽度为屏宽
        android.view.WindowManager.LayoutParams lp = headEditDialog.getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT; // 宽度
        // These params come from headEditDialog's window and already hold MATCH_PARENT width, so
        // both dialogs span the screen.
        genderDialog.getWindow().setAttributes(lp);
        // Touching outside closes the dialog without a request; genderChanged and the icons keep
        // the last tap.
        genderDialog.setCanceledOnTouchOutside(true);
        genderDialog.findViewById(R.id.gender_dialog_btn_finish).setOnClickListener(this);
        genderDialog.findViewById(R.id.gender_dialog_male_container).setOnClickListener(this);
        genderDialog.findViewById(R.id.gender_dialog_female_container).setOnClickListener(this);
        // These fields are read by refreshUserInfoViews and changed by the gender taps in onClick.
        maleIcon = (ImageView)genderDialog.findViewById(R.id.gender_dialog_iv_male);
        femaleIcon = (ImageView)genderDialog.findViewById(R.id.gender_dialog_iv_female);

    }

    private void updateUserInfo(){

        // Skips the request when the tapped gender equals the stored one.
        if (genderChanged) {
            long sinceLaunch = System.currentTimeMillis() / 1000 - HeydoApplication.instance.getLastLaunchTime();
            String timestamp = String.valueOf(HeydoApplication.instance.getServerTimestamp() + sinceLaunch);
            Map<String, String> params = new HashMap<>();
            // Every other profile field is resent with its current value, so only the gender
            // changes on the server.
            params.put(Constants.ParamKeys.NICKNAME, userInfo.getUser().getNickname());
            // 提交与当前相反的性别
            params.put(Constants.ParamKeys.GENDER, userInfo.getUser().isMan() ? "2" : "1");
            params.put(Constants.ParamKeys.AREA, userInfo.getUser().getArea());
            params.put(Constants.ParamKeys.DESC, userInfo.getUser().getDesc());
            params.put(Constants.ParamKeys.POSTER, userInfo.getUser().getPoster());
            params.put(Constants.ParamKeys.GUID, DeviceUtils.getGuid());
            String url = SignUtils.sign(Constants.ApiUrls.UPDATE_USER_INFO, params, timestamp);
            // The reply comes back as REQUEST_GENDER; if the request fails, genderChanged stays
            // true, so pressing finish again resends it.
            newRequest()
                    .url(url)
                    .requestCode(REQUEST_GENDER)
                    .build()
                    .execute();
        }
    }
}
