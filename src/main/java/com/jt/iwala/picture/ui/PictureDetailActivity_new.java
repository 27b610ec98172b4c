/*
 * Shows one picture's detail screen: the owner header is filled at once from the user passed in
 * the intent, then the detail is requested and, when it arrives, bindData fills in counts, like
 * state and comments and loads the image. Each server call sends a URL signed from the device id,
 * the picture id and an estimated server timestamp. Its reply comes back to onRequestSuccess,
 * sorted by request code, and like, unlike, comment and delete replies change local state only
 * when their status is "success". The click listeners for the counts, share and more buttons are
 * set only in bindData, so those actions, and every read of picDetail.picture they lead to, wait
 * for the detail reply. A PictureViewTracker reports motion to onImageMove, which pans the image
 * sideways within bounds through a reused MoveAnimation. The tracker is stopped in onPause and
 * stopped and cancelled in onDestroy.
 */
package com.jt.iwala.picture.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.f1llib.requestdata.FProtocol;
import com.f1llib.utils.VersionUtil;
import com.f1llib.utils.Logger;
import com.f1llib.view.rfview.adapter.OnItemClickListener;
import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.jt.iwala.HeydoApplication;
import com.jt.iwala.R;
import com.jt.iwala.core.base.ui.BaseActivity;
import com.jt.iwala.core.api.Constants.ApiUrls;
import com.jt.iwala.core.api.Constants.ParamKeys;
import com.jt.iwala.core.utils.DeviceUtils;
import com.jt.iwala.core.utils.IntentUtils;
import com.jt.iwala.data.model_new.UserEntity;
import com.jt.iwala.data.parser.ResponseParser;
import com.jt.iwala.find.picture.PicListObservable;
import com.jt.iwala.picture.PictureViewTracker;
import com.jt.iwala.find.picture.adapter.CommentAdapter;
import com.jt.iwala.picture.entity.PicDetailEntity;
import com.jt.iwala.find.picture.gesture_imageview.MoveAnimation;
import com.jt.iwala.find.picture.gesture_imageview.GestureImageView;
import com.jt.iwala.util.LevelUtil;
import com.jt.iwala.util.SignUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.UMShareAPI;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * desc：新版的图片详情页
 */
public class PictureDetailActivity_new extends BaseActivity implements View.OnClickListener, View.OnLayoutChangeListener, OnItemClickListener, PictureViewTracker.ImageMoveListener {

    /**
     * Duration given to the single MoveAnimation in loadImage, so each pan step started by
     * moveImage runs for this long.
     */
    private static final int ANIM_DURATION_MS = 100;
    private static final float DRAG_SCALE = 50.0f;

    /**
     * Consecutive codes 1 to 5 let onRequestSuccess tell replies apart; requestLike picks REQ_LIKE
     * or REQ_UNLIKE from its flag.
     */
    private static final int REQ_DETAIL = 0x01;
    private static final int REQ_LIKE = REQ_DETAIL + 1;
    private static final int REQ_UNLIKE = REQ_LIKE + 1;
    private static final int REQ_COMMENT = REQ_UNLIKE + 1;
    private static final int REQ_DELETE = REQ_COMMENT + 1;

    /**
     * Read from the "picture_id" extra and sent as the picture id with the detail, comment, like,
     * unlike and delete requests.
     */
    private String pictureId;
    /**
     * Read from the "user" extra; initViews reads its fields without a null check, so the extra
     * must be present.
     */
    private UserEntity user;
    private SimpleDraweeView userHead;
    private TextView userNameText;
    private TextView likeCountText;

    private TextView commentCountText;
    private TextView unlockCountText;
    private EditText commentEditText;
    private RecyclerView commentRecycler;
    private CommentAdapter commentAdapter;
    private View commentInputContainer;

    View backgroundView;

    private View levelView;
    private View shareButton;
    private View backButton;
    GestureImageView gestureImage;
    private MoveAnimation imageAnimator;
    private PictureViewTracker viewTracker;
    private TextView ageText;
    private TextView constellationText;
    TextView commentNumText;

    private Dialog moreDialog;
    private View moreButton;
    Dialog shareDialog;
    int shareIndex;
    /**
     * Filled by prepareShareContent the first time the share dialog is built.
     */
    String shareText;
    String[] shareContents;

    /**
     * Kept so onDestroy can close the Fresco fetch started in loadImage.
     */
    DataSource<CloseableReference<CloseableImage>> imageDataSource;
    Bitmap bitmap;

    /**
     * Stays null until a detail reply with a picture arrives.
     */
    PicDetailEntity picDetail;

    /**
     * The same list object is handed to commentAdapter, so the insert made for a new comment shows
     * once the adapter is notified.
     */
    private List<PicDetailEntity.CommentEntity> comments;
    /**
     * Set from the picture's like_user list in bindData and changed only by a successful like or
     * unlike reply; a tap sends the opposite request.
     */
    private boolean liked;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the 16-bit RGB_565 pixel format for this window.
        getWindow().setFormat(PixelFormat.RGB_565);
        setContentView(R.layout.activity_pic_detail_new);

        pictureId = getIntent().getStringExtra("picture_id");
        user = getIntent().getParcelableExtra("user");
        getIntent().getStringExtra("picture_url");

        // The header is drawn from the intent's user here, so it shows before the detail reply
        // arrives.
        initViews();

        requestDetail();
        // Turns off Umeng's automatic activity timing; the page is timed by hand with onPageStart
        // and onPageEnd in onResume and onPause.
        MobclickAgent.openActivityDurationTrack(false);
    }

    private void initViews() {

        // Layout changes of the root view are how onLayoutChange notices that the soft keyboard
        // has closed.
        findViewById(R.id.root_view).addOnLayoutChangeListener(this);
        commentRecycler = (RecyclerView) findViewById(R.id.pic_info_comment_recycleview);
        backButton = findViewById(R.id.pic_back);
        backButton.setOnClickListener(this);
        userHead = (SimpleDraweeView) findViewById(R.id.pic_user_head);
        userNameText = (TextView) findViewById(R.id.pic_user_name);
        likeCountText = (TextView) findViewById(R.id.pic_like_count);
        commentCountText = (TextView) findViewById(R.id.pic_comment_count);
        unlockCountText = (TextView) findViewById(R.id.pic_unlock_count);
        levelView = findViewById(R.id.level_view);
        shareButton = findViewById(R.id.pic_share);

        userHead.setOnClickListener(this);
        // TextUtils.isEmpty is true for null as well as "", so the poster is used whenever the big
        // logo is missing.
        if (!TextUtils.isEmpty(user.getLogo_big())) {
            userHead.setImageURI(Uri.parse(user.getLogo_big()));
        } else {

            userHead.setImageURI(Uri.parse(user.getPoster()));
        }
        userNameText.setText(user.getNickname());
        findViewById(R.id.comment_input_cancel_button).setOnClickListener(this);
        findViewById(R.id.comment_input_send_button).setOnClickListener(this);
        commentInputContainer = findViewById(R.id.edit_comment_container);
        commentEditText = (EditText) findViewById(R.id.edit_comment);
        commentNumText = (TextView) findViewById(R.id.tv_num_comment);
        commentEditText.addTextChangedListener(new CommentTextWatcher(this));
        backgroundView = findViewById(R.id.background_vague);
        commentRecycler.addOnScrollListener(new CommentListListener(this));

        ageText = (TextView) findViewById(R.id.pic_user_age);
        constellationText = (TextView) findViewById(R.id.pic_user_constellation);
        constellationText.setText(user.getConstellation());
        ageText.setText(String.valueOf(user.getAge()));
        ageText.setCompoundDrawablesWithIntrinsicBounds(user.isMan() ? R.drawable.nan_3x : R.drawable.nv_3x, 0, 0, 0);

        // Integer.valueOf throws NumberFormatException unless level_desc is a decimal integer
        // string.
        LevelUtil.showLevel(this, levelView, Integer.valueOf(user.getLevel_desc()));
        moreButton = findViewById(R.id.btn_more);
    }

    /**
     * Runs only after a detail reply whose picture is not null, so every picDetail.picture read
     * below is safe to make.
     */
    private void bindData() {
        commentCountText.setText(String.valueOf(picDetail.picture.comment_count));
        likeCountText.setText(String.valueOf(picDetail.picture.like_count));

        // Free pictures hide the unlock count and keep sharing; paid ones keep the unlock count
        // and hide the share button.
        if (picDetail.picture.price == 0) {
            unlockCountText.setVisibility(View.GONE);
        } else {
            shareButton.setVisibility(View.GONE);
        }

        unlockCountText.setText(String.valueOf(picDetail.picture.purchase_user_count));

        // Liked when the signed-in user's uid is in the picture's like_user list.
        liked = picDetail.picture.like_user.contains(HeydoApplication.instance.getUserInfo().getUser().get_uid());

        likeCountText.setCompoundDrawablesWithIntrinsicBounds(liked ? R.drawable.yizan : R.drawable.weizan, 0, 0, 0);

        // picDetail.data may hold no list, and an empty list keeps the adapter and the comment
        // insert in REQ_COMMENT working.
        if (comments == null) {
            comments = new ArrayList<>();
        }

        // The activity is passed as the item click listener, so taps on comment rows reach
        // onItemClick.
        commentAdapter = new CommentAdapter(this, comments, picDetail.picture, this);
        commentRecycler.setLayoutManager(new LinearLayoutManager(this));
        commentRecycler.setAdapter(commentAdapter);

        likeCountText.setOnClickListener(this);
        commentCountText.setOnClickListener(this);
        unlockCountText.setOnClickListener(this);
        shareButton.setOnClickListener(this);

        loadImage(picDetail.picture.picture_url);

        // Only the uploader sees the more button, whose dialog offers delete.
        if (!picDetail.picture.user_id.equals(HeydoApplication.instance.getUserInfo().getUser().get_uid())) {//不是自己上传的

            moreButton.setVisibility(View.GONE);
        } else {
            moreButton.setVisibility(View.VISIBLE);
            moreButton.setOnClickListener(this);
        }
    }

    /**
     * These BaseActivity hooks are left empty because onCreate sets the layout and finds the views
     * itself.
     */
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
    protected void initViews(View contentView) {
    }

    /**
     * One listener serves the screen's views and the more dialog's btn_two and btn_cancel, which
     * is why those dialog ids appear here.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pic_back:
                finish();
                break;
            case R.id.pic_user_head:
                IntentUtils.openUserPage(this, user.get_uid());
                break;
            case R.id.comment_input_cancel_button:
                hideCommentInput();
                break;
            case R.id.comment_input_send_button:
                sendComment();
                break;
            case R.id.btn_more:
                showMoreDialog();
                break;
            case R.id.pic_like_count:
                MobclickAgent.onEvent(this, "LikedInPicViewPage");
                requestLike(!liked);
                break;
            case R.id.pic_comment_count:
                showCommentInput();
                break;
            case R.id.pic_unlock_count:
                // Uses the id from the detail reply, not the id from the intent.
                IntentUtils.openPictureBuyers(this, picDetail.picture.id);
                break;
            case R.id.pic_share:
                showShareDialog();
                break;

            // Delete is only requested here; the screen closes in the REQ_DELETE reply, and only
            // on success.
            case R.id.btn_two:
                requestDelete();
                break;
            case R.id.btn_cancel:
                moreDialog.dismiss();
                break;
        }
    }

    /**
     * The dialog is built once and reused: btn_one is hidden and btn_two is relabelled as delete.
     */
    private void showMoreDialog() {
        if (moreDialog == null) {
            moreDialog = new Dialog(this, R.style.dialog_style_bottom);
            moreDialog.setContentView(R.layout.portrait_select_dialog);
            moreDialog.findViewById(R.id.btn_one).setVisibility(View.GONE);

            TextView deleteButton = (TextView) moreDialog.findViewById(R.id.btn_two);
            deleteButton.setText(R.string.delete);
            deleteButton.setOnClickListener(this);

            moreDialog.findViewById(R.id.btn_cancel).setOnClickListener(this);
        }
        moreDialog.show();
    }

    /**
     * Built once at full screen width; prepareShareContent runs only on that first build, so later
     * opens reuse the same share text.
     */
    private void showShareDialog() {
        if (shareDialog == null) {
            shareDialog = new Dialog(this, R.style.dialog_style_bottom);
            shareDialog.setContentView(R.layout.share_layout);
            WindowManager.LayoutParams params = shareDialog.getWindow().getAttributes();
            params.width = VersionUtil.getScreenWidth(this);
            shareDialog.getWindow().setAttributes(params);

            prepareShareContent();
            ShareClickListener listener = new ShareClickListener(this);

            shareDialog.findViewById(R.id.share_qq).setOnClickListener(listener);
            shareDialog.findViewById(R.id.share_qzone).setOnClickListener(listener);
            shareDialog.findViewById(R.id.share_weixin).setOnClickListener(listener);
            shareDialog.findViewById(R.id.share_pengyouquan).setOnClickListener(listener);
            shareDialog.findViewById(R.id.share_weibo).setOnClickListener(listener);
            shareDialog.findViewById(R.id.btn_share_close).setOnClickListener(listener);
        }
        shareDialog.show();
    }

    private void prepareShareContent() {
        // The last path segment of the picture URL is used as the name: ".../a/b.jpg" gives
        // "b.jpg", and a URL with no "/" is used whole.
        String[] split = picDetail.picture.picture_url.split("/");
        String name = split[split.length - 1];

        shareText = String.format(ApiUrls.SHARE_PICTURE_URL, name, picDetail.picture.desc);
        shareContents = new String[]{getString(R.string.share_content_1), getString(R.string.share_content_2)};
    }

    /**
     * The input box takes the comment list's place; the keyboard is shown before the edit box is
     * given focus.
     */
    private void showCommentInput() {
        commentRecycler.setVisibility(View.GONE);
        commentInputContainer.setVisibility(View.VISIBLE);
        showKeyboard();
        commentEditText.requestFocus();
    }

    private void hideCommentInput() {
        commentRecycler.setVisibility(View.VISIBLE);
        commentInputContainer.setVisibility(View.GONE);
        hideKeyboard();
    }

    @Override
    public void onRequestSuccess(int requestCode, String result) {
        super.onRequestSuccess(requestCode, result);
        switch (requestCode) {
            case REQ_DETAIL:
                picDetail = ResponseParser.parsePicDetail(result);
                // a deleted picture's reply (status failed) has no picture to show
                if (picDetail.picture == null) {
                    break;
                }
                // The comment list is swapped for the server's list before bindData builds the
                // adapter on it.
                comments = picDetail.data;
                bindData();
                break;
            case REQ_LIKE:
                // A reply that doesn't parse is printed and ignored, leaving the icon, count and
                // liked flag as they were.
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String status = jsonObject.getString("status");
                    if ("success".equals(status)) {
                        likeCountText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.yizan, 0, 0, 0);
                        // The count is changed locally instead of fetched again: 12 likes become
                        // 13.
                        picDetail.picture.like_count = picDetail.picture.like_count + 1;
                        likeCountText.setText(String.valueOf(picDetail.picture.like_count));
                        liked = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case REQ_UNLIKE:
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String status = jsonObject.getString("status");
                    if ("success".equals(status)) {
                        likeCountText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.weizan, 0, 0, 0);
                        // Mirror of the like case: 13 likes become 12, and the icon goes back to
                        // not-liked.
                        picDetail.picture.like_count = picDetail.picture.like_count - 1;
                        likeCountText.setText(String.valueOf(picDetail.picture.like_count));
                        liked = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case REQ_COMMENT:
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String status = jsonObject.getString("status");
                    if ("success".equals(status)) {
                        // The new count comes from the text on screen, "7" becomes "8";
                        // picDetail's comment_count is not changed.
                        commentCountText.setText(String.valueOf(Integer.valueOf(commentCountText.getText().toString()) + 1));
                        PicDetailEntity.CommentEntity entity = new PicDetailEntity.CommentEntity();
                        // The comment text is read from the edit box here, before it is cleared
                        // below, so the order of these steps matters.
                        entity.comment = commentEditText.getText().toString();
                        entity.user = HeydoApplication.instance.getUserInfo().getUser();
                        // Seconds since the epoch, taken from the device clock.
                        entity.created_at = System.currentTimeMillis() / 1000;
                        comments.add(0, entity);
                        if (comments.size() == 1) {
                            commentAdapter.notifyItemChanged(0);
                        } else {
                            commentAdapter.notifyItemInserted(0);
                        }
                        commentEditText.setText("");
                        hideCommentInput();

                        // The Comment event carries the local date as year-month-day under the
                        // "time" key.
                        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd");
                        HashMap<String, String> map = new HashMap<>();
                        map.put("time", inputFormat.format(new Date()));
                        Logger.e("jdoe", inputFormat.format(new Date()));
                        MobclickAgent.onEvent(this, "Comment", map);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case REQ_DELETE:
                try {
                    JSONObject object = new JSONObject(result);
                    if ("success".equals(object.getString("status"))) {
                        // The deleted id goes to the shared PicListObservable before the screen
                        // closes.
                        PicListObservable.getInstance().notifyPictureDeleted(picDetail.picture.id);
                        finish();
                    }
                } catch (JSONException e) {
                    // Unlike the other cases, a delete reply that doesn't parse is thrown again as
                    // a RuntimeException.
                    throw new RuntimeException(e);
                }
                break;
        }
    }

    /**
     * Failures get only the base class handling; no view here is reset.
     */
    @Override
    public void onRequestFailed(int requestCode, FProtocol.NetDataProtocol.ResponseStatus resStatus, String result) {
        super.onRequestFailed(requestCode, resStatus, result);
    }

    private void requestDetail() {
        // server time estimated from the last sync plus the locally elapsed seconds
        String ts = String.valueOf(HeydoApplication.instance.getServerTimestamp() + (System.currentTimeMillis() / 1000 - HeydoApplication.instance.getLastLaunchTime()));
        // Device id and picture id are signed with ts by SignUtils.sign, which gives the request
        // URL; REQ_DETAIL routes the reply.
        HashMap<String, String> params = new HashMap<>();
        params.put(ParamKeys.DEVICE_ID, DeviceUtils.getGuid());
        params.put(ParamKeys.PICTURE_ID, pictureId);
        String url = SignUtils.sign(ApiUrls.PICTURE_DETAIL, params, ts);

        newRequest().url(url).requestCode(REQ_DETAIL).build().execute();
    }

    private void sendComment() {
        // Empty input sends nothing, and the input box stays open.
        if (!TextUtils.isEmpty(commentEditText.getText())) {
            String ts = String.valueOf(HeydoApplication.instance.getServerTimestamp() + (System.currentTimeMillis() / 1000 - HeydoApplication.instance.getLastLaunchTime()));
            HashMap<String, String> params = new HashMap<>();
            params.put(ParamKeys.DEVICE_ID, DeviceUtils.getGuid());
            params.put(ParamKeys.PICTURE_ID, pictureId);
            params.put(ParamKeys.CONTENT, commentEditText.getText().toString());
            params.put(ParamKeys.REPLY_TO, "");
            String url = SignUtils.sign(ApiUrls.PICTURE_COMMENT, params, ts);
            newRequest().url(url).requestCode(REQ_COMMENT).build().execute();
        }
    }

    private void requestLike(boolean like) {
        String ts = String.valueOf(HeydoApplication.instance.getServerTimestamp() + (System.currentTimeMillis() / 1000 - HeydoApplication.instance.getLastLaunchTime()));
        HashMap<String, String> params = new HashMap<>();
        params.put(ParamKeys.DEVICE_ID, DeviceUtils.getGuid());
        params.put(ParamKeys.PICTURE_ID, pictureId);

        // The flag chooses the endpoint and the request code together, so each reply reaches its
        // own case.
        String url = SignUtils.sign(like ? ApiUrls.PICTURE_LIKE : ApiUrls.PICTURE_UNLIKE, params, ts);
        newRequest().url(url).requestCode(like ? REQ_LIKE : REQ_UNLIKE).build().execute();
    }

    private void requestDelete() {
        String ts = String.valueOf(HeydoApplication.instance.getServerTimestamp() + (System.currentTimeMillis() / 1000 - HeydoApplication.instance.getLastLaunchTime()));
        HashMap<String, String> params = new HashMap<>();
        params.put(ParamKeys.DEVICE_ID, DeviceUtils.getGuid());
        params.put(ParamKeys.PICTURE_ID, pictureId);
        String url = SignUtils.sign(ApiUrls.PICTURE_DELETE, params, ts);
        newRequest().url(url).requestCode(REQ_DELETE).build().execute();
    }

    /**
     * The animator and tracker are first created here, after the detail reply, so the null checks
     * in onResume, onPause and onDestroy skip them until then.
     */
    private void loadImage(String url) {
        gestureImage = (GestureImageView) findViewById(R.id.image);
        imageAnimator = new MoveAnimation();
        imageAnimator.setDuration(ANIM_DURATION_MS);
        imageAnimator.setScrollListener(new MoveAnimationListener(this));
        viewTracker = new PictureViewTracker(this, this);
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
                .setProgressiveRenderingEnabled(true)
                .setAutoRotateEnabled(true)
                .build();
        imageDataSource = Fresco.getImagePipeline().fetchDecodedImage(request, this);
        // With CallerThreadExecutor the subscriber runs on whichever thread delivers the Fresco
        // result.
        imageDataSource.subscribe(new ImageDataSubscriber(this), CallerThreadExecutor.getInstance());
    }

    /**
     * Resumes the tracker when loadImage has run, and starts Umeng's page timing.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (viewTracker != null) {
            viewTracker.start();
        }

        MobclickAgent.onResume(this);
        MobclickAgent.onPageStart("PicViewPage");

    }


    @Override
    protected void onPause() {
        super.onPause();
        if (viewTracker != null) {
            viewTracker.stop();
        }

        MobclickAgent.onPause(this);
        MobclickAgent.onPageEnd("PicViewPage");


    }


    @Override
    public void onImageMove(float[] gyro, float[] gyroSum) {
        // Only the second component is used, scaled by 50 into a horizontal shift: 0.2 moves the
        // image 10 px. gyro is ignored.
        moveImage(gyroSum[1] * DRAG_SCALE);
    }

    /**
     * Clamps the new x between displayWidth - w/2 and w/2. With a scaled width of 1600 and a
     * display 1080 wide, the range is 280 to 800, so a target of 900 becomes 800. w/2 uses integer
     * division, so a width of 1601 also gives 800. The same animator is reset and reused, and y is
     * kept where it is.
     */
    private void moveImage(float v) {
        float imageX = gestureImage.getImageX();
        imageX += v;

        int w = gestureImage.getScaledWidth();
        int displayWidth = gestureImage.getDisplayWidth();
        int min = -(w / 2) + displayWidth;

        int max = w / 2;

        // keep the image edges inside the display
        if (imageX < min) {
            imageX = min;
        } else if (imageX > max) {
            imageX = max;
        }

        imageAnimator.reset();
        imageAnimator.setTargetX(imageX);
        imageAnimator.setTargetY(gestureImage.getImageY());
        gestureImage.animateTo(imageAnimator);
    }

    /**
     * Only taps on a comment's user head are handled; position indexes the shared comments list.
     */
    @Override
    public void onItemClick(View view, int position) {
        switch (view.getId()) {
            case R.id.pic_comment_user_head:
                IntentUtils.openUserPage(this, comments.get(position).user.get_uid());
                break;
        }
    }

    /**
     * Returns whether the input method hid the keyboard.
     */
    public boolean hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        return imm.hideSoftInputFromWindow(commentEditText.getWindowToken(), 0);
    }

    public void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        imm.showSoftInput(commentEditText, InputMethodManager.SHOW_FORCED);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    private final int keyboardHideOffset = 70;

    /**
     * A bottom that grows by more than 80 px, e.g. from 1100 to 1920, hides the input; smaller
     * shifts are ignored. It also runs when the input is already hidden.
     */
    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // the layout grew back, so the soft keyboard was closed
        if (bottom - oldBottom > 80) {
            hideCommentInput();
        }
    }

    int state = 0;

    /**
     * userHead's visibility stands for the whole overlay, which is shown or hidden as one group.
     */
    private void toggleViews() {
        if (userHead.getVisibility() == View.GONE) {
            showViews();
        } else {
            hideViews();
        }
    }

    /**
     * The share, more, level, age and constellation views are not touched here.
     */
    private void hideViews() {
        backButton.setVisibility(View.GONE);
        userHead.setVisibility(View.GONE);
        userNameText.setVisibility(View.GONE);
        backgroundView.setVisibility(View.GONE);
        commentRecycler.setVisibility(View.GONE);
        likeCountText.setVisibility(View.GONE);
        commentCountText.setVisibility(View.GONE);
        unlockCountText.setVisibility(View.GONE);
    }

    private void showViews() {
        backButton.setVisibility(View.VISIBLE);
        userHead.setVisibility(View.VISIBLE);
        userNameText.setVisibility(View.VISIBLE);
        backgroundView.setVisibility(View.VISIBLE);
        commentRecycler.setVisibility(View.VISIBLE);
        likeCountText.setVisibility(View.VISIBLE);
        commentCountText.setVisibility(View.VISIBLE);
        unlockCountText.setVisibility(View.VISIBLE);
    }

    /**
     * Closing the data source releases the Fresco fetch; the tracker is stopped and its timer
     * cancelled.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (imageDataSource != null) {
            imageDataSource.close();
        }
        if (viewTracker != null) {
            viewTracker.stop();
            viewTracker.cancelTimer();
        }
        bitmap = null;
    }

    /**
     * Passes results on to UMShareAPI so the Umeng share SDK receives callbacks from the screens
     * it opens.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    private int animDuration = 700;
    private float scaleFactor = 0.5f;
}
