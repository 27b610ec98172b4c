/*
 * Shows one picture full-screen with its owner's profile, its like, comment and unlock counts and
 * a comment list, and lets the viewer like, comment, share or, as owner, delete it. onCreate reads
 * the picture id and an optional owner from the intent and requests the picture detail.
 * onRequestSuccess tells replies apart by request code: the detail reply either asks for the owner
 * first or binds at once, and bindPicture then starts the image fetch. Like, unlike, comment and
 * delete each send a signed URL with a server-aligned timestamp, and only a "success" status
 * updates the screen and the shared picture-list observable. Once the image is loaded, gyroscope
 * readings pan it sideways, kept within its scaled width.
 */
package com.jt.iwala.find.picture.ui;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.f1llib.requestdata.FProtocol;
import com.f1llib.utils.Logger;
import com.f1llib.utils.VersionUtil;
import com.f1llib.view.rfview.adapter.OnItemClickListener;
import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.jt.iwala.HeydoApplication;
import com.jt.iwala.R;
import com.jt.iwala.core.base.ui.BaseActivity;
import com.jt.iwala.core.api.Constants.ApiUrls;
import com.jt.iwala.core.api.Constants.ParamKeys;
import com.jt.iwala.core.share.ShareUtils;
import com.jt.iwala.core.utils.DeviceUtils;
import com.jt.iwala.core.utils.IntentUtils;
import com.jt.iwala.data.parser.ResponseParser;
import com.jt.iwala.data.model_new.UserEntity;
import com.jt.iwala.find.picture.OrientationTracker;
import com.jt.iwala.find.picture.PicListObservable;
import com.jt.iwala.find.picture.adapter.CommentAdapter;
import com.jt.iwala.picture.entity.PicDetailEntity;
import com.jt.iwala.find.picture.gesture_imageview.GestureImageView;
import com.jt.iwala.find.picture.gesture_imageview.MoveAnimation;
import com.jt.iwala.find.picture.gesture_imageview.ScrollListener;
import com.jt.iwala.util.LevelUtil;
import com.jt.iwala.util.SignUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance is the listener for its own views' clicks, the root view's layout changes,
 * comment-row clicks and orientation readings, so each callback dispatches on view id or request
 * code.
 */
public class PictureDetailActivity_new extends BaseActivity implements View.OnClickListener, View.OnLayoutChangeListener,
        OnItemClickListener, OrientationTracker.OrientationCallback {


    /**
     * Length given to MoveAnimation for each gyro-driven pan step; each new reading resets and
     * restarts it.
     */
    private static final int ANIMATION_DURATION = 100;
    private static final float SCROLL_SCALE = 50.0f;

    private RecyclerView commentList;

    /**
     * Request codes passed to newRequest and matched in onRequestSuccess; each must differ from
     * the others or replies would be handled by the wrong branch.
     */
    private static final int REQUEST_PIC_DETAIL = 1;
    private static final int REQUEST_LIKE = 2;
    private static final int REQUEST_UNLIKE = 3;
    private static final int REQUEST_COMMENT = 4;
    private static final int REQUEST_DELETE = 5;
    /**
     * Used only when the intent carried no user, to fetch the picture owner's profile after the
     * detail reply names the owner id.
     */
    private static final int REQUEST_OWNER = 6;

    private View backButton;
    private SimpleDraweeView userHead;
    private TextView userName;
    private View backgroundVague;

    private TextView likeCountText;
    private TextView commentCountText;
    private TextView unlockCountText;
    private View editCommentContainer;
    private EditText commentEdit;
    private TextView commentNumText;
    private CommentAdapter commentAdapter;
    private Dialog moreDialog;
    private View levelView;
    private TextView userAgeText;
    private TextView constellationText;
    private View moreButton;
    private Dialog shareDialog;
    private View shareButton;
    /**
     * Null until the REQUEST_PIC_DETAIL reply arrives; the like, comment, unlock and share
     * listeners are set in bindPicture, so those clicks can only happen once it holds a picture.
     */
    private PicDetailEntity picDetail;
    /**
     * Picture owner, from the intent extra or the REQUEST_OWNER reply; initViews reads it without
     * a null check, so it must be set first.
     */
    private UserEntity user;
    /**
     * The same list instance is handed to CommentAdapter, so adding to it and then notifying the
     * adapter is how a new comment appears.
     */
    private List<PicDetailEntity.CommentEntity> comments;
    /**
     * Chosen afresh by each share tap as 0 or 1, indexing shareTitles.
     */
    private int shareTitleIndex;
    /**
     * Both built once by prepareShareContent when the share dialog is first created.
     */
    private String[] shareTitles;
    private String shareText;

    /**
     * Whether the signed-in user likes the picture. A like click sends the opposite request, and
     * the flag changes only when that request reports success.
     */
    private boolean liked;
    private int scrollThreshold = 700;
    private float maxAlpha = 0.5f;
    /**
     * Only drives the remaining-characters counter: typing 12 characters shows 70 - 12 = 58.
     * Nothing here stops input beyond it.
     */
    private final int maxCommentLength = 70;

    // image
    private GestureImageView gestureImageView;

    /**
     * Kept so onDestroy can close the pipeline fetch if the activity ends while it is running or
     * holding a result.
     */
    DataSource<CloseableReference<CloseableImage>> imageDataSource;
    private MoveAnimation imageAnimator;
    /**
     * A copy of the decoded frame. Fresco's subscriber bitmap is only valid during the callback,
     * so the view is given this copy instead.
     */
    private Bitmap bitmap;
    /**
     * Created in loadImage, so it stays null until the picture detail is bound; the lifecycle
     * methods check for null for that reason.
     */
    private OrientationTracker pictureHelper;


    /**
     * Sent as the picture id in the detail, like, unlike, comment and delete requests.
     */
    private String pictureId;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Asks for a 16-bit window surface, which halves pixel memory against 32-bit formats.
        getWindow().setFormat(PixelFormat.RGB_565);
        setContentView(R.layout.activity_pic_detail_new);
        pictureId = getIntent().getStringExtra("picture_id");
        user = getIntent().getParcelableExtra("user");
        String pictureUrl = getIntent().getStringExtra("picture_url");
        // A push names the picture alone: the views are set up once its owner is known (REQUEST_OWNER).
        if (user != null) {
            initViews();
        }
        // Sent whether or not the owner is known; the reply decides whether another request is
        // needed before binding.
        loadPicture();
        // Turns off automatic activity tracking in the analytics library, so the onPageStart and
        // onPageEnd calls in onResume and onPause do the page timing.
        MobclickAgent.openActivityDurationTrack(false);
    }

    /**
     * Finds the overlay views, wires the comment input and fills in the owner's avatar, name, age,
     * sign, gender and level. It needs user to be set and runs once, before bindPicture, which
     * uses the views found here.
     */
    private void initViews() {
        View rootView = findViewById(R.id.root_view);
        // onLayoutChange uses the root view's growth at the bottom to notice that the soft
        // keyboard closed.
        rootView.addOnLayoutChangeListener(this);

        commentList = (RecyclerView) findViewById(R.id.pic_info_comment_recycleview);

        backButton = findViewById(R.id.pic_back);

        backButton.setOnClickListener(this);

        userHead = (SimpleDraweeView) findViewById(R.id.pic_user_head);
        userName = (TextView) findViewById(R.id.pic_user_name);

        likeCountText = (TextView) findViewById(R.id.pic_like_count);
        commentCountText = (TextView) findViewById(R.id.pic_comment_count);
        unlockCountText = (TextView) findViewById(R.id.pic_unlock_count);
        levelView = findViewById(R.id.level_view);
        shareButton = findViewById(R.id.pic_share);

        userHead.setOnClickListener(this);

        // The large logo is preferred, and the poster is used when the logo is null or empty.
        if (!TextUtils.isEmpty(user.getLogo_big())) {
            userHead.setImageURI(Uri.parse(user.getLogo_big()));
        } else {
            userHead.setImageURI(Uri.parse(user.getPoster()));
        }
        userName.setText(user.getNickname());

        findViewById(R.id.comment_input_cancel_button).setOnClickListener(this);
        findViewById(R.id.comment_input_send_button).setOnClickListener(this);
        editCommentContainer = findViewById(R.id.edit_comment_container);
        commentEdit = (EditText) findViewById(R.id.edit_comment);
        commentNumText = (TextView) findViewById(R.id.tv_num_comment);
        commentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Counts down from 70 as the user types, and goes negative past the limit.
                commentNumText.setText(String.valueOf(maxCommentLength - s.length()));

            }
        });
        backgroundVague = findViewById(R.id.background_vague);

        // fades in the blurred background while the comment list scrolls
        commentList.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // scrollY is the running sum of vertical scroll deltas since the listener was
                // added, so scrolling back up lowers it again.
                scrollY = scrollY + dy;
                if (scrollY<=1000){
                    // Alpha rises linearly from 0 at offset 0 to 0.5 at offset 1000; an offset of
                    // 400 gives 0.5 * 400 / 1000 = 0.2. Past 1000 the alpha keeps its last value.
                    backgroundVague.setAlpha(0.5f*scrollY/1000);
                }

            }
        });

        userAgeText = (TextView) findViewById(R.id.pic_user_age);
        constellationText = (TextView) findViewById(R.id.pic_user_constellation);

        constellationText.setText(
                user.getConstellation()
        );

        userAgeText.setText(
                String.valueOf(
                        user.getAge()
                )
        );

        // A gender icon is drawn to the left of the age text.
        userAgeText.setCompoundDrawablesWithIntrinsicBounds(
                user.isMan() ? R.drawable.nan_3x : R.drawable.nv_3x,
                0, 0, 0);

        // level_desc must hold an integer string, because Integer.valueOf throws on anything else.
        LevelUtil.showLevel(this, levelView, Integer.valueOf(
                user.getLevel_desc()
        ));

        // Its visibility and click listener are set in bindPicture, which knows whether the viewer
        // owns the picture.
        moreButton = findViewById(R.id.btn_more);

    }

    /**
     * Puts the detail reply on screen: counts, like state, comment list, owner-only menu and the
     * image fetch. It needs picDetail.picture and the views from initViews, so onRequestSuccess
     * calls it only after both exist.
     */
    private void bindPicture() {

        commentCountText.setText(String.valueOf(picDetail.picture.comment_count));
        likeCountText.setText(String.valueOf(picDetail.picture.like_count));
        // A free picture (price 0) hides the unlock count and keeps sharing, while a priced one
        // keeps the unlock count and hides the share button, so exactly one of the two is hidden.
        if (picDetail.picture.price == 0) {
            unlockCountText.setVisibility(View.GONE);
        } else {
            shareButton.setVisibility(View.GONE);
        }
        unlockCountText.setText(String.valueOf(picDetail.picture.purchase_user_count));

        // The viewer counts as a liker when their uid is in the picture's like_user collection.
        liked = picDetail.picture.like_user.contains(
                HeydoApplication.instance.getUserInfo().getUser().get_uid()
        );

        likeCountText.setCompoundDrawablesWithIntrinsicBounds(
                liked ? R.drawable.yizan : R.drawable.weizan,
                0, 0, 0);
        // An empty list stands in when the reply had no comment data, so the adapter and the later
        // add(0, …) in the comment reply still work.
        if (comments == null) {
            comments = new ArrayList<>();
        }
        // The adapter shares comments and reports row clicks back to onItemClick through this
        // activity.
        commentAdapter = new CommentAdapter(this, comments, picDetail.picture, this);
        commentList.setLayoutManager(new LinearLayoutManager(this));
        commentList.setAdapter(commentAdapter);

        // These listeners are attached here rather than in initViews so none of them can fire
        // before picDetail is filled.
        likeCountText.setOnClickListener(this);

        commentCountText.setOnClickListener(this);
        unlockCountText.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        loadImage(picDetail.picture.picture_url);
        // Only the picture's owner sees the more button, which leads to the delete option.
        if (!picDetail.picture.user_id.equals(HeydoApplication.instance.getUserInfo().getUser().get_uid())) {
            moreButton.setVisibility(View.GONE);
        } else {
            moreButton.setVisibility(View.VISIBLE);
            moreButton.setOnClickListener(this);
        }
    }

    /**
     * Handles the activity's own views and also the delete and cancel rows of the more dialog,
     * which register this activity as their listener.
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
                // Sends a like or unlike request; the icon, count and flag change only in the
                // success reply.
                toggleLike(!liked);
                break;

            case R.id.pic_comment_count:
                showCommentInput();
                break;
            case R.id.pic_unlock_count:
                IntentUtils.openPictureBuyers(this, picDetail.picture.id);
                break;
            case R.id.pic_share:
                showShareDialog();
                break;
            // btn_two is the delete row set up in showMoreDialog.
            case R.id.btn_two:
                deletePicture();
                break;
            case R.id.btn_cancel:
                moreDialog.dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * Built on first use and reused. btn_one is hidden, leaving delete and cancel, and both route
     * to onClick.
     */
    private void showMoreDialog() {
        if (moreDialog == null) {
            moreDialog = new Dialog(this, R.style.dialog_style_bottom);
            moreDialog.setContentView(R.layout.portrait_select_dialog);
            moreDialog.findViewById(R.id.btn_one).setVisibility(View.GONE);
            TextView deleteDialogItem = (TextView) moreDialog.findViewById(R.id.btn_two);
            deleteDialogItem.setText(R.string.delete);
            deleteDialogItem.setOnClickListener(this);
            moreDialog.findViewById(R.id.btn_cancel).setOnClickListener(this);
        }
        moreDialog.show();
    }

    /**
     * Built once and reused. The window is stretched to the screen width, and the share text is
     * prepared here, so it reflects picDetail as it was at the first opening.
     */
    private void showShareDialog() {
        if (shareDialog == null) {
            shareDialog = new Dialog(this, R.style.dialog_style_bottom);
            shareDialog.setContentView(R.layout.share_layout);
            WindowManager.LayoutParams params = shareDialog.getWindow().getAttributes();
            params.width = VersionUtil.getScreenWidth(this);
            shareDialog.getWindow().setAttributes(params);
            prepareShareContent();
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.share_qq:
                            // nextInt(2) returns 0 or 1, so one of the two titles is picked at
                            // random for each share.
                            shareTitleIndex = new Random().nextInt(2);
                            ShareUtils.share(SHARE_MEDIA.QQ
                                    , PictureDetailActivity_new.this
                                    , picDetail.picture.picture_url
                                    , picDetail.picture.desc
                                    , shareTitles[shareTitleIndex]
                                    , shareText);
                            shareDialog.dismiss();
                            break;
                        case R.id.share_qzone:

                            shareTitleIndex = new Random().nextInt(2);
                            ShareUtils.share(SHARE_MEDIA.QZONE
                                    , PictureDetailActivity_new.this
                                    , picDetail.picture.picture_url
                                    , picDetail.picture.desc
                                    , shareTitles[shareTitleIndex]
                                    , shareText);
                            shareDialog.dismiss();
                            break;
                        case R.id.share_weixin:

                            shareTitleIndex = new Random().nextInt(2);
                            ShareUtils.share(SHARE_MEDIA.WEIXIN
                                    , PictureDetailActivity_new.this
                                    , picDetail.picture.picture_url
                                    , picDetail.picture.desc
                                    , shareTitles[shareTitleIndex]
                                    , shareText);
                            shareDialog.dismiss();
                            break;
                        case R.id.share_pengyouquan:

                            shareTitleIndex = new Random().nextInt(2);
                            ShareUtils.share(SHARE_MEDIA.WEIXIN_CIRCLE
                                    , PictureDetailActivity_new.this
                                    , picDetail.picture.picture_url
                                    , picDetail.picture.desc
                                    , shareTitles[shareTitleIndex]
                                    , shareText);
                            shareDialog.dismiss();
                            break;
                        case R.id.share_weibo:

                            shareTitleIndex = new Random().nextInt(2);
                            ShareUtils.share(SHARE_MEDIA.SINA
                                    , PictureDetailActivity_new.this
                                    , picDetail.picture.picture_url
                                    , picDetail.picture.desc
                                    , shareTitles[shareTitleIndex]
                                    , shareText);
                            shareDialog.dismiss();
                            break;
                        case R.id.btn_share_close:
                            shareDialog.dismiss();
                            break;
                        default:
                            break;
                    }
                }
            };
            // All six buttons share one listener, which switches on the tapped id.
            shareDialog.findViewById(R.id.share_qq).setOnClickListener(onClickListener);
            shareDialog.findViewById(R.id.share_qzone).setOnClickListener(onClickListener);
            shareDialog.findViewById(R.id.share_weixin).setOnClickListener(onClickListener);
            shareDialog.findViewById(R.id.share_pengyouquan).setOnClickListener(onClickListener);
            shareDialog.findViewById(R.id.share_weibo).setOnClickListener(onClickListener);
            shareDialog.findViewById(R.id.btn_share_close).setOnClickListener(onClickListener);


        }
        shareDialog.show();


    }

    /**
     * Takes the last path segment of the picture URL as the uuid; for ".../pics/abc.jpg" that is
     * "abc.jpg". It fills SHARE_PICTURE_URL with the uuid and then the description, in that order.
     */
    private void prepareShareContent() {
        String[] fragments = picDetail.picture.picture_url.split("/");
        String uuid = fragments[fragments.length - 1];
        shareText = String.format(ApiUrls.SHARE_PICTURE_URL
                , uuid
                , picDetail.picture.desc
        );
        shareTitles = new String[]{
                getString(R.string.share_content_1),
                getString(R.string.share_content_2)
        };

    }

    private void showCommentInput() {
        // The comment list and the input container take turns: showing one hides the other, and
        // hideCommentInput reverses this.
        commentList.setVisibility(View.GONE);
        editCommentContainer.setVisibility(View.VISIBLE);
        showKeyboard();
        commentEdit.requestFocus();


    }

    /**
     * Called from the cancel button, after a comment is sent and when onLayoutChange sees the
     * keyboard close.
     */
    private void hideCommentInput() {
        commentList.setVisibility(View.VISIBLE);
        editCommentContainer.setVisibility(View.GONE);
        hideKeyboard();
    }

    /**
     * Dispatches server replies by request code. Like, unlike, comment and delete act only when
     * the JSON status is "success", and a reply that fails to parse leaves the screen as it was.
     */
    @Override
    public void onRequestSuccess(int requestCode, String result) {
        super.onRequestSuccess(requestCode, result);
        switch (requestCode) {
            case REQUEST_PIC_DETAIL:
                picDetail = ResponseParser.parsePicDetail(result);
                // a deleted picture's reply (status failed) has no picture to show
                if (picDetail.picture == null) {
                    break;
                }
                // Comments are stored before the owner lookup so they are ready when the
                // REQUEST_OWNER reply calls bindPicture.
                comments = picDetail.data;
                if (user == null) {
                    // Binding waits until the owner profile arrives, because initViews needs user.
                    requestUserInfo(REQUEST_OWNER, picDetail.picture.user_id);
                    break;
                }
                bindPicture();
                break;
            case REQUEST_OWNER:
                user = ResponseParser.parseUserEntity(result);
                // Views are built first, so bindPicture finds them.
                initViews();
                bindPicture();
                break;
            case REQUEST_LIKE:
                try {
                    JSONObject json = new JSONObject(result);
                    if ("success".equals(json.getString("status"))) {

                        likeCountText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.yizan, 0, 0, 0);
                        // The count is updated locally instead of reloading the detail, so it can
                        // drift from the server if others like the picture meanwhile.
                        picDetail.picture.like_count++;
                        likeCountText.setText(String.valueOf(picDetail.picture.like_count));
                        liked = true;

                        Bundle bundle = new Bundle();
                        // Tells other screens observing the picture list about the new like count
                        // and state for this picture id; change type 0 is used for like changes.
                        bundle.putInt("pic_change_type", 0);
                        bundle.putInt("pic_like_count", picDetail.picture.like_count);
                        bundle.putBoolean("is_pic_like", true);
                        bundle.putString("pic_id", picDetail.picture.id);
                        PicListObservable.getInstance().notifyPictureChanged(bundle);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case REQUEST_UNLIKE:
                try {
                    JSONObject json = new JSONObject(result);
                    if ("success".equals(json.getString("status"))) {
                        likeCountText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.weizan, 0, 0, 0);
                        picDetail.picture.like_count--;
                        likeCountText.setText(String.valueOf(picDetail.picture.like_count));
                        liked = false;
                        Bundle bundle = new Bundle();
                        bundle.putInt("pic_change_type", 0);
                        bundle.putInt("pic_like_count", picDetail.picture.like_count);
                        bundle.putBoolean("is_pic_like", false);
                        bundle.putString("pic_id", picDetail.picture.id);
                        PicListObservable.getInstance().notifyPictureChanged(bundle);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case REQUEST_COMMENT:
                try {
                    JSONObject json = new JSONObject(result);
                    if ("success".equals(json.getString("status"))) {
                        // The new count is read back from the counter text plus one, not from
                        // picDetail; "5" becomes 6.
                        int commentCount = Integer.valueOf(commentCountText.getText().toString()) + 1;
                        commentCountText.setText(String.valueOf(commentCount));
                        // The new comment is built from the input text, which is still there at
                        // this point, and from the signed-in user. created_at is in epoch seconds.
                        PicDetailEntity.CommentEntity comment = new PicDetailEntity.CommentEntity();
                        comment.comment = commentEdit.getText().toString();
                        comment.user = HeydoApplication.instance.getUserInfo().getUser();
                        comment.created_at = System.currentTimeMillis() / 1000;

                        comments.add(0, comment);
                        // When the list was empty before this comment, row 0 is refreshed;
                        // otherwise a row is inserted at the top.
                        if (comments.size() == 1) {
                            commentAdapter.notifyItemChanged(0);
                        } else {
                            commentAdapter.notifyItemInserted(0);
                        }
                        // Cleared only after the text has been copied into the new comment.
                        commentEdit.setText("");

                        hideCommentInput();

                        // Logs a comment analytics event tagged with today's date in yyyy-MM-dd
                        // form.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        HashMap<String, String> params = new HashMap<>();
                        params.put("time", sdf.format(new Date()));
                        Logger.d("jdoe", sdf.format(new Date()));
                        MobclickAgent.onEvent(this, "Comment", params);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case REQUEST_DELETE:
                try {
                    JSONObject json = new JSONObject(result);
                    if ("success".equals(json.getString("status"))) {
                        // Other screens drop the picture by id before this screen closes.
                        PicListObservable.getInstance().notifyPictureDeleted(picDetail.picture.id);
                        finish();
                    }
                } catch (JSONException e) {
                    // Unlike the other branches, a parse failure here is rethrown and not just
                    // printed.
                    throw new RuntimeException(e);
                }

                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestFailed(int requestCode, FProtocol.NetDataProtocol.ResponseStatus status, String error) {
        super.onRequestFailed(requestCode, status, error);
    }


    private void loadPicture() {
        // The request time is the server timestamp plus the seconds elapsed since the last launch.
        // A server time of 5000 and a launch 30 seconds ago give "5030", which keeps the signature
        // in step with server time even if the device clock is off.
        String currentTimeStamp = String.valueOf(HeydoApplication.instance.getServerTimestamp() + (System.currentTimeMillis() / 1000 - HeydoApplication.instance.getLastLaunchTime()));
        HashMap<String, String> params = new HashMap<>();
        params.put(ParamKeys.DEVICE_ID, DeviceUtils.getGuid());
        params.put(ParamKeys.PICTURE_ID, pictureId);
        // The device id and picture id are signed together with the timestamp into the detail URL.
        String url = SignUtils.sign(ApiUrls.PICTURE_DETAIL
                , params
                , currentTimeStamp);
        newRequest()
                .url(url)
                .requestCode(REQUEST_PIC_DETAIL)
                .build()
                .execute();
    }

    private void sendComment() {
        // An empty input sends nothing, and the cancel and keyboard paths stay as they were.
        if (!TextUtils.isEmpty(commentEdit.getText())) {
            String currentTimeStamp = String.valueOf(HeydoApplication.instance.getServerTimestamp() + (System.currentTimeMillis() / 1000 - HeydoApplication.instance.getLastLaunchTime()));
            HashMap<String, String> params = new HashMap<>();
            params.put(ParamKeys.DEVICE_ID, DeviceUtils.getGuid());
            params.put(ParamKeys.PICTURE_ID, pictureId);
            params.put(ParamKeys.COMMENT, commentEdit.getText().toString());
            params.put(ParamKeys.REPLY_TO, "");
            String url = SignUtils.sign(ApiUrls.COMMENT_PICTURE
                    , params
                    , currentTimeStamp);
            newRequest()
                    .url(url)
                    .requestCode(REQUEST_COMMENT)
                    .build()
                    .execute();

        }
    }


    private void toggleLike(boolean isLike) {
        String currentTimeStamp = String.valueOf(HeydoApplication.instance.getServerTimestamp() + (System.currentTimeMillis() / 1000 - HeydoApplication.instance.getLastLaunchTime()));
        HashMap<String, String> params = new HashMap<>();
        params.put(ParamKeys.DEVICE_ID, DeviceUtils.getGuid());
        params.put(ParamKeys.PICTURE_ID, pictureId);
        // The endpoint and the request code follow isLike, so the reply lands in the matching like
        // or unlike branch.
        String url = SignUtils.sign(isLike ? ApiUrls.LIKE_PICTURE : ApiUrls.UNLIKE_PICTURE
                , params
                , currentTimeStamp);
        newRequest()
                .url(url)
                .requestCode(isLike ? REQUEST_LIKE : REQUEST_UNLIKE)
                .build()
                .execute();

    }

    /**
     * Sent from the owner-only more dialog; the activity closes only after a success reply.
     */
    private void deletePicture() {
        String currentTimeStamp = String.valueOf(HeydoApplication.instance.getServerTimestamp() + (System.currentTimeMillis() / 1000 - HeydoApplication.instance.getLastLaunchTime()));
        HashMap<String, String> params = new HashMap<>();
        params.put(ParamKeys.DEVICE_ID, DeviceUtils.getGuid());
        params.put(ParamKeys.PICTURE_ID, pictureId);
        String url = SignUtils.sign(ApiUrls.DELETE_PICTURE
                , params
                , currentTimeStamp);
        newRequest()
                .url(url)
                .requestCode(REQUEST_DELETE)
                .build()
                .execute();
    }


    /**
     * Sets up the pan animator and orientation tracker, then fetches and decodes the image through
     * Fresco. Called from bindPicture, so gyro panning is wired only after the detail reply.
     */
    private void loadImage(String uri) {

        gestureImageView = (GestureImageView) findViewById(R.id.image);
        imageAnimator = new MoveAnimation();
        imageAnimator.setAnimationDuration(ANIMATION_DURATION);
        // Each animation step moves the image to the interpolated position and redraws it.
        imageAnimator.setMoveAnimationListener(new ScrollListener() {
            @Override
            public void onScroll(float x, float y) {
                gestureImageView.setPosition(x, y);
                gestureImageView.redraw();
            }

        });
        pictureHelper = new OrientationTracker(this, this);

        ImageRequest imageRequest = ImageRequestBuilder
                .newBuilderWithSource(Uri.parse(uri))
                .setProgressiveRenderingEnabled(true)
                .setAutoRotateEnabled(true)
                .build();
        DataSource<CloseableReference<CloseableImage>> dataSource =
                Fresco.getImagePipeline().fetchDecodedImage(imageRequest, this);

        imageDataSource = dataSource;
        // CallerThreadExecutor runs the callbacks on the pipeline's own thread, which is why the
        // view update below is posted with runOnUiThread.
        dataSource.subscribe(new BaseBitmapDataSubscriber() {
            @Override
            public void onNewResultImpl(@Nullable Bitmap decoded) {

                // pixelCount is only used in the log line below.
                int pixelCount = decoded.getWidth() * decoded.getHeight();

                Logger.d("jdoe", "bitmap's width is " + decoded.getWidth() + " bitmap's height " + decoded.getHeight());
                Logger.d("jdoe", "c is " + pixelCount + "count is " + decoded.getByteCount());
                Logger.d("jdoe", "isRecycled " + decoded.isRecycled());

                // The immutable copy (false) outlives the pipeline's bitmap, which may be recycled
                // once this callback returns.
                bitmap = decoded.copy(decoded.getConfig(), false);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        gestureImageView.setImageBitmap(bitmap);

                    }
                });

            }

            @Override
            public void onFailureImpl(DataSource dataSource) {
                // A failed load is only logged, and the image view stays empty.
                Logger.e("asmith", "zzzzzonFailureImplzzzzzzzzzzz " + dataSource);
            }

        }, CallerThreadExecutor.getInstance());

    }


    /**
     * These BaseActivity hooks are left empty because this activity sets its layout in onCreate
     * and builds its views in its own initViews().
     */
    @Override
    protected int getLayoutId() {
        return 0;
    }

    @Override
    protected String getTitleText() {
        return null;
    }

    @Override
    protected void initViews(View layoutView) {

    }

    @Override
    protected void initData() {

    }

    @Override
    public void onResume() {
        super.onResume();
        // The tracker exists only after the image setup, so a resume before the detail reply skips
        // it.
        if (pictureHelper != null) {
            pictureHelper.resume();
        }
        MobclickAgent.onResume(this);
        // Paired with onPageEnd in onPause for the "PicViewPage" timing.
        MobclickAgent.onPageStart("PicViewPage");
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (pictureHelper != null) {
            pictureHelper.stopListening();
        }
        MobclickAgent.onPause(this);
        MobclickAgent.onPageEnd("PicViewPage");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (imageDataSource != null) {
            // Closing releases the pipeline's fetch and any decoded image it still holds.
            imageDataSource.close();
        }
        if (pictureHelper != null) {
            pictureHelper.cancelTimer();
        }
        // Drops the activity's reference to the copied bitmap.
        bitmap = null;

    }

    @Override
    public void onOrientationChanged(float[] gyro, float[] gyroSum) {
        // Only gyro[1] drives the pan, scaled by 50. A reading of 0.02 shifts the image target
        // by 1.0.
        scrollImage(gyro[1] * SCROLL_SCALE);
    }

    //在onOrientationChanged里面移动图片，实现流动效果
    private void scrollImage(float d) {
        // x is the image's centre. With a scaled width of 2000 and a display width of 1080, left =
        // -1000 + 1080 = 80 and right = 1000, so the centre stays between 80 and 1000 and the
        // image keeps covering both screen edges.
        float left, right;
        float x = gestureImageView.getImageX();
        x += d;
        int scaledImageWidth = gestureImageView.getScaledWidth();
        left = -scaledImageWidth / 2 + gestureImageView.getDisplayWidth();
        right = scaledImageWidth / 2;
        //Ensure the current zoomed-in image does not exceed the boundary
        if (x < left) {
            x = left;
        } else if (x > right) {
            x = right;
        }
        // Each reading restarts the animation toward a new target. Y keeps its current value, so
        // the pan is horizontal only.
        imageAnimator.reset();
        imageAnimator.setTargetX(x);
        imageAnimator.setTargetY(gestureImageView.getImageY());
        gestureImageView.animate(imageAnimator);
    }


    /**
     * Only a tap on a commenter's avatar acts. position indexes the same comments list the adapter
     * shows.
     */
    @Override
    public void onItemClick(View view, int position) {
        switch (view.getId()) {
            case R.id.pic_comment_user_head:
                IntentUtils.openUserPage(this, comments.get(position).user.get_uid());
                break;
            default:
                break;
        }
    }
    /**
     * Returns whether the input method reported hiding the keyboard for the comment field's
     * window.
     */
    public boolean hideKeyboard() {
        return ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(commentEdit.getWindowToken(), 0);
    }

    public void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Both a direct show request and a forced toggle are issued to make the keyboard appear
        // for the comment field.
        imm.showSoftInput(commentEdit, InputMethodManager.SHOW_FORCED);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Share results are forwarded to the share SDK so it can finish the share flow.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // A bottom edge that moves down by more than 80 px is taken as the keyboard closing; 700
        // to 1200 gives 500 > 80, so the input is hidden. Shrinking, as when the keyboard opens,
        // gives a negative difference and is ignored.
        if (bottom - oldBottom > 80) {
            hideCommentInput();
        }
    }

    /**
     * The avatar's visibility stands for the state of the whole overlay when deciding whether to
     * show or hide it.
     */
    private void toggleViews() {
        if (userHead.getVisibility() == View.GONE) {
            showViews();
        } else {
            hideViews();
        }
    }

    /**
     * Hides the overlay so only the picture remains; the comment input, the more button and the
     * share button are left as they are.
     */
    private void hideViews() {
        backButton.setVisibility(View.GONE);
        userHead.setVisibility(View.GONE);
        userName.setVisibility(View.GONE);
        backgroundVague.setVisibility(View.GONE);
        commentList.setVisibility(View.GONE);
        likeCountText.setVisibility(View.GONE);
        commentCountText.setVisibility(View.GONE);
        unlockCountText.setVisibility(View.GONE);

    }

    private void showViews() {
        backButton.setVisibility(View.VISIBLE);
        userHead.setVisibility(View.VISIBLE);
        userName.setVisibility(View.VISIBLE);
        backgroundVague.setVisibility(View.VISIBLE);
        commentList.setVisibility(View.VISIBLE);
        likeCountText.setVisibility(View.VISIBLE);
        commentCountText.setVisibility(View.VISIBLE);
        unlockCountText.setVisibility(View.VISIBLE);

    }


    /**
     * Running list scroll offset, updated by the comment list's scroll listener and used for the
     * background alpha.
     */
    private int scrollY = 0;



}
