/*
 * Runs the screen where a user sets up a voice-chat listing: a price, a recorded voice intro and
 * up to five private pictures, and then opens or cancels the listing. onCreate starts three
 * requests at once: the last listing info, an upload token and the picture list. Each reply comes
 * back through onRequestSuccess, keyed by a task code, and updates the shared fields and views.
 * Adding a picture runs through dialogs, then the camera or gallery, then a preview screen, then
 * an upload of a compressed temp file, and ends with a server call. picList and the children of
 * privateImageContainer are kept in the same order, with the add button always last. Opening or
 * cancelling a listing sends an app broadcast, and the finish or exit broadcasts close the screen.
 */
package com.jt.iwala.find.audio.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.f1llib.requestdata.FProtocol;
import com.f1llib.utils.Logger;
import com.f1llib.utils.VersionUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.jt.iwala.HeydoApplication;
import com.jt.iwala.audio.ui.PrivatePicPreviewActivity;
import com.jt.iwala.R;
import com.jt.iwala.core.api.Constants;
import com.jt.iwala.core.api.Constants.ApiUrls;
import com.jt.iwala.core.api.Constants.ParamKeys;
import com.jt.iwala.core.base.ui.BaseActivity;
import com.jt.iwala.core.base.widget.CommonDialog;
import com.jt.iwala.core.utils.ToastUtils;
import com.jt.iwala.core.utils.DeviceUtils;
import com.jt.iwala.data.parser.ResponseParser;
import com.jt.iwala.find.audio.entity.AudioLastInfoEntity;
import com.jt.iwala.find.audio.entity.AudioOrderEntity;
import com.jt.iwala.find.audio.presents.AudioHelper;
import com.jt.iwala.find.audio.presents.AudioMediaUtils;
import com.jt.iwala.util.FileUtils;
import com.jt.iwala.util.ImageUtils;
import com.jt.iwala.util.SignUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 挂单
 */
public class AudioRoomCreateActivity extends BaseActivity implements OnClickListener {

    /**
     * Request codes passed to newRequest() and matched in onRequestSuccess and onRequestFailed.
     * They must stay distinct, because a reply is routed only by this number.
     */
    private static final int TASK_LAST_INFO = 1;
    private static final int TASK_CREATE_ORDER = 2;
    private static final int TASK_CANCEL_ORDER = 3;
    private static final int TASK_UPDATE_PRICE = 4;
    private static final int TASK_RESERVED_5 = 5;
    private static final int TASK_UPLOAD_TOKEN = 6;
    private static final int TASK_PICTURE_LIST = 7;
    private static final int TASK_ADD_PICTURE = 8;
    private static final int TASK_UPDATE_PICTURE = 9;
    private static final int TASK_DELETE_PICTURE = 16;

    private static final int PRICE_TYPE_PAID = 1;
    private static final int PRICE_TYPE_FREE = 2;

    private View refreshButton;
    private ImageView addImageButton;
    private LinearLayout privateImageContainer;
    private TextView helloTitleText;
    private TextView orderPriceText;
    private TextView orderPriceTitleText;
    private ImageView playRecordButton;
    private ImageView recordButton;
    private TextView hangButton;
    /**
     * True while a playback started from this screen is running. It is cleared by a second tap, by
     * completionListener and by errorListener, and it picks the play or pause icon.
     */
    private boolean isPlaying;


    /**
     * Price of the listing. A value of 0 is shown as free text instead of a unit price.
     */
    private int orderPrice;
    private String recordUrl;
    private int recordDuration;
    /**
     * Id of the open listing on the server. When it is empty, no listing is known, and the price
     * update in onActivityResult is skipped.
     */
    private String orderId;
    /**
     * Whether the listing is open. It decides whether the hang button cancels or places an order,
     * and how refreshOrderButton styles it.
     */
    private boolean isOpen;

    private Dialog selectDialog;
    private Dialog pictureSourceDialog;
    private Dialog editDialog;
    private TextView firstOptionText;
    private TextView secondOptionText;

    /**
     * These are compile-time constants, so they can be switch labels in onActivityResult. They
     * must not collide with the literal request codes 1 and 2 used there for the price and record
     * screens.
     */
    private final int cameraRequestCode = 3;
    private final int pickRequestCode = 4;
    private final int previewRequestCode = 5;
    /**
     * Source image of the picture being added or changed. It is the camera output URI or the
     * gallery result.
     */
    private Uri pictureUri;

    /**
     * Passed to the preview screen as "picture_is_free". The select dialog sets it, and for a
     * change it is taken from the existing picture's price being 0.
     */
    private boolean isFreePicture;
    /**
     * Price handed to the preview screen. It is only assigned in the change path, so for a new
     * picture it keeps whatever value was last set.
     */
    private int pendingPrice;
    /**
     * Chooses between inserting a new picture (true) and replacing the one at selectedIndex
     * (false) when the preview returns. It also gates view creation in addPictureView, which is
     * why it starts as true for the first list load.
     */
    private boolean addingNew = true;
    /**
     * Token from TASK_UPLOAD_TOKEN, used for the upload after preview. The upload passes its
     * current value, which is null until that reply has arrived.
     */
    private String uploadToken;
    /**
     * Pictures in display order. Index i here matches child i of privateImageContainer, and
     * replacePicture, deleteSelectedPicture and the tile click handlers rely on that match.
     */
    private List<AudioOrderEntity.PicSimpleEntity> picList = new ArrayList<>();
    /**
     * Target index for the next insert, replace or delete. The select dialog sets it for new
     * pictures, and a tile click sets it for existing ones.
     */
    private int selectedIndex;

    /**
     * The compressed copy lives at getFilesDir() plus this name. Camera and gallery picks both
     * overwrite it, and the upload after preview reads it.
     */
    private final String tempFileName = "/temp.jpg";

    /**
     * The camera writes its photo here through EXTRA_OUTPUT, and the camera branch of
     * onActivityResult reads it back.
     */
    public static Uri tempPhotoUri = Uri.parse("file:///sdcard/temp.jpg");
    public static final String IWALA_DIR = Environment.getExternalStorageDirectory() + "/iwala/";
    private CommonDialog dialogUnused;
    private CommonDialog tipDialog;
    private List<AudioOrderEntity.PicSimpleEntity> unusedList;
    private boolean unusedFlag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views and dialogs must exist before the requests go out, because the replies write into
        // them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_audio_room_activity);
        initViews();
        requestUserAudioInfo();
        requestUploadToken();
        requestPictureList();
        // Paired with unregisterFinishReceiver in onDestroy.
        registerFinishReceiver();
    }

    /**
     * Binds the fixed views and builds the add-picture tile in code. The tile has no view id, so
     * onClick recognises it by identity.
     */
    private void initViews() {
        //挂单按钮
        hangButton = (TextView)findViewById(R.id.button_is_hang);
        hangButton.setOnClickListener(this);
        hangButton.setSelected(false);
        findViewById(R.id.layout_order_price).setOnClickListener(this);
        orderPriceText = (TextView)findViewById(R.id.tv_order_price);
        playRecordButton = (ImageView) findViewById(R.id.button_play_record);
        playRecordButton.setOnClickListener(this);
        recordButton = (ImageView) findViewById(R.id.button_record);
        recordButton.setOnClickListener(this);
        addImageButton = new ImageView(this);
        // Five tiles share one row. For example, on a 1080 px screen where dip2px(48) gives 144,
        // each tile is (1080 - 144) / 5 = 187 px square.
        int width = (VersionUtil.getScreenWidth(this) - VersionUtil.dip2px(this, 48)) / 5;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, width);
        addImageButton.setLayoutParams(params);
        addImageButton.setImageResource(R.drawable.tianjitupian);
        addImageButton.setOnClickListener(this);
        privateImageContainer = (LinearLayout) findViewById(R.id.private_image_container);

        initTitleBar();
        initDialogs();

        refreshButton = findViewById(R.id.private_image_refresh_button);
        refreshButton.setOnClickListener(this);
        helloTitleText = (TextView)findViewById(R.id.tv_str_audio_hello);
        orderPriceTitleText = (TextView)findViewById(R.id.tv_str_order_price);
        // The span covers only index 4 to 5. That is the appended asterisk only when the title
        // string is four characters long.
        SpannableStringBuilder orderPriceTitle = new SpannableStringBuilder(getString(R.string.str_order_price) +"*");
        SpannableStringBuilder helloTitle = new SpannableStringBuilder(getString(R.string.str_audio_hello) +"*");
        ForegroundColorSpan fcs = new ForegroundColorSpan(0xffe72a2e);
        orderPriceTitle.setSpan(fcs,4,5, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        helloTitle.setSpan(fcs,4,5, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
    }

    private void initTitleBar() {
        findViewById(R.id.btn_back).setOnClickListener(this);
        ((TextView)findViewById(R.id.tv_title_bar)).setText(R.string.str_audio_chat);
    }

    /**
     * All three dialogs use the same layout with btn_one, btn_two and btn_cancel. Each one
     * relabels the buttons and adds its own listener that switches on those ids.
     */
    private void initDialogs() {
        OnClickListener selectListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.btn_one:
                        isFreePicture = false;
                        selectDialog.dismiss();
                        pictureSourceDialog.show();
                        // A new paid picture is appended at the end of the list.
                        if (addingNew) {
                            selectedIndex = picList.size();
                        }
                        break;
                    case R.id.btn_two:
                        isFreePicture = true;
                        selectDialog.dismiss();
                        pictureSourceDialog.show();
                        if (addingNew) {
                            // A new free picture goes before an existing paid one, so the paid
                            // picture stays last. For example, with [free, free, paid] and a size
                            // of 3, the index is 2 and the paid picture moves to 3.
                            if (hasPaidPicture()) {
                                selectedIndex = picList.size()-1;
                            } else {
                                selectedIndex = picList.size();
                            }
                        }
                        break;
                    case R.id.btn_cancel:
                        selectDialog.dismiss();
                        break;
                }

            }
        };
        OnClickListener pictureSourceListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.btn_one:
                        // The camera is launched only when external storage is mounted, since its
                        // output goes to tempPhotoUri on that storage.
                        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, tempPhotoUri);
                            startActivityForResult(intent, cameraRequestCode);
                        } else {
                            ToastUtils.show(AudioRoomCreateActivity.this, "请确认已经插入SD卡");
                        }
                        pictureSourceDialog.dismiss();
                        break;
                    case R.id.btn_two:
                        Intent intent = new Intent(Intent.ACTION_PICK);
                        intent.setType("image/*");
                        startActivityForResult(intent, pickRequestCode);
                        pictureSourceDialog.dismiss();
                        break;
                    case R.id.btn_cancel:
                        pictureSourceDialog.dismiss();
                        break;
                }
            }
        };
        OnClickListener editListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.btn_one:
                        addingNew = false;
                        // Change keeps the free or paid kind of the existing picture and its
                        // price, then goes straight to choosing a picture source.
                        isFreePicture = picList.get(selectedIndex).price == 0;
                        pendingPrice = picList.get(selectedIndex).price;
                        pictureSourceDialog.show();
                        editDialog.dismiss();
                        break;
                    case R.id.btn_two:
                        // Deletion applies to the list, the view and the server together, at
                        // selectedIndex.
                        deleteSelectedPicture();
                        editDialog.dismiss();
                        break;
                    case R.id.btn_cancel:
                        editDialog.dismiss();
                        break;
                }
            }
        };

        selectDialog = new Dialog(this, R.style.dialog_style_bottom);
        selectDialog.setContentView(R.layout.portrait_select_dialog);
        firstOptionText = (TextView) selectDialog.findViewById(R.id.btn_one);
        secondOptionText = (TextView) selectDialog.findViewById(R.id.btn_two);
        firstOptionText.setText(R.string.str_release_paid_picture);
        secondOptionText.setText(R.string.str_release_free_picture);
        firstOptionText.setOnClickListener(selectListener);
        secondOptionText.setOnClickListener(selectListener);
        selectDialog.findViewById(R.id.btn_cancel).setOnClickListener(selectListener);

        pictureSourceDialog = new Dialog(this, R.style.dialog_style_bottom);
        pictureSourceDialog.setContentView(R.layout.portrait_select_dialog);
        pictureSourceDialog.findViewById(R.id.btn_one).setOnClickListener(pictureSourceListener);
        pictureSourceDialog.findViewById(R.id.btn_two).setOnClickListener(pictureSourceListener);
        pictureSourceDialog.findViewById(R.id.btn_cancel).setOnClickListener(pictureSourceListener);

        editDialog = new Dialog(this, R.style.dialog_style_bottom);
        editDialog.setContentView(R.layout.portrait_select_dialog);
        TextView btnChg = (TextView) editDialog.findViewById(R.id.btn_one);
        TextView btnDel = (TextView) editDialog.findViewById(R.id.btn_two);
        btnChg.setText(R.string.str_change);
        btnDel.setText(R.string.str_delete_private_image);
        btnChg.setOnClickListener(editListener);
        btnDel.setOnClickListener(editListener);
        editDialog.findViewById(R.id.btn_cancel).setOnClickListener(editListener);
    }

    private void requestUserAudioInfo() {
        // Estimates the current server time in seconds as the server timestamp plus the local
        // seconds passed since last launch. For example, a server stamp of 1000, a launch at 900
        // and now at 950 give 1050.
        String serverTime = String.valueOf(HeydoApplication.instance.getServerTimestamp()
                + (System.currentTimeMillis() / 1000 - HeydoApplication.instance.getLastLaunchTime()));
        HashMap<String, String> params = new HashMap<String, String>();
        params.put(ParamKeys.GUID, DeviceUtils.getGuid());
        // Only this request sends the user's uid. The other requests in this class identify the
        // caller only by guid.
        params.put(ParamKeys.UID, HeydoApplication.instance.getUserInfo().getUser().get_uid());
        String url = SignUtils.sign(ApiUrls.AUDIO_LAST_INFO, params, serverTime);
        newRequest().url(url).requestCode(TASK_LAST_INFO).build().execute();
    }

    private void requestPictureList() {
        String serverTime = String.valueOf(HeydoApplication.instance.getServerTimestamp()
                + (System.currentTimeMillis() / 1000 - HeydoApplication.instance.getLastLaunchTime()));
        HashMap<String, String> params = new HashMap<String, String>();
        params.put(ParamKeys.GUID, DeviceUtils.getGuid());
        String url = SignUtils.sign(ApiUrls.PRIVATE_PICTURE_LIST, params, serverTime);
        newRequest().url(url).requestCode(TASK_PICTURE_LIST).build().execute();
    }

    /**
     * Registers a newly uploaded picture with the server, sending its URL and price.
     */
    private void addPicture(AudioOrderEntity.PicSimpleEntity pic) {
        String serverTime = String.valueOf(HeydoApplication.instance.getServerTimestamp() +
                (System.currentTimeMillis() / 1000 - HeydoApplication.instance.getLastLaunchTime()));
        HashMap<String, String> params = new HashMap<>();
        params.put(ParamKeys.GUID, DeviceUtils.getGuid());
        params.put(ParamKeys.PICTURE_URL, pic.picture_url);
        params.put(ParamKeys.PRICE, String.valueOf(pic.price));
        String url = SignUtils.sign(ApiUrls.ADD_PRIVATE_PICTURE, params, serverTime);
        newRequest().url(url).requestCode(TASK_ADD_PICTURE).build().execute();
    }

    /**
     * Sends the replaced picture with its list index as "position", found through indexOf. indexOf
     * is 0-based and returns the first match.
     */
    private void updatePicturePosition(AudioOrderEntity.PicSimpleEntity pic) {
        String serverTime = String.valueOf(HeydoApplication.instance.getServerTimestamp() +
                (System.currentTimeMillis() / 1000 - HeydoApplication.instance.getLastLaunchTime()));
        HashMap<String, String> params = new HashMap<>();
        params.put(ParamKeys.GUID, DeviceUtils.getGuid());
        params.put(ParamKeys.PICTURE_URL, pic.picture_url);
        params.put(ParamKeys.PRICE, String.valueOf(pic.price));
        params.put("position", String.valueOf(picList.indexOf(pic)));
        String url = SignUtils.sign(ApiUrls.UPDATE_PRIVATE_PICTURE, params, serverTime);
        newRequest().url(url).requestCode(TASK_UPDATE_PICTURE).build().execute();
    }

    /**
     * Tells the server which slot was removed.
     */
    private void reportPictureDeleted(int index) {
        String serverTime = String.valueOf(HeydoApplication.instance.getServerTimestamp() +
                (System.currentTimeMillis() / 1000 - HeydoApplication.instance.getLastLaunchTime()));
        HashMap<String, String> params = new HashMap<>();
        params.put(ParamKeys.GUID, DeviceUtils.getGuid());
        // The position is sent 1-based. For example, deleting index 0 sends "1".
        params.put("position", String.valueOf(index+1));
        String url = SignUtils.sign(ApiUrls.DELETE_PRIVATE_PICTURE, params, serverTime);
        newRequest().url(url).requestCode(TASK_DELETE_PICTURE).build().execute();
    }

    /**
     * Handles replies by task code. TASK_UPDATE_PRICE, TASK_ADD_PICTURE, TASK_UPDATE_PICTURE and
     * TASK_DELETE_PICTURE have no case here, so their replies change nothing on screen.
     */
    @Override
    public void onRequestSuccess(int taskId, String result) {
        super.onRequestSuccess(taskId, result);
        switch (taskId) {
            case TASK_LAST_INFO:
                AudioLastInfoEntity audioLastInfoEntity = ResponseParser.parseAudioLastInfo(result);
                // With no previous listing, the button is styled from the default fields: closed
                // and without a recording.
                if (TextUtils.isEmpty(audioLastInfoEntity.data.id)){
                    refreshOrderButton();
                } else {
                    orderId = audioLastInfoEntity.data.id;
                    orderPrice = audioLastInfoEntity.data.now_price;
                    isOpen = audioLastInfoEntity.is_open;
                    recordUrl = audioLastInfoEntity.data.listen_url;
                    refreshOrderButton();
                    // Same formatting as the price screen result in onActivityResult: 0 shows the
                    // free text.
                    orderPriceText.setText(orderPrice == 0 ? getString(R.string.str_free) : getString(R.string.str_unit_order_price, orderPrice));
                    playRecordButton.setVisibility(TextUtils.isEmpty(recordUrl) ? View.GONE : View.VISIBLE);
                }
                break;

            case TASK_CREATE_ORDER:
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // A reply without order_id (a failed create) leaves orderId empty. The open
                    // state and broadcast below depend only on orderId being non-empty.
                    orderId = jsonObject.optString("order_id");
                    Logger.e("biwei", "order_id is "+orderId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (!TextUtils.isEmpty(orderId)) {
                    isOpen = true;
                    AudioHelper.speakerEnabled = true;
                    refreshOrderButton();
                    sendBroadcast(new Intent(Constants.AgoraActions.ACTION_ORDER_OPENED));
                }
                break;
            case TASK_CANCEL_ORDER:
                // Cancel success is assumed from any successful reply. The open state, the speaker
                // flag and the broadcast are all reset without reading the result.
                isOpen = false;
                AudioHelper.speakerEnabled = false;
                refreshOrderButton();
                sendBroadcast(new Intent(Constants.AgoraActions.ACTION_ORDER_CANCELED));
                break;

            case TASK_UPLOAD_TOKEN:
                // Stored for the upload that follows the preview screen.
                uploadToken = ResponseParser.parseUploadSign(result);
                break;
            case TASK_PICTURE_LIST:
                // The refresh button is shown only after a failed list load, so a success hides it
                // again.
                refreshButton.setVisibility(View.GONE);
                // Each tile is inserted at its picList index. This works because addingNew is
                // still true on the initial load.
                picList = ResponseParser.parsePictureList(result);
                for (AudioOrderEntity.PicSimpleEntity pic : picList) {
                    addPictureView(pic);
                }
                // The add tile goes in after the pictures, so it stays the last child.
                privateImageContainer.addView(addImageButton);
                break;
        }
    }

    @Override
    public void onRequestFailed(int taskId, FProtocol.NetDataProtocol.ResponseStatus status, String errorMessage) {
        super.onRequestFailed(taskId, status, errorMessage);
        switch (taskId) {
            case TASK_PICTURE_LIST:
                refreshButton.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Styles the hang button from isOpen: a hollow button with a cancel label when open, and a red
     * button with an order label when closed.
     */
    private void refreshOrderButton() {
        if (isOpen) {
            hangButton.setBackgroundResource(R.drawable.iwala_hollow_button);
            hangButton.setText(R.string.str_cancel_order);
            hangButton.setTextColor(0xffe72a2e);
        } else {
            hangButton.setBackgroundResource(R.drawable.iwala_red_button);
            hangButton.setText(R.string.str_gonna_order);
            hangButton.setTextColor(Color.WHITE);
        }
        Logger.e("biwei", "recordUrl is "+recordUrl);
        // The selected state is set exactly when no recording URL is known.
        if(!TextUtils.isEmpty(recordUrl)){
            hangButton.setSelected(false);
        } else {
            hangButton.setSelected(true);
        }
    }

    /**
     * The tip dialog is created on first use and reused afterwards. The subtitle is cleared each
     * time.
     */
    private void showOrderResultDialog(boolean openOrder) {
        if (tipDialog == null) {
            tipDialog = new CommonDialog(this);
        }
        tipDialog.setTitle("提示").setMessage(openOrder? "挂单成功" : "取消挂单成功").setSubMessage(null).setPositiveButton("确定", null).show();
    }

    @Override
    public void onClick(View v) {
        // The add tile has no id, so it is matched by reference before the id switch. Its id then
        // matches no case below.
        if(v==addImageButton) {
            addingNew = true;
            showSelectDialog();
        }
        switch(v.getId()){
            case R.id.btn_back:
                finish();
                break;
            case R.id.button_play_record:
                // Toggles playback. Starting requires a non-empty recordUrl, and the icon follows
                // isPlaying.
                if(isPlaying){
                    AudioMediaUtils.stopPlaying();
                    isPlaying = false;
                    playRecordButton.setImageResource(R.drawable.guadan_bofang);
                } else {
                    if(!TextUtils.isEmpty(recordUrl)){
                        Logger.e("biwei", "recordUrl is "+recordUrl);
                        AudioMediaUtils.playUrl(this, recordUrl, completionListener, errorListener);
                        isPlaying = true;
                        playRecordButton.setImageResource(R.drawable.guadan_zanting);
                    }
                }
                break;
            case R.id.button_record: {
                // Request code 2 is handled in onActivityResult as the recording result.
                startActivityForResult(new Intent(this, AudioRecordActivity.class), 2);
                break;
            }
            case R.id.layout_order_price: {
                Intent intent = new Intent(this, AudioOrderPriceActivity.class);
                // Sends the current price so the price screen can start from it. Its result comes
                // back under request code 1.
                intent.putExtra("orderprice", orderPrice);
                startActivityForResult(intent, 1);
            }
                break;
            case R.id.private_image_refresh_button:
                requestPictureList();
                break;
            case R.id.button_is_hang:
                if (isOpen){
                    cancelOrder();
                } else {
                    placeOrder();
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                Logger.e("biwei", (data==null)+"");
                // A null result, for example from a back press, keeps the old price. The button is
                // still refreshed below.
                if (data != null) {
                    orderPrice = data.getIntExtra("orderprice", 0);
                    orderPriceText.setText(orderPrice == 0 ? getString(R.string.str_free) : getString(R.string.str_unit_order_price, orderPrice));
                }
                // A price change is pushed to the server only while a listing is open and its id
                // is known.
                if (isOpen && !TextUtils.isEmpty(orderId)) {
                    updateOrderPrice(orderPrice);
                }
                refreshOrderButton();
                break;
            case 2:
                if (data != null) {
                    // An empty or missing "recordurl" leaves the previous recording in place.
                    if (!TextUtils.isEmpty(data.getStringExtra("recordurl"))) {
                        recordUrl = data.getStringExtra("recordurl");
                        recordDuration = data.getIntExtra("extra_url_duration", 0);
                        saveRecordUrl(recordUrl);
                        playRecordButton.setVisibility(View.VISIBLE);
                    }
                }
                refreshOrderButton();
                break;
            case cameraRequestCode:
                // A cancelled camera run ends the flow without opening the preview.
                if (resultCode == RESULT_CANCELED) {
                    break;
                }
                // The photo is read from the fixed output URI given to the camera.
                pictureUri = tempPhotoUri;
                if (pictureUri == null) {
                    Bundle extras = data.getExtras();
                    if (null == extras) {
                        break;
                    }
                    Bitmap bm = (Bitmap) extras.get("data");
                    pictureUri = Uri.parse(ImageUtils.saveBitmap(bm));
                }
                // The preview screen gets the source URI, the free flag and the price. It returns
                // the final price under previewRequestCode.
                Intent intent = new Intent(this, PrivatePicPreviewActivity.class);
                intent.putExtra("picture_url", pictureUri);
                intent.putExtra("picture_is_free", isFreePicture);
                intent.putExtra("picture_price", pendingPrice);
                startActivityForResult(intent, previewRequestCode);

                // Compresses the source into the temp file on a background thread while the
                // preview screen is open. The upload after preview reads that file.
                new AsyncTask(){
                    @Override
                    protected Object doInBackground(Object[] params) {
                        String[] paths = (String[]) params;
                        ImageUtils.compressImage(paths[0], paths[1]);
                        return null;
                    }
                }.execute(new String[]{FileUtils.getPath(this, pictureUri), getFilesDir()+tempFileName});
                break;
            case pickRequestCode:
                if (data == null) {
                    break;
                }
                // The gallery returns the chosen image URI in data. A null data means nothing was
                // picked.
                pictureUri = data.getData();
                Intent intent2 = new Intent(this, PrivatePicPreviewActivity.class);
                intent2.putExtra("picture_url", pictureUri);
                intent2.putExtra("picture_is_free", isFreePicture);
                intent2.putExtra("picture_price", pendingPrice);
                startActivityForResult(intent2, previewRequestCode);

                new AsyncTask(){
                    @Override
                    protected Object doInBackground(Object[] params) {
                        String[] paths = (String[]) params;
                        ImageUtils.compressImage(paths[0], paths[1]);
                        return null;
                    }
                }.execute(new String[]{FileUtils.getPath(this, pictureUri), getFilesDir()+tempFileName});
                break;
            case previewRequestCode:
                // A null result from the preview means the picture is dropped before any upload.
                if (data == null) {
                    break;
                }
                // A missing price defaults to 0, which the tiles treat as a free picture.
                int price = data.getIntExtra("picture_price", 0);
                showLoading();
                // Shows loading and uploads the compressed temp file with the stored token. The
                // callback then builds the picture entity from the returned URL and the preview
                // price.
                ImageUtils.uploadImage(this, getFilesDir()+tempFileName, uploadToken, new ImageUtils.ImageCallback() {
                    @Override
                    public void run() {
                        dismissLoading();
                        AudioOrderEntity.PicSimpleEntity picture = new AudioOrderEntity.PicSimpleEntity();
                        picture.picture_url = result.url;
                        picture.price = price;
                        // A new picture is inserted into picList before its view is built, because
                        // addPictureView finds the view position through picList.indexOf.
                        if (addingNew) {
                            picList.add(selectedIndex, picture);
                            addPictureView(picture);
                            addPicture(picture);
                        } else {
                            replacePicture(picture);
                        }
                    }
                }, null, true);
                break;
        }
    }

    /**
     * Resets both options to enabled and then greys out the option that is not allowed.
     */
    private void showSelectDialog() {
        firstOptionText.setTextColor(0xff333333);
        firstOptionText.setClickable(true);
        secondOptionText.setTextColor(0xff333333);
        secondOptionText.setClickable(true);
        // With a paid picture already present, another paid one cannot be picked. With four free
        // pictures, the last slot is kept for a paid one, so free is disabled.
        if (hasPaidPicture()) {
            firstOptionText.setTextColor(0xff999999);
            firstOptionText.setClickable(false);
        } else {
            if (picList.size() == 4) {
                secondOptionText.setTextColor(0xff999999);
                secondOptionText.setClickable(false);
            }
        }
        selectDialog.show();
    }

    /**
     * Returns true as soon as any picture has a non-zero price. An empty list gives false.
     */
    private boolean hasPaidPicture() {
        for (AudioOrderEntity.PicSimpleEntity picture : picList) {
            if (picture.price != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the tile for a picture and inserts it at the picture's picList index. A free picture
     * becomes a bare image view, and a paid one becomes an image with a dark overlay and a price
     * label.
     */
    private void addPictureView(AudioOrderEntity.PicSimpleEntity picture){
        // Tiles are built only in add mode. While a change is in progress, replacePicture updates
        // the existing tile instead.
        if (addingNew) {
            if (picture.price == 0) {
                final SimpleDraweeView picView = new SimpleDraweeView(this);
                int width = (VersionUtil.getScreenWidth(this) - VersionUtil.dip2px(this, 48)) / 5;
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, width);
                params.rightMargin = VersionUtil.dip2px(this, 6);
                // Inserting at the list index keeps container children aligned with picList, with
                // the add tile after them.
                privateImageContainer.addView(picView, picList.indexOf(picture), params);
                ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(picture.picture_url))
                        .setResizeOptions(new ResizeOptions(width, width)).build();
                DraweeController controller = Fresco.newDraweeControllerBuilder().setImageRequest(request)
                        .setOldController(picView.getController()).setControllerListener(new BaseControllerListener<>()).build();
                picView.setController(controller);
                picView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The index is read at click time, so it stays correct after earlier tiles
                        // are inserted or removed.
                        selectedIndex = privateImageContainer.indexOfChild(picView);
                        showEditDialog();
                    }
                });
            } else {
                // A paid tile stacks three full-size layers in a RelativeLayout: the image, a
                // translucent dark layer and a centered price label with a lock icon above it.
                final RelativeLayout container = new RelativeLayout(this);
                int width = (VersionUtil.getScreenWidth(this) - VersionUtil.dip2px(this, 48)) / 5;
                RelativeLayout.LayoutParams fullParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                LinearLayout.LayoutParams parentParams = new LinearLayout.LayoutParams(width, width);
                parentParams.rightMargin = VersionUtil.dip2px(this, 6);
                SimpleDraweeView view = new SimpleDraweeView(this);
                int screenWidth = VersionUtil.getScreenWidth(this);
                ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(picture.picture_url))
                        .setResizeOptions(new ResizeOptions(screenWidth, VersionUtil.dip2px(this, 219))).build();
                DraweeController controller = Fresco.newDraweeControllerBuilder().setImageRequest(request)
                        .setOldController(view.getController()).setControllerListener(new BaseControllerListener<>()).build();
                view.setController(controller);
                container.addView(view, fullParams);
                View bg = new View(this);
                // Alpha 0x32 is 50 out of 255, about 20 percent black over the image.
                bg.setBackgroundColor(0x32000000);
                container.addView(bg, fullParams);
                TextView tv = new TextView(this);
                tv.setText(getString(R.string.str_yinlibi, picture.price));
                tv.setTextColor(Color.WHITE);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                tv.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.th_suo, 0, 0);
                tv.setCompoundDrawablePadding(VersionUtil.dip2px(this, 5));
                tv.setPadding(0, VersionUtil.dip2px(this, 10), 0, 0);
                tv.setGravity(Gravity.CENTER_HORIZONTAL);
                container.addView(tv, fullParams);
                // Same index rule as free tiles, so the container and picList stay in step.
                privateImageContainer.addView(container, picList.indexOf(picture), parentParams);
                container.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectedIndex = privateImageContainer.indexOfChild(container);
                        showEditDialog();
                    }
                });
            }
        }
        // Five pictures is the limit, so the add tile is hidden once the list reaches that size.
        if (picList.size() == 5) {
            addImageButton.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces the picture at selectedIndex in the list and in its tile, then reports it to the
     * server.
     */
    private void replacePicture(AudioOrderEntity.PicSimpleEntity picture){
        picList.set(selectedIndex, picture);
        if (picture.price == 0) {
            // The cast assumes the tile at selectedIndex was built for the same free or paid kind
            // as the new picture. A paid tile's image is child 0 of its RelativeLayout.
            SimpleDraweeView pic = (SimpleDraweeView) privateImageContainer.getChildAt(selectedIndex);
            pic.setImageURI(Uri.parse(picture.picture_url));
        } else {
            ViewGroup group = (ViewGroup) privateImageContainer.getChildAt(selectedIndex);
            SimpleDraweeView pic = (SimpleDraweeView) group.getChildAt(0);
            pic.setImageURI(Uri.parse(picture.picture_url));
        }
        updatePicturePosition(picture);
    }

    /**
     * Removes the same index from picList and the container so the two stay aligned.
     */
    private void deleteSelectedPicture() {
        picList.remove(selectedIndex);
        privateImageContainer.removeViewAt(selectedIndex);
        reportPictureDeleted(selectedIndex);
        // After a removal the count is below five, so the add tile is shown again.
        addImageButton.setVisibility(View.VISIBLE);
    }

    private void showEditDialog() {
        editDialog.show();
    }

    /**
     * Sends the new price for the open listing identified by orderId.
     */
    private void updateOrderPrice(int price) {
        String serverTime = String.valueOf(HeydoApplication.instance.getServerTimestamp()
                + (System.currentTimeMillis() / 1000l - HeydoApplication.instance.getLastLaunchTime()));
        HashMap<String, String> params = new HashMap<String, String>();
        params.put(ParamKeys.GUID, DeviceUtils.getGuid());
        params.put(ParamKeys.ORDER_ID, orderId);
        params.put(ParamKeys.PRICE, String.valueOf(price));
        String url = SignUtils.sign(ApiUrls.UPDATE_ORDER_PRICE, params, serverTime);
        newRequest().url(url).requestCode(TASK_UPDATE_PRICE).build().execute();
    }

    /**
     * Saves the recording URL and its duration in seconds against orderId.
     */
    private void saveRecordUrl(String url) {
        String serverTime = String.valueOf(HeydoApplication.instance.getServerTimestamp()
                + (System.currentTimeMillis() / 1000l - HeydoApplication.instance.getLastLaunchTime()));
        HashMap<String, String> params = new HashMap<String, String>();
        params.put(ParamKeys.GUID, DeviceUtils.getGuid());
        params.put(ParamKeys.ORDER_ID, orderId);
        params.put(ParamKeys.RECORD_URL, url);
        params.put(ParamKeys.DURATION, String.valueOf(recordDuration));
        String requestUrl = SignUtils.sign(ApiUrls.UPDATE_ORDER_RECORD, params, serverTime);
        // This reply is tagged TASK_UPDATE_PRICE, and onRequestSuccess has no case for that code.
        newRequest().url(requestUrl).requestCode(TASK_UPDATE_PRICE).build().execute();
    }

    /**
     * Sends orderId. The state is reset in onRequestSuccess under TASK_CANCEL_ORDER.
     */
    private void cancelOrder(){
        String serverTime = String.valueOf(HeydoApplication.instance.getServerTimestamp()
                + (System.currentTimeMillis() / 1000l - HeydoApplication.instance.getLastLaunchTime()));
        HashMap<String, String> params = new HashMap<String, String>();
        params.put(ParamKeys.GUID, DeviceUtils.getGuid());
        params.put(ParamKeys.ORDER_ID, orderId);
        String url = SignUtils.sign(ApiUrls.CANCEL_ORDER, params, serverTime);
        newRequest().url(url).requestCode(TASK_CANCEL_ORDER).build().execute();
    }

    /**
     * A listing needs a voice intro, so without recordUrl only a toast is shown. Otherwise it
     * sends the current price and recording URL, and orderId is set from the reply.
     */
    private void placeOrder(){
        if(TextUtils.isEmpty(recordUrl)){
            ToastUtils.show(this, "未设置语音介绍");
        } else {
            String serverTime = String.valueOf(HeydoApplication.instance.getServerTimestamp()
                    + (System.currentTimeMillis() / 1000l - HeydoApplication.instance.getLastLaunchTime()));
            HashMap<String, String> params = new HashMap<String, String>();
            params.put(ParamKeys.GUID, DeviceUtils.getGuid());
            params.put(ParamKeys.PRICE, String.valueOf(orderPrice));
            params.put(ParamKeys.RECORD_URL, recordUrl);
            String url = SignUtils.sign(ApiUrls.CREATE_ORDER, params, serverTime);
            newRequest().url(url).requestCode(TASK_CREATE_ORDER).build().execute();
        }
    }

    /**
     * Stops playback and restores the play icon when the recording ends.
     */
    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            AudioMediaUtils.stopPlaying();
            isPlaying = false;
            playRecordButton.setImageResource(R.drawable.guadan_bofang);
        }
    };

    /**
     * Resets the state and icon. Returning false tells MediaPlayer the error was not handled, and
     * MediaPlayer then also calls its completion listener.
     */
    private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            isPlaying = false;
            playRecordButton.setImageResource(R.drawable.guadan_bofang);
            return false;
        }
    };


    /**
     * Listens for the finish and exit broadcasts so this screen can be closed from elsewhere in
     * the app.
     */
    private void registerFinishReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.AgoraActions.ACTION_FINISH);
        filter.addAction(Constants.AgoraActions.ACTION_EXIT);
        registerReceiver(finishReceiver, filter);
    }

    private void unregisterFinishReceiver() {
        unregisterReceiver(finishReceiver);
    }

    /**
     * Both actions close the screen in the same way.
     */
    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Constants.AgoraActions.ACTION_FINISH.equals(intent.getAction())) {
                finish();
            } else if(Constants.AgoraActions.ACTION_EXIT.equals(intent.getAction())){
                finish();
            }
        }
    };

    @Override
    public void onDestroy() {
        // Releases the shared audio player and removes the receiver registered in onCreate.
        super.onDestroy();
        AudioMediaUtils.release();
        unregisterFinishReceiver();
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
    protected void initViews(View view) {

    }

    @Override
    protected void initData() {

    }

    /**
     * Requests a signed upload token for a file id built from the current time in seconds.
     */
    private void requestUploadToken() {
        String fileId = System.currentTimeMillis()/1000 + "";
        String serverTime = String.valueOf(HeydoApplication.instance.getServerTimestamp() +
                (System.currentTimeMillis() / 1000 - HeydoApplication.instance.getLastLaunchTime()));
        HashMap<String, String> params = new HashMap<>();
        params.put("guid", DeviceUtils.getGuid());
        params.put("type", "upload");
        params.put("file_id", fileId);
        // The signature is computed over the GET method, the URL template, these three parameters
        // and the estimated server time.
        String signature = SignUtils.sign("GET", ApiUrls.UPLOAD_TOKEN, params, serverTime);
        // The UPLOAD_TOKEN format string is filled with fileId, guid, serverTime and signature, in
        // that order.
        String url = String.format(ApiUrls.UPLOAD_TOKEN, fileId, DeviceUtils.getGuid(), serverTime, signature);
        newRequest().url(url).requestCode(TASK_UPLOAD_TOKEN).build().execute();
    }

}
