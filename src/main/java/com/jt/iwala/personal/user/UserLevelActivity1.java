/*
 * Shows the signed-in user's level page. onCreate reads the stored user info, binds the nickname
 * and requests next-level data for the user's level_desc. A successful reply is kept in nextLevel
 * and drawn by updateLevelView. That method turns the grade into a tier and a sub-level, sets the
 * five tier icons, the current badge and its text colour, and sizes the experience bar. When
 * level_desc is empty no request is sent, so the level views keep their layout defaults.
 */
package com.jt.iwala.personal.user;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.f1llib.utils.VersionUtil;
import com.jt.iwala.HeydoApplication;
import com.jt.iwala.R;
import com.jt.iwala.core.api.Constants.ApiUrls;
import com.jt.iwala.core.base.ui.BaseActivity;
import com.jt.iwala.core.utils.DeviceUtils;
import com.jt.iwala.core.widget.StrokeTextView;
import com.jt.iwala.data.parser.ResponseParser;
import com.jt.iwala.data.model_new.NextLevelEntity;
import com.jt.iwala.data.model_new.UserInfo;
import com.jt.iwala.util.SignUtils;

import java.util.HashMap;

public class UserLevelActivity1 extends BaseActivity implements View.OnClickListener {

    /**
     * Flag for the level request, matched in onRequestSuccess.
     */
    private final int levelRequestCode = 1;

    /**
     * Signed-in user, read for the nickname and for level_desc.
     */
    private UserInfo userInfo;
    /**
     * Parsed reply. updateLevelView reads it only after isSucc returns true.
     */
    private NextLevelEntity nextLevel;

    private TextView userNameText, experienceText;
    private ImageView levelIcon;
    private ImageView chenIcon, qiIcon, xingIcon, hunIcon, lingIcon;
    private StrokeTextView levelText;
    private View progressBar;
    private View spacerView;

    @Override
    protected int getLayoutId() {
        return 0;
    }

    @Override
    protected String getTitleText() {
        return null;
    }

    @Override
    protected void initViews(View parentView) {
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_level);
        // Must be set before initViews and requestLevelInfo, because both of them read it.
        userInfo = HeydoApplication.instance.getUserInfo();
        initViews();
        requestLevelInfo();
    }

    private void initViews() {
        chenIcon = (ImageView) findViewById(R.id.level_chen);
        xingIcon = (ImageView) findViewById(R.id.level_xing);
        qiIcon = (ImageView) findViewById(R.id.level_qi);
        lingIcon = (ImageView) findViewById(R.id.level_ling);
        hunIcon = (ImageView) findViewById(R.id.level_hun);
        levelIcon = (ImageView) findViewById(R.id.current_level_icon);
        levelText = (StrokeTextView) findViewById(R.id.tv_sub_current_level);
        // Gives the sub-level number a white outline.
        levelText.setStrokeColor(Color.WHITE);
        userNameText = (TextView) findViewById(R.id.user_name);
        experienceText = (TextView) findViewById(R.id.current_experience);
        progressBar = findViewById(R.id.current_experience_progress);
        userNameText.setText(userInfo.getUser().getNickname());

        findViewById(R.id.back_button).setOnClickListener(this);
    }

    private void requestLevelInfo() {
        String level_desc = userInfo.getUser().getLevel_desc();
        // With an empty level_desc nothing is requested, so the success path that dismisses
        // loading is never reached.
        if (!TextUtils.isEmpty(level_desc)) {
            // server time plus the local seconds elapsed since the last sync
            long curUnixTime = HeydoApplication.instance.getServerTimestamp() + ((System.currentTimeMillis() / 1000) - HeydoApplication.instance.getLastLaunchTime());
            String unixTimeStr = String.valueOf(curUnixTime);
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("guid", DeviceUtils.getGuid());
            params.put("level_id", level_desc);
            // The signature covers the GET method, the URL template and the parameters. The URL is
            // then built by filling the template with level_desc, guid, time and signature in that
            // order, so the template needs four placeholders in that order.
            String sign = SignUtils.sign("GET", ApiUrls.URL_LEVEL_INFO, params, unixTimeStr);
            newRequest().url(String.format(ApiUrls.URL_LEVEL_INFO, level_desc, DeviceUtils.getGuid(), unixTimeStr, sign))
                    .requestCode(levelRequestCode).build().execute();
        }
    }

    @Override
    public void onRequestSuccess(int flag, String response) {
        super.onRequestSuccess(flag, response);
        switch (flag){
            case levelRequestCode:
                nextLevel = ResponseParser.parseNextLevel(response);
                // Only a successful reply carries the level info that updateLevelView reads.
                if (nextLevel.isSucc()) {
                    dismissLoading();
                    updateLevelView();
                }
                break;
        }
    }

    private void updateLevelView() {
        experienceText.setText(getString(R.string.str_current_experience,nextLevel.getCurrent_experience()));
        // Grades map to tiers of ten. For example: grade 1 gives tier 0, sub-level 1; grade 10
        // gives tier 0, sub-level 10; grade 11 gives tier 1, sub-level 1; grade 25 gives tier 2,
        // sub-level 5.
        int displayLevel = (nextLevel.getCurrentLevelInfo().getGrade() -1 )/ 10;
        int subLevel = (nextLevel.getCurrentLevelInfo().getGrade() - 1) % 10 + 1;
        chenIcon.setImageResource(R.drawable.djy_chen);
        // A tier icon shows its lit drawable once displayLevel reaches that tier's index, and the
        // _h drawable before that. For example, displayLevel 2 lights chen, qi and xing.
        qiIcon.setImageResource(displayLevel>=1? R.drawable.djy_qi:R.drawable.djy_qi_h);
        xingIcon.setImageResource(displayLevel>=2? R.drawable.djy_xing:R.drawable.djy_xing_h);
        hunIcon.setImageResource(displayLevel>=3? R.drawable.djy_hun:R.drawable.djy_hun_h);
        lingIcon.setImageResource(displayLevel>=4? R.drawable.djy_ling:R.drawable.djy_ling_h);
        // Tiers 4 and above share the default badge and colour.
        switch(displayLevel){
            case 0:
                levelIcon.setImageResource(R.drawable.dd_chen);
                levelText.setTextColor(0xFF00AA8A);
                break;
            case 1:
                levelIcon.setImageResource(R.drawable.dd_qi);
                levelText.setTextColor(0xFF2573A8);
                break;
            case 2:
                levelIcon.setImageResource(R.drawable.dd_xing);
                levelText.setTextColor(0xFFD7A14E);
                break;
            case 3:
                levelIcon.setImageResource(R.drawable.dd_hun);
                levelText.setTextColor(0xFF84489B);
                break;
            default:
                levelIcon.setImageResource(R.drawable.dd_ling);
                levelText.setTextColor(0xFFDC740C);
                break;
        }
        levelText.setText(String.valueOf(subLevel));
        int maxWidth = VersionUtil.getScreenWidth(this);
        // Width of one gap between tier icons: the screen width minus 215dp, divided by four.
        int chenToQiWidth = (maxWidth - VersionUtil.dip2px(this,215f))/4;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)progressBar.getLayoutParams();
        // From tier 4 onward the bar spans the screen width minus 99dp.
        if (displayLevel >= 4) {
            params.width = maxWidth - VersionUtil.dip2px(this, 99f);
        } else {
            // Otherwise the bar starts at 14.5dp, adds one 29dp icon plus one gap for each full
            // tier, then a tenth of a gap for each sub-level. For example, at density 1 on a 455px
            // screen the gap is 60, and tier 1, sub-level 5 gives about 14 + 89 + 30 = 133.
            params.width = VersionUtil.dip2px(this, 14.5f) + displayLevel * (VersionUtil.dip2px(this, 29f) + chenToQiWidth ) + chenToQiWidth*subLevel / 10;
        }
        progressBar.setLayoutParams(params);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back_button:
                // Back closes the page.
                finish();
                break;
        }
    }
}
