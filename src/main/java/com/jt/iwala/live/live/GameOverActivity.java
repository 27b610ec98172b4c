/*
 * Screen shown after a live ends. onCreate reads the counts, duration, host name and avatar from
 * the Intent and fills the views. It then loads the avatar through the Fresco pipeline, blurs it
 * and sets it as the background, or blurs a bundled default head when no avatar is given. In the
 * id-status-0 branch it also offers follow and unfollow. The request code of each signed request
 * picks the branch in onRequestSuccess that updates isFollowing and the follow label.
 */
package com.jt.iwala.live.live;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.f1llib.utils.Logger;
import com.f1llib.requestdata.FProtocol;
import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.jt.iwala.HeydoApplication;
import com.jt.iwala.R;
import com.jt.iwala.core.api.Constants;
import com.jt.iwala.core.base.ui.BaseActivity;
import com.jt.iwala.core.utils.DateFormatter;
import com.jt.iwala.core.utils.DeviceUtils;
import com.jt.iwala.data.model_new.UserEntity;
import com.jt.iwala.data.model_new.UserInfo;
import com.jt.iwala.data.parser.ResponseParser;
import com.jt.iwala.util.ImageUtils;
import com.jt.iwala.util.SignUtils;

import java.util.HashMap;

/**
 * Summary screen shown after a live ends, built from Intent extras. When the user's id status is
 * 0, the ticket field shows the host's fan count fetched from the server instead.
 */
public class GameOverActivity extends BaseActivity implements View.OnClickListener {

    private int roomNum;
    private long ticketNum;
    private String hostId;
    private UserInfo user;
    /**
     * Starts false and takes the server's value only once the follow check replies; a tap before
     * then sends a follow request.
     */
    boolean isFollowing;
    private TextView followText;
    private static final int REQUEST_FOLLOW = 1;
    private static final int REQUEST_UNFOLLOW = 2;
    private static final int REQUEST_USER_INFO = 3;
    private static final String FRAGMENT_TAG = "fragment_room_contribute";
    private ImageView blurBackground;
    private Bitmap blurBitmap;
    private TextView ticketView;

    @Override
    protected int getLayoutId() {
        // The layout is set directly with setContentView in onCreate, so no layout id is returned
        // here.
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_over);
        // The current user's getIdStatus chooses which of the two branches at the end of onCreate
        // runs.
        user = HeydoApplication.instance.getUserInfo();
        Intent intent = getIntent();
        hostId = intent.getStringExtra("hostid");
        // Each missing numeric extra falls back to 0, so the matching field then shows "0".
        int audienceCount = intent.getIntExtra("audcount", 0);
        TextView audienceText = (TextView) findViewById(R.id.num_audience_watched);
        audienceText.setText(String.valueOf(audienceCount));
        roomNum = intent.getIntExtra("roomnum", 0);
        ticketNum = intent.getLongExtra("ticket_num", 0);
        ticketView = (TextView) findViewById(R.id.num_ticket);
        TextView praiseText = (TextView) findViewById(R.id.num_praise);
        int praiseNum = intent.getIntExtra("praisenum", 0);
        praiseText.setText(String.valueOf(praiseNum));
        TextView timeText = (TextView) findViewById(R.id.num_hour);
        long time = intent.getLongExtra("time", 0);
        Logger.e("biwei", "live time is " + time);
        timeText.setText(DateFormatter.formatDuration(time));
        findViewById(R.id.btn_back).setOnClickListener(this);
        TextView hostName = (TextView) findViewById(R.id.host_name);
        hostName.setText(getIntent().getStringExtra("host_name"));
        String hostAvatar = intent.getStringExtra("host_logo");
        SimpleDraweeView hostLogo = (SimpleDraweeView) findViewById(R.id.host_logo);
        blurBackground = (ImageView) findViewById(R.id.img_blur_background);
        // With an avatar URL the blur happens on the image result; without one the bundled default
        // head is blurred at once on this thread.
        if (hostAvatar != null) {
            hostLogo.setImageURI(Uri.parse(hostAvatar));
            ImageRequest request = ImageRequestBuilder
                    .newBuilderWithSource(Uri.parse(hostAvatar))
                    .setProgressiveRenderingEnabled(true)
                    .build();
            ImagePipeline imagePipeline = Fresco.getImagePipeline();
            // The activity is passed as the caller context of the decode request.
            DataSource<CloseableReference<CloseableImage>> dataSource = imagePipeline.fetchDecodedImage(request, this);
            dataSource.subscribe(new BaseBitmapDataSubscriber() {
                @Override
                public void onNewResultImpl(@Nullable Bitmap bitmap) {
                    // CallerThreadExecutor runs this on whatever thread delivers the result, so
                    // the blurred bitmap is posted to the UI thread before it is set on the view.
                    blurBitmap = ImageUtils.blur(bitmap, 0.4f, 4);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            blurBackground.setImageBitmap(blurBitmap);
                        }
                    });
                }

                @Override
                public void onFailureImpl(DataSource dataSource) {
                    // On failure the error is only logged and the blurred background stays empty.
                    Logger.d("cchen", "zzzzzonFailureImplzzzzzzzzzzz "+dataSource);
                }
            }, CallerThreadExecutor.getInstance());
        } else {
            // Different blur arguments are used here than for a downloaded avatar.
            blurBitmap = ImageUtils.blur(BitmapFactory.decodeResource(getResources(), R.drawable.heydo_default_head), 1, 2);
            blurBackground.setImageBitmap(blurBitmap);
        }
        // The "super" extra adds an alert over the summary; its OK button has no listener and just
        // dismisses it.
        if (intent.getBooleanExtra("super", false)) {
            new AlertDialog.Builder(this).setMessage(R.string.txt_closed_by_super).setPositiveButton(R.string.str_ok, null).show();
        }
        // Only this branch shows the close and follow buttons, the host badge and the fan-count
        // label; ticketView is filled later by the REQUEST_USER_INFO reply.
        if (user.getIdStatus() == 0) {


            View closeButton = findViewById(R.id.btn_close);
            closeButton.setVisibility(View.VISIBLE);
            closeButton.setOnClickListener(this);
            hostName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.zhubo, 0);
            TextView ticketText = (TextView) findViewById(R.id.tv_alternative);
            ticketText.setText(R.string.txt_total_fans);
            followText = (TextView) findViewById(R.id.btn_follow);
            followText.setVisibility(View.VISIBLE);
            followText.setOnClickListener(this);
            // Until the reply arrives, ticketView keeps its layout text and the follow label keeps
            // its default.
            checkFollowStatus(hostId);
        } else {
            // In the other branch the ticket count comes straight from the "ticket_num" extra and
            // no request is sent.
            ticketView.setText(String.valueOf(ticketNum));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // blurBitmap stays null when no blur has finished, e.g. the avatar fetch failed or is
        // still running.
        if (blurBitmap != null) {
            blurBitmap.recycle();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Back and close both just finish the screen.
            case R.id.btn_back:
            case R.id.btn_close:
                this.finish();
                break;
            case R.id.btn_follow:
                // The action follows the last known state, which only a successful reply changes.
                if (isFollowing) {
                    requestUnfollow();
                } else {
                    requestFollow();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected String getTitleText() {
        return null;
    }

    @Override
    protected void initViews(View v) {

    }

    private void requestFollow() {
        // Server time estimate: stored server timestamp plus local seconds since
        // getLastLaunchTime, as in the other requests of this screen.
        String timestamp = String.valueOf(HeydoApplication.instance
                .getServerTimestamp()
                + (System.currentTimeMillis() / 1000 - HeydoApplication.instance
                .getLastLaunchTime()));
        HashMap<String, String> _param = new HashMap<>();
        _param.put("follow_id", hostId);
        _param.put(Constants.ParamKeys.GUID, DeviceUtils.getGuid());
        final String sign = SignUtils.sign(
                Constants.ApiUrls.FOLLOW, _param,
                timestamp);
        // The value returned by SignUtils.sign is used as the whole request URL; REQUEST_FOLLOW
        // routes the reply to the matching branch of onRequestSuccess.
        newRequest().url(sign)
                .requestCode(REQUEST_FOLLOW).build().execute();
    }

    private void requestUnfollow() {
        String timestamp = String.valueOf(HeydoApplication.instance
                .getServerTimestamp()
                + (System.currentTimeMillis() / 1000 - HeydoApplication.instance
                .getLastLaunchTime()));
        HashMap<String, String> _param = new HashMap<>();
        _param.put("follow_id", hostId);
        _param.put(Constants.ParamKeys.GUID, DeviceUtils.getGuid());
        final String sign = SignUtils.sign(
                Constants.ApiUrls.UNFOLLOW, _param,
                timestamp);
        // Same as requestFollow apart from the UNFOLLOW endpoint and the REQUEST_UNFOLLOW code.
        newRequest().url(sign)
                .requestCode(REQUEST_UNFOLLOW).build().execute();
    }

    /**
     * The parameter shadows the hostId field. The response fills ticketView with the fan
     * count.
     */
    private void checkFollowStatus(String hostId) {
        String timestamp = String.valueOf(HeydoApplication.instance
                .getServerTimestamp()
                + (System.currentTimeMillis() / 1000 - HeydoApplication.instance
                .getLastLaunchTime()));
        HashMap<String, String> _param = new HashMap<>();
        _param.put(Constants.ParamKeys.UID, hostId);
        _param.put(Constants.ParamKeys.GUID, DeviceUtils.getGuid());
        // "need_follow" is sent as "1" along with the host uid, and the reply is read for both the
        // follower count and the follow state.
        _param.put("need_follow", "1");
        final String sign = SignUtils.sign(
                Constants.ApiUrls.CHECK_FOLLOW, _param,
                timestamp);
        newRequest().url(sign)
                .requestCode(REQUEST_USER_INFO).build().execute();
    }

    @Override
    public void onRequestSuccess(int requestCode, String response) {
        super.onRequestSuccess(requestCode, response);
        switch (requestCode) {
            // The label and flag change only on success; a failed follow or unfollow leaves both
            // as they were.
            case REQUEST_FOLLOW:
                followText.setText(R.string.has_followed);
                isFollowing = true;
                break;
            case REQUEST_UNFOLLOW:
                followText.setText(R.string.follow_host);
                isFollowing = false;
                break;
            case REQUEST_USER_INFO:
                // The fan count replaces the ticket number in ticketView, and isFollowing now
                // takes the server's value.
                UserEntity entity = ResponseParser.parseUserEntity(response);
                ticketView.setText(String.valueOf(entity.getFollowerCount()));
                isFollowing = entity.isFollowed();
                followText.setText(isFollowing ? R.string.has_followed : R.string.follow_host);
                break;
        }
    }

    @Override
    public void onRequestFailed(int requestCode, FProtocol.NetDataProtocol.ResponseStatus statusCode, String response) {
        super.onRequestFailed(requestCode, statusCode, response);
    }

    @Override
    protected void initData() {

    }
}
