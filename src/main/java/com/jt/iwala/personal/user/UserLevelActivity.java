/*
 * Shows the signed-in user's level: the nickname, a row of five tier icons, the current sub-level
 * badge and an experience bar. onCreate reads the user from the application, binds the views, then
 * requests next-level data signed with a server-adjusted timestamp. The request result arrives in
 * onRequestSuccess, which parses it and redraws the level UI only on success. The grade is split
 * into a tier (0 upward) and a sub-level (1 to 10), and these two values drive the icons, colors
 * and bar width.
 */
package com.jt.iwala.personal.user;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.f1llib.utils.VersionUtil;
import com.jt.iwala.HeydoApplication;
import com.jt.iwala.R;
import com.jt.iwala.core.api.Constants;
import com.jt.iwala.core.base.ui.BaseActivity;
import com.jt.iwala.core.utils.DeviceUtils;
import com.jt.iwala.core.widget.StrokeTextView;
import com.jt.iwala.data.parser.ResponseParser;
import com.jt.iwala.data.model_new.NextLevelEntity;
import com.jt.iwala.data.model_new.UserInfo;
import com.jt.iwala.util.SignUtils;

import java.util.HashMap;

public class UserLevelActivity extends BaseActivity implements View.OnClickListener {

    private UserInfo userInfo;
    private NextLevelEntity levelInfo;
    /**
     * Tags the next-level request so onRequestSuccess can tell its response apart.
     */
    private final int levelRequestCode = 1;
    private ImageView levelChenIcon;
    private ImageView levelQiIcon;
    private ImageView levelXingIcon;
    private ImageView levelHunIcon;
    private ImageView levelLingIcon;
    private TextView userName;
    private ImageView currentLevelIcon;
    private StrokeTextView currentLevelText;
    private TextView currentExperience;
    private View experienceProgress;
    private View placeholderView;

    @Override
    protected void initViews(View mRootView) {

    }

    @Override
    protected void initData() {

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
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_level);
        // The views are filled from this object, so it must be set before initViews and
        // loadLevelInfo.
        this.userInfo = HeydoApplication.instance.getUserInfo();
        initViews();
        loadLevelInfo();
    }

    private void initViews() {
        levelChenIcon = (ImageView) findViewById(R.id.level_chen);
        levelXingIcon = (ImageView) findViewById(R.id.level_xing);
        levelQiIcon = (ImageView) findViewById(R.id.level_qi);
        levelLingIcon = (ImageView) findViewById(R.id.level_ling);
        levelHunIcon = (ImageView) findViewById(R.id.level_hun);
        currentLevelIcon = (ImageView) findViewById(R.id.current_level_icon);
        currentLevelText = (StrokeTextView) findViewById(R.id.tv_sub_current_level);
        currentLevelText.setStrokeColor(0xFFFFFFFF);
        userName = (TextView) findViewById(R.id.user_name);
        currentExperience = (TextView) findViewById(R.id.current_experience);
        experienceProgress = findViewById(R.id.current_experience_progress);
        userName.setText(userInfo.getUser().getNickname());
        findViewById(R.id.img_back_btn).setOnClickListener(this);
        ((TextView) findViewById(R.id.center_text)).setText(R.string.txt_level);
    }

    /**
     * No request is sent when level_desc is empty, so the screen keeps its layout defaults.
     */
    private void loadLevelInfo() {
        String levelId = userInfo.getUser().getLevel_desc();
        if (!TextUtils.isEmpty(levelId)) {
            // The clock is the server timestamp plus the seconds elapsed since the last launch
            // time. For example, a server time of 1000 with launch at 900 and now at 960 gives
            // 1060.
            String time = String.valueOf(HeydoApplication.instance.getServerTimestamp() + (System.currentTimeMillis() / 1000 - HeydoApplication.instance.getLastLaunchTime()));
            HashMap<String, String> params = new HashMap<>();
            params.put("guid", DeviceUtils.getGuid());
            params.put("level_id", levelId);
            // The signature covers the method, the URL template, the params and the time; the
            // formatted URL must carry the same levelId, guid and time in the template's
            // placeholder order.
            String sign = SignUtils.sign("GET", Constants.ApiUrls.NEXT_LEVEL_URL, params,
                    time);
            newRequest().url(String.format(Constants.ApiUrls.NEXT_LEVEL_URL,
                    levelId, DeviceUtils.getGuid(), time, sign)).requestCode(levelRequestCode).build().execute();
        }
    }

    @Override
    public void onRequestSuccess(int requestCode, String response) {
        super.onRequestSuccess(requestCode, response);
        switch (requestCode) {
            case levelRequestCode:
                levelInfo = ResponseParser.parseNextLevel(response);
                // Loading is dismissed and the UI redrawn only for a successful parse; any other
                // result leaves the screen as it was.
                if (levelInfo.isSucc()) {
                    dismissLoading();
                    refreshLevelUi();
                }
                break;
        }
    }

    private void refreshLevelUi() {
        currentExperience.setText(getString(R.string.str_current_experience, levelInfo.getCurrent_experience()));
        // Grades are 1-based in blocks of ten. Grade 23 gives tier (22)/10 = 2 and sub-level
        // 22%10+1 = 3, and grade 10 gives tier 0 and sub-level 10.
        int level = (levelInfo.getCurrentLevelInfo().getGrade() - 1) / 10;
        int subLevel = (levelInfo.getCurrentLevelInfo().getGrade() - 1) % 10 + 1;
        // The first tier icon is always lit; each later icon shows its lit image once the tier
        // reaches its position, otherwise the "_h" variant.
        levelChenIcon.setImageResource(R.drawable.djy_chen);
        levelQiIcon.setImageResource(level >= 1 ? R.drawable.djy_qi : R.drawable.djy_qi_h);
        levelXingIcon.setImageResource(level >= 2 ? R.drawable.djy_xing : R.drawable.djy_xing_h);
        levelHunIcon.setImageResource(level >= 3 ? R.drawable.djy_hun : R.drawable.djy_hun_h);
        levelLingIcon.setImageResource(level >= 4 ? R.drawable.djy_ling : R.drawable.djy_ling_h);
        switch (level) {
            case 0:
                currentLevelIcon.setImageResource(R.drawable.dd_chen);
                currentLevelText.setTextColor(0xFF00AA8A);
                break;
            case 1:
                currentLevelIcon.setImageResource(R.drawable.dd_qi);
                currentLevelText.setTextColor(0xFF2573A8);
                break;
            case 2:
                currentLevelIcon.setImageResource(R.drawable.dd_xing);
                currentLevelText.setTextColor(0xFFD7A14E);
                break;
            case 3:
                currentLevelIcon.setImageResource(R.drawable.dd_hun);
                currentLevelText.setTextColor(0xFF84489B);
                break;
            // Tier 4 and any higher tier share the last icon and color.
            case 4:
            default:
                currentLevelIcon.setImageResource(R.drawable.dd_ling);
                currentLevelText.setTextColor(0xFFDC740C);
                break;
        }
        // Only the two-digit sub-level 10 sets the text and its stroke to 22dip; other sub-levels
        // keep the size already set.
        if (subLevel == 10) {
            currentLevelText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
            currentLevelText.setStrokeTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
        }
        currentLevelText.setText(String.valueOf(subLevel));
        int screenWidth = VersionUtil.getScreenWidth(this);
        // The track width left after 215dp of fixed space is split into four equal spans, one span
        // per tier step.
        int singleDot = (screenWidth - VersionUtil.dip2px(this, 215f)) / 4;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) experienceProgress.getLayoutParams();
        // From tier 4 upward the bar fills the whole track, which is the screen width less 99dp.
        if (level >= 4) {
            params.width = screenWidth - VersionUtil.dip2px(this, 99f);
        } else {
            int initSpace = VersionUtil.dip2px(this, 14.5f);
            // Each completed tier adds a 29dp gap plus one span, and each sub-level adds a tenth
            // of a span. On a 720px screen at 2px per dp, the span is (720-430)/4 = 72. Grade 23
            // then gives 29 + 2*(58+72) + 3*72/10 = 29 + 260 + 21 = 310px.
            params.width = initSpace + level * (VersionUtil.dip2px(this, 29f) + singleDot) + subLevel * singleDot / 10;
        }
        experienceProgress.setLayoutParams(params);
    }

    @Override
    public void onClick(View v) {
        // Only the back button is registered here, and it closes the screen.
        switch (v.getId()) {
            case R.id.img_back_btn:
                finish();
                break;
        }
    }
}
