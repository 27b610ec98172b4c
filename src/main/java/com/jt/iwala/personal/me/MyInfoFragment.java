/*
 * Shows the signed-in user's profile summary and runs the daily sign-in flow. Each time the
 * fragment resumes or is shown again, it sends a signed user-info request. The response is parsed
 * in onRequestSuccess, stored on the application's UserInfo and drawn by refreshUserView. Tapping
 * the sign-in button sends a sign-in request. Its response either marks the day as already signed
 * or opens a reward dialog, adds the reward to the cached UserEntity and saves the streak. The
 * streak and the last signed day live in the local_data SharedPreferences, and refreshSignInState
 * reads them back to set the button and the signedInToday flag that onClick checks.
 */
package com.jt.iwala.personal.me;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.f1llib.requestdata.FProtocol;
import com.f1llib.utils.Logger;
import com.facebook.drawee.view.SimpleDraweeView;
import com.jt.iwala.HeydoApplication;
import com.jt.iwala.R;
import com.jt.iwala.core.api.Constants;
import com.jt.iwala.core.base.ui.BaseFragment;
import com.jt.iwala.core.utils.DeviceUtils;
import com.jt.iwala.core.utils.IntentUtils;
import com.jt.iwala.core.utils.ToastUtils;
import com.jt.iwala.data.model_new.UserEntity;
import com.jt.iwala.data.model_new.UserInfo;
import com.jt.iwala.data.parser.ResponseParser;
import com.jt.iwala.find.audio.presents.AudioHelper;
import com.jt.iwala.personal.entity.SignInEntity;
import com.jt.iwala.personal.login.UserPhoneManager;
import com.jt.iwala.util.SignUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Serves as the single click listener for every row and button bound in bindViews; onClick
 * dispatches on the view id.
 */
public class MyInfoFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Request codes pick the branch in onRequestSuccess.
     */
    private static final int REQUEST_USER_INFO = 1;
    private static final int REQUEST_SIGN_IN = 2;

    private SimpleDraweeView avatarView;
    private TextView nameView;
    private TextView levelView;
    private TextView incomeView;
    private TextView followerView;
    private TextView followeeView;
    private TextView accountView;
    private TextView picCountView;
    private View unusedView5;
    private View unusedView6;
    private View unusedView7;
    private TextView signInDaysView;
    private TextView signInButton;
    private View unusedView8;
    private View unusedView1;
    private View unusedView2;
    private View unusedView3;
    private View unusedView4;
    /**
     * Taken from the application in onActivityCreated, onResume and onHiddenChanged;
     * refreshUserView and the follower and followee clicks read the user through it.
     */
    private UserInfo userInfo;
    /**
     * Set only by a user-info response, so the settings click does nothing and the sign-in reward
     * cannot be added until that response has arrived.
     */
    private UserEntity userEntity;
    /**
     * Both dialogs are built on first show and then reused; later shows only rewrite their texts
     * and, for the first one, the OK button.
     */
    private Dialog signInDialog, superSignInDialog;
    private TextView goldText, experienceText, tomorrowText, superGoldText, superExperienceText;
    private ImageView okButton, superOkButton;

    /**
     * today holds the current date as an eight-digit yyyyMMdd integer, so an equality test with
     * lastSignInDay means the same calendar day in the device's time zone.
     */
    private int continuousDays, lastSignInDay, today;
    /**
     * Holds the last parsed sign-in response; saveSignInState and both dialogs read its data,
     * super_data and tomorrow_data blocks.
     */
    private SignInEntity signInEntity;
    /**
     * Becomes true when the stored last sign-in day equals today or the server answers with code
     * 10001; while it is true, onClick sends no sign-in request.
     */
    private boolean signedInToday;

    @Override                                                           //准备,生命周期保持默认
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, so layout parameters on the root element are not applied
        // here; the fragment manager attaches the returned view itself.
        View rootView = inflater.inflate(R.layout.fragment_my1_layout1, null);
        bindViews(rootView);
        return rootView;
    }

    private void bindViews(View view) {
        avatarView = (SimpleDraweeView) view.findViewById(R.id.user_head);
        nameView = (TextView) view.findViewById(R.id.user_name);
        levelView = (TextView) view.findViewById(R.id.tv_level);
        incomeView = (TextView) view.findViewById(R.id.tv_income);
        followeeView = (TextView) view.findViewById(R.id.tv_followee);
        followerView = (TextView) view.findViewById(R.id.tv_follower);
        accountView = (TextView) view.findViewById(R.id.user_account);
        picCountView = (TextView) view.findViewById(R.id.pic_count);


        // The sign-in views must be bound before refreshSignInState runs at the end of this
        // method, because it writes to both of them.
        signInDaysView = (TextView) view.findViewById(R.id.tv_sign_in_constant_days);
        signInButton = (TextView) view.findViewById(R.id.button_sign_in);


//        listener监听
        view.findViewById(R.id.portrait_info_layout).setOnClickListener(this);
        view.findViewById(R.id.layout_level).setOnClickListener(this);
        view.findViewById(R.id.layout_income).setOnClickListener(this);
        view.findViewById(R.id.layout_follower).setOnClickListener(this);
        view.findViewById(R.id.layout_followee).setOnClickListener(this);
        view.findViewById(R.id.layout_account_surplus).setOnClickListener(this);
        view.findViewById(R.id.layout_audio_chat).setOnClickListener(this);
        view.findViewById(R.id.layout_picture).setOnClickListener(this);
        view.findViewById(R.id.layout_setting).setOnClickListener(this);


        signInButton.setOnClickListener(this);
        view.findViewById(R.id.button_setting).setOnClickListener(this);
        view.findViewById(R.id.button_search).setOnClickListener(this);
        // Runs once at inflation, so the streak and button state come from stored preferences
        // before any network response arrives.
        refreshSignInState();
    }

    private void refreshSignInState() {
        // Both values default to 0 when nothing is stored; 0 never equals a yyyyMMdd value, so a
        // first run shows the button unselected.
        continuousDays = getActivity().getSharedPreferences("local_data", Context.MODE_APPEND).getInt("sign_in_constant_day", 0);
        lastSignInDay = getActivity().getSharedPreferences("local_data", Context.MODE_APPEND).getInt("sing_in_last_day", 0);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");//今天的日期
        // The date is formatted, then parsed back to an int, so it can be compared with the stored
        // int and saved as one.
        today = Integer.valueOf(sdf.format(new Date(System.currentTimeMillis())));
        signInDaysView.setText(getString(R.string.str_sign_in_constant_days, continuousDays));
        // Both branches set the same label text; only the selected state and the signedInToday
        // flag differ.
        if (lastSignInDay == today) {
            signInButton.setSelected(true);
            signInButton.setText(R.string.str_sign_in);
            signedInToday = true;
        } else {
            signInButton.setSelected(false);
            signInButton.setText(R.string.str_sign_in);
            signedInToday = false;
        }
    }

    /**
     * Writes the server's continuous_date and the today value from the most recent
     * refreshSignInState under the keys that method reads. It needs signInEntity.data to be set.
     * commit writes synchronously, so the refreshSignInState call that follows sees the new
     * values.
     */
    private void saveSignInState() {//存储今天签到的情况
        SharedPreferences.Editor editor = getActivity().getSharedPreferences("local_data", Context.MODE_APPEND).edit();
        editor.putInt("sign_in_constant_day", signInEntity.data.continuous_date);
        editor.putInt("sing_in_last_day", today);//签到的时候，保存签到的那天
        editor.commit();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        userInfo = HeydoApplication.instance.getUserInfo();
    }

    @Override
    public void onResume() {
        super.onResume();
        userInfo = HeydoApplication.instance.getUserInfo();
        // A hidden fragment sends no request here; onHiddenChanged sends it once the fragment is
        // shown again.
        if (!isHidden()) {
            requestUserInfo(UserPhoneManager.getInstance().getPhone(getActivity()));

        }
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            userInfo = HeydoApplication.instance.getUserInfo();
            // Reloads the user from the application and requests fresh info keyed by that user's
            // uid.
            requestUserInfo(HeydoApplication.instance.getUserInfo().getUser().get_uid());
        }
    }

    private void requestUserInfo(String uid) {
        // An empty or null key sends nothing, so the profile stays as last drawn.
        if (!TextUtils.isEmpty(uid)) {
            long currentTimestamp = System.currentTimeMillis() / 1000;
            // Estimates the current server time in seconds: the server timestamp known to the
            // application plus local seconds elapsed since the last launch. For example, a server
            // value of 5000, a launch at local 4000 and now at local 4090 give 5090.
            long currentServerTimestamp = HeydoApplication.instance.getServerTimestamp() +
                    (currentTimestamp - HeydoApplication.instance.getLastLaunchTime());
            String reqTime = String.valueOf(currentServerTimestamp);
            HashMap<String, String> parameters = new HashMap<>();
            parameters.put("uid", uid);
            parameters.put("guid", DeviceUtils.getGuid());
            parameters.put("need_follow", String.valueOf(0));        //为0表示不用判断是否关注
            // The signed result is used directly as the request URL.
            String url = SignUtils.sign(Constants.ApiUrls.USER_INFO, parameters, reqTime);
            // The request code routes the response to the REQUEST_USER_INFO branch of
            // onRequestSuccess.
            newRequest()
                    .url(url)
                    .requestCode(REQUEST_USER_INFO)
                    .build()
                    .execute();
        }
    }

    /**
     * Uses the same server-time estimate as requestUserInfo, but sends only guid, with no uid
     * parameter.
     */
    private void requestSignIn() {
        long currentTimestamp = System.currentTimeMillis() / 1000;
        long currentServerTimestamp = HeydoApplication.instance.getServerTimestamp() +
                (currentTimestamp - HeydoApplication.instance.getLastLaunchTime());
        String reqTime = String.valueOf(currentServerTimestamp);
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("guid", DeviceUtils.getGuid());
        String url = SignUtils.sign(Constants.ApiUrls.SIGN_IN, parameters, reqTime);
        newRequest()
                .url(url)
                .requestCode(REQUEST_SIGN_IN)
                .build()
                .execute();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_search:                // 个人页面顶部搜索
                IntentUtils.openSearch(getActivity());
                break;
            case R.id.portrait_info_layout:                //点击头像，查看个人详情页面
                IntentUtils.openUserDetail(getActivity(), HeydoApplication.instance.getUserInfo().getUser().get_uid());
                break;

            case R.id.layout_level:                        //跳转到等级页面
                IntentUtils.openLevel(getActivity());
                break;
            case R.id.layout_income:                        //跳转到收入明细页面
                IntentUtils.openIncome(getActivity());
                break;
            case R.id.layout_follower:                      //我的粉丝，我关注的人
                IntentUtils.openFollowList(getActivity(), false, userInfo.getUser().get_uid());
                break;
            case R.id.layout_followee:
                IntentUtils.openFollowList(getActivity(), true, userInfo.getUser().get_uid());
                break;
            case R.id.button_sign_in:                        //签到按钮
                // Guards against a second request on the same day. The server also reports an
                // existing sign-in with error code 10001, handled in onRequestSuccess.
                if (!signedInToday) {
                    requestSignIn();
                }
                break;
            case R.id.layout_account_surplus:                //账户余额
                IntentUtils.openTopUpExchange(getActivity(), false);//fromExchange
                break;
            case R.id.layout_audio_chat:                     //我的语音聊天
                // The audio page is blocked while a voice call is active; a tip is shown instead.
                if (AudioHelper.status == AudioHelper.AudioStatus.TALKING) {
                    ToastUtils.show(getActivity(), getString(R.string.tips_when_talking));
                } else {
                    IntentUtils.openMyAudio(getActivity());
                }
                break;
            case R.id.layout_picture:                          //我的相册
                IntentUtils.openMyPictures(getActivity());
                break;
            case R.id.layout_setting:
                // Settings opens only after a user-info response has set userEntity, because the
                // phone number passed to it comes from that entity.
                if (null != userEntity) {
                    Logger.e("devtag", "phone number is " + userEntity.getPhone());
                    IntentUtils.openSettings(getActivity(), userEntity.getPhone());
                }


                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestSuccess(int requestCode, String response) {
        super.onRequestSuccess(requestCode, response);
        switch (requestCode) {
            case REQUEST_USER_INFO:

                // The parsed entity is written to the application's UserInfo before
                // refreshUserView, which reads the user through the userInfo field.
                userEntity = ResponseParser.parseUserEntity(response);
                HeydoApplication.instance.getUserInfo().setUser(userEntity);

                refreshUserView();

                break;
            case REQUEST_SIGN_IN:
                signInEntity = ResponseParser.parseSignIn(response);
                // Error code 10001 marks an existing sign-in for today. The error block is copied
                // into data so that saveSignInState can read continuous_date from it. The button
                // is then set to signed without showing a dialog.
                if (signInEntity.error_code != null && signInEntity.error_code.error_code == 10001) {//表示已经签到
                    ToastUtils.show(getActivity(), "您今天已经签过到了");
                    signInEntity.data = signInEntity.error_code;
                    saveSignInState();                          //保存签到信息
                    signInButton.setSelected(true);
                    signInButton.setText(R.string.str_sign_in);
                    signedInToday = true;
                } else {                                        //未签到，显示获取的信息展示到dialog中
                    // The dialog texts come from signInEntity. The balance label changes only on
                    // dismiss, and by then the increments below have been applied. For example, a
                    // diamond count of 100, data.gold 10 and super_data.gold 20 give 130.
                    showSignInDialog();
                    long currentDiamondCnt = userEntity.getDiamond();                           //总音币
                    currentDiamondCnt += signInEntity.data.gold;
                    long currentExperience = userEntity.getExperience() + signInEntity.data.experience;
                    if (signInEntity.super_data != null) {                                      //额外奖励
                        currentDiamondCnt += signInEntity.super_data.gold;
                        currentExperience += signInEntity.super_data.experience;
                    }
                    userEntity.setDiamond(currentDiamondCnt);                               //经验值与音币加上签到的奖励
                    userEntity.setExperience(currentExperience);
                    saveSignInState();
                }
                // Re-reads the just-saved preferences, so the streak text, button state and
                // signedInToday match the server in both branches.
                refreshSignInState();
                break;
            default:

                break;
        }
    }

    @Override
    public void onRequestFailed(int requestCode, FProtocol.NetDataProtocol.ResponseStatus status, String msg) {
        super.onRequestFailed(requestCode, status, msg);
    }

    /**
     * Creates the dialog on the first call and reuses it after that. Each call rewrites the reward
     * texts and chooses the OK button's image and action from the current response.
     */
    private void showSignInDialog() {
        if (signInDialog == null) {

            signInDialog = new Dialog(getActivity(), R.style.av_center_dialog);
            signInDialog.setContentView(R.layout.dialog_sign_in);
            WindowManager.LayoutParams params = signInDialog.getWindow().getAttributes();
            params.width = WindowManager.LayoutParams.WRAP_CONTENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            signInDialog.getWindow().setAttributes(params);
            // This is overridden by the false set a few lines below, so a tap outside the dialog
            // does not close it.
            signInDialog.setCanceledOnTouchOutside(true);

            goldText = (TextView) signInDialog.findViewById(R.id.tv_gold);
            experienceText = (TextView) signInDialog.findViewById(R.id.tv_experience);
            okButton = (ImageView) signInDialog.findViewById(R.id.btn_dialog_ok);
            tomorrowText = (TextView) signInDialog.findViewById(R.id.tv_tomorro_data);
            signInDialog.setCanceledOnTouchOutside(false); // Sorry, you must click my big red button !!!
            // Runs on every dismiss and shows the balance from userEntity, which onRequestSuccess
            // has already increased by the reward.
            signInDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override                                                                   //签到完毕显示当前的余额
                public void onDismiss(DialogInterface dialog) {
                    accountView.setText(getString(R.string.str_yinlibi, userEntity.getDiamond()));
                }
            });
        }

        String goldStr = getString(R.string.str_sign_in_gold, signInEntity.data.gold);//连续签到获取的音币
        String experienceStr = getString(R.string.str_sign_in_experience, signInEntity.data.experience);

        SpannableStringBuilder builder = new SpannableStringBuilder(goldStr);
        // An AbsoluteSizeSpan of 29 dip (true means dip units) enlarges the text from index 4 to
        // the end, so the first four characters keep the view's size. The formatted string must be
        // at least four characters long.
        builder.setSpan(new AbsoluteSizeSpan(29, true), 4, builder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);//设置dialog

        SpannableStringBuilder builder2 = new SpannableStringBuilder(experienceStr);
        builder2.setSpan(new AbsoluteSizeSpan(29, true), 4, builder2.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);


        goldText.setText(builder);
        experienceText.setText(builder2);
        // The tomorrow line shows the gold and experience from the response's tomorrow_data block.
        tomorrowText.setText(getString(R.string.str_sign_in_tomorrow_data, signInEntity.tomorrow_data.gold, signInEntity.tomorrow_data.experience));

        // When is_sign_in is false and super_data is present, the OK button shows the reward image
        // and opens the super dialog, leaving this dialog open behind it. Otherwise it shows the
        // success image and only dismisses.
        if (!signInEntity.data.is_sign_in && signInEntity.super_data != null) {
            okButton.setImageResource(R.drawable.jiangli);

            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MyInfoFragment.this.showSuperSignInDialog();
                }
            });
        } else {
            okButton.setImageResource(R.drawable.chenggong);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    signInDialog.dismiss();
                }
            });
        }
        signInDialog.show();
    }

    /**
     * Builds the dialog lazily from the same layout as showSignInDialog, with the super-reward
     * background, a hidden tomorrow line and an OK button that only dismisses. Its reward texts
     * come from super_data.
     */
    private void showSuperSignInDialog() {
        if (superSignInDialog == null) {

            superSignInDialog = new Dialog(getActivity(), R.style.av_center_dialog);
            superSignInDialog.setContentView(R.layout.dialog_sign_in);
            WindowManager.LayoutParams params = superSignInDialog.getWindow().getAttributes();
            params.width = WindowManager.LayoutParams.WRAP_CONTENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            superSignInDialog.getWindow().setAttributes(params);
            superSignInDialog.setCanceledOnTouchOutside(true);

            superGoldText = (TextView) superSignInDialog.findViewById(R.id.tv_gold);
            superExperienceText = (TextView) superSignInDialog.findViewById(R.id.tv_experience);
            superOkButton = (ImageView) superSignInDialog.findViewById(R.id.btn_dialog_ok);
            tomorrowText = (TextView) superSignInDialog.findViewById(R.id.tv_tomorro_data);
            signInDialog.setCanceledOnTouchOutside(false); // Sorry, you must click my big red button !!!

            // INVISIBLE keeps the line's space in the layout, so the dialog keeps the same size as
            // the normal one.
            tomorrowText.setVisibility(View.INVISIBLE);
            superSignInDialog.findViewById(R.id.root_view).setBackgroundResource(R.drawable.chaozhijiangli);
            superOkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    superSignInDialog.dismiss();
                }
            });
            superSignInDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // The balance shown here already includes the super reward added in
                    // onRequestSuccess.
                    accountView.setText(getString(R.string.str_yinlibi, userEntity.getDiamond()));
                }
            });
        }

        // super_data is non-null here, because this method is reached only from the OK button that
        // showSignInDialog sets when super_data exists.
        String goldStr = getString(R.string.str_sign_in_gold, signInEntity.super_data.gold);
        String experienceStr = getString(R.string.str_sign_in_experience, signInEntity.super_data.experience);

        SpannableStringBuilder builder = new SpannableStringBuilder(goldStr);
        builder.setSpan(new AbsoluteSizeSpan(29, true), 4, builder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        SpannableStringBuilder builder2 = new SpannableStringBuilder(experienceStr);
        builder2.setSpan(new AbsoluteSizeSpan(29, true), 4, builder2.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        superGoldText.setText(builder);
        superExperienceText.setText(builder2);
        superSignInDialog.show();

    }

    /**
     * Draws the profile from userInfo's user through a local that shadows the userEntity field; a
     * blank logo_big falls back to the poster image.
     */
    private void refreshUserView() {
        UserEntity userEntity = userInfo.getUser();
        if (!TextUtils.isEmpty(userEntity.getLogo_big())) {
            avatarView.setImageURI(Uri.parse(userEntity.getLogo_big()));
        } else {
            avatarView.setImageURI(Uri.parse(userEntity.getPoster()));
        }
        nameView.setText(userEntity.getNickname());
        levelView.setText(userEntity.getLevel_desc());

        incomeView.setText(userEntity.getTotal_ticket());
        followerView.setText(userEntity.getFollowerCount());
        followeeView.setText(userEntity.getFolloweeCount());
        // The balance label uses the same str_yinlibi format that both dialogs' dismiss listeners
        // apply.
        accountView.setText(getString(R.string.str_yinlibi, userEntity.getDiamond()));
        picCountView.setText(getString(R.string.str_page, userEntity.getPicture_count()));
        // Each profile refresh also re-reads the stored sign-in state.
        refreshSignInState();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
