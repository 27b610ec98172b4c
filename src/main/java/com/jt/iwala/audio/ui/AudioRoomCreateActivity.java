/*
 * Screen where a user sets up an audio chat listing and its private pictures. On creation it
 * registers a broadcast receiver and sends three signed requests: current listing info, an upload
 * signature, and the picture list. Each server call builds a parameter map, signs it with a
 * server-adjusted timestamp and tags it with a request code, which routes the reply through
 * onRequestSuccess or onRequestFailed. The fields orderOpen, orderId, recordUrl and orderPrice
 * drive the listing button through refreshOrderButton. The pictures list and the children of
 * imageContainer are kept aligned by index. Camera and gallery results go to a preview screen, and
 * the preview result starts the upload.
 */
package com.jt.iwala.audio.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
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
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.f1llib.utils.VersionUtil;
import com.f1llib.utils.Logger;
import com.f1llib.requestdata.FProtocol;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.jt.iwala.HeydoApplication;
import com.jt.iwala.R;
import com.jt.iwala.find.audio.entity.AudioLastInfoEntity;
import com.jt.iwala.find.audio.entity.AudioOrderEntity;
import com.jt.iwala.audio.presents.AudioPlayer;
import com.jt.iwala.core.api.Constants.AgoraActions;
import com.jt.iwala.core.api.Constants.ApiUrls;
import com.jt.iwala.core.api.Constants.ParamKeys;
import com.jt.iwala.core.base.ui.BaseActivity;
import com.jt.iwala.core.base.widget.PromptDialog;
import com.jt.iwala.core.utils.DeviceUtils;
import com.jt.iwala.core.utils.ToastUtils;
import com.jt.iwala.data.parser.ResponseParser;
import com.jt.iwala.util.FileUtils;
import com.jt.iwala.util.ImageUtils;
import com.jt.iwala.util.SignUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 语音创建界面
 */
public class AudioRoomCreateActivity extends BaseActivity implements OnClickListener {
	/**
	 * Network request codes, matched in onRequestSuccess and onRequestFailed; each value must be
	 * unique among them.
	 */
	private static final int REQUEST_ORDER_INFO = 1;
	private static final int REQUEST_CREATE_ORDER = 2;
	private static final int REQUEST_CANCEL_ORDER = 3;
	private static final int REQUEST_UPDATE_PRICE = 4;
	private static final int REQUEST_PREVIEW = 5;
	private static final int REQUEST_UPLOAD_TOKEN = 6;
	private static final int REQUEST_PICTURE_LIST = 7;
	private static final int REQUEST_PICTURE_ADD = 8;
	private static final int REQUEST_PICTURE_UPDATE = 9;

	/**
	 * Hex 0x10 is 16, so it does not collide with codes 1 to 9.
	 */
	private static final int REQUEST_PICTURE_DELETE = 0x10;

	/**
	 * Activity result codes run through onActivityResult, a separate path from the network codes,
	 * so sharing numbers with them (1 and 2 here) is harmless; among themselves they must differ
	 * from takePhotoRequestCode, galleryRequestCode and previewRequestCode (3, 4, 5).
	 */
	private static final int ORDER_PRICE_REQUEST_CODE = 1;
	private static final int RECORD_REQUEST_CODE = 2;

	// 挂单按钮
	private TextView hangButton;

	/**
	 * Created on first use by showOrderResultDialog and reused afterwards.
	 */
	private PromptDialog messageDialog;

	// 接单价格
	private int orderPrice;

	// 录音上传后的路径，用来传给服务器
	private String recordUrl;

	private String orderId;

	// 服务器是否已经接单
	private boolean orderOpen;
	private ImageView recordButton;
	ImageView playRecordButton;

	// 定价UI
	private TextView helloText, orderPriceLabel, orderPriceText;

	/**
	 * Camera output location; the takePhotoRequestCode branch takes the photo from here rather
	 * than from the returned intent.
	 */
	public static Uri TEMP_PHOTO_URI = Uri.parse("file:///sdcard/temp.jpg");
	public static final String iwalaDirectory = Environment.getExternalStorageDirectory() + "/iwala/";

	// 发布收费、免费照片选择
	Dialog portraitDialog;
	Dialog secondDialog, changeDialog;
	// 一二选择按钮
	private TextView paidButton, freeButton;

	// 添加照片按钮
	private ImageView addImageButton;

	// 日常照片刷新按钮
	private View refreshButton;

	// 上传照片是否免费
	boolean pictureFree;
	// 上传照片的价格
	int picturePrice;

	/**
	 * Package-visible, not private.
	 */
	final int takePhotoRequestCode = 3;
	final int galleryRequestCode = 4;
	private final int previewRequestCode = 5;

	// 上传照片uri
	private Uri pictureUri;
	// 上传照片远程路径
	private String picturePath;

	boolean canAddImage = true;

	/**
	 * Always in the same order as the picture children of imageContainer; addPictureView,
	 * replacePicture and removePicture use one index for both.
	 */
	List<AudioOrderEntity.PicSimpleEntity> pictures = new ArrayList<AudioOrderEntity.PicSimpleEntity>();

	/**
	 * Appended to getFilesDir(); CopyPhotoTask writes here, and the preview branch uploads from
	 * the same path.
	 */
	private final String tempFileSuffix = "/temp.jpg";

	/**
	 * The index that replacePicture and removePicture apply to both pictures and imageContainer.
	 */
	int selectedPosition;

	/**
	 * Holds one child per picture, followed by addImageButton as the last child.
	 */
	LinearLayout imageContainer;

	private List<AudioOrderEntity.PicSimpleEntity> picList;

	private boolean ignored;

	private PromptDialog promptDialog;

    private MediaPlayer.OnCompletionListener completionListener = new PlayerCompletionListener(this);

    private MediaPlayer.OnErrorListener errorListener = new PlayerErrorListener(this);

    /**
     * Play-button toggle state: true after AudioPlayer.play, false after AudioPlayer.stop.
     */
    boolean playing;

    /**
     * Listens for the record-status and price-changed actions; registered in onCreate and
     * unregistered in onDestroy.
     */
    private BroadcastReceiver statusReceiver = new RecordStatusReceiver(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_audio_room_activity);

        // Views must exist before the requests below are sent, because their success handlers
        // write into orderPriceText, hangButton and imageContainer.
        initViews();
        requestAudioInfo();
        requestUploadToken();
        requestPictureList();

        registerStatusReceiver();
    }

	/**
	 * Finds and wires the fixed views, builds the add-picture tile in code, then sets up the title
	 * bar and the three bottom dialogs.
	 */
	private void initViews() {
		hangButton = (TextView) findViewById(R.id.button_is_hang);
		hangButton.setOnClickListener(this);
		hangButton.setSelected(false);
		findViewById(R.id.layout_order_price).setOnClickListener(this);
		orderPriceText = (TextView) findViewById(R.id.tv_order_price);
		playRecordButton = (ImageView) findViewById(R.id.button_play_record);
		playRecordButton.setOnClickListener(this);
		recordButton = (ImageView) findViewById(R.id.button_record);
		recordButton.setOnClickListener(this);

		addImageButton = new ImageView(this);
		// 单个图片宽高
		int width = (VersionUtil.getScreenWidth(this) - VersionUtil.dip2px(this, 48)) / 5;
		// Five square tiles share the screen width minus 48 dp converted by dip2px; for a 1080 px
		// screen where dip2px(48) gives 144, each side is (1080 - 144) / 5 = 187 px.
		LayoutParams layoutParams = new LayoutParams(width, width);
		addImageButton.setLayoutParams(layoutParams);
		addImageButton.setImageResource(R.drawable.tianjitupian);
		addImageButton.setOnClickListener(this);

		imageContainer = (LinearLayout) findViewById(R.id.private_image_container);

		initTitleBar();

		initDialogs();

		refreshButton = findViewById(R.id.private_image_refresh_button);
		refreshButton.setOnClickListener(this);

		helloText = (TextView) findViewById(R.id.tv_str_audio_hello);
		orderPriceLabel = (TextView) findViewById(R.id.tv_str_order_price);
		SpannableStringBuilder orderPriceBuilder = new SpannableStringBuilder(getString(R.string.str_order_price) + "*");
		SpannableStringBuilder helloBuilder = new SpannableStringBuilder(getString(R.string.str_audio_hello) + "*");
		ForegroundColorSpan spanColor = new ForegroundColorSpan(0xffe72a2e);
		orderPriceBuilder.setSpan(spanColor, 4, 5, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		helloBuilder.setSpan(spanColor, 4, 5, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

	}

	// 初始化标题
	private void initTitleBar() {
		findViewById(R.id.btn_back).setOnClickListener(this);
		((TextView) findViewById(R.id.tv_title_bar)).setText(R.string.str_audio_chat);
	}

	/**
	 * Three bottom dialogs share one layout with two option buttons and a cancel button. Each
	 * dialog has its own listener, and its texts are set here as needed.
	 */
	private void initDialogs() {
		PortraitOptionListener selectListener = new PortraitOptionListener(this);
		ChangeOptionListener changeListener = new ChangeOptionListener(this);
		PictureEditListener editListener = new PictureEditListener(this);

		portraitDialog = new Dialog(this, R.style.dialog_style_bottom);
		portraitDialog.setContentView(R.layout.portrait_select_dialog);
		paidButton = (TextView) portraitDialog.findViewById(R.id.btn_one);
		freeButton = (TextView) portraitDialog.findViewById(R.id.btn_two);
		paidButton.setText(R.string.str_release_paid_picture);
		freeButton.setText(R.string.str_release_free_picture);
		paidButton.setOnClickListener(selectListener);
		freeButton.setOnClickListener(selectListener);
		portraitDialog.findViewById(R.id.btn_cancel).setOnClickListener(selectListener);

		// Keeps the layout's default button texts.
		secondDialog = new Dialog(this, R.style.dialog_style_bottom);
		secondDialog.setContentView(R.layout.portrait_select_dialog);
		secondDialog.findViewById(R.id.btn_one).setOnClickListener(changeListener);
		secondDialog.findViewById(R.id.btn_two).setOnClickListener(changeListener);
		secondDialog.findViewById(R.id.btn_cancel).setOnClickListener(changeListener);

		// Shown by showChangeDialog; offers replace and delete for an existing picture.
		changeDialog = new Dialog(this, R.style.dialog_style_bottom);
		changeDialog.setContentView(R.layout.portrait_select_dialog);
		TextView buttonChange = (TextView) changeDialog.findViewById(R.id.btn_one);
		TextView buttonDelete = (TextView) changeDialog.findViewById(R.id.btn_two);
		buttonChange.setText(R.string.str_change);
		buttonDelete.setText(R.string.str_delete_private_image);
		buttonChange.setOnClickListener(editListener);
		buttonDelete.setOnClickListener(editListener);
		changeDialog.findViewById(R.id.btn_cancel).setOnClickListener(editListener);
	}

	/**
	 * Fetches the current listing; the handler fills orderId, orderPrice, orderOpen and recordUrl.
	 */
	private void requestAudioInfo() {
		long localTime = System.currentTimeMillis() / 1000;
		// Estimates server time in seconds by adding the time since launch to the server
		// timestamp: launched at local 1000, server said 5000, now local 1030 gives 5030. Every
		// request below signs with this same estimate.
		long serverTime = localTime - HeydoApplication.instance.getLastLaunchTime()
				+ HeydoApplication.instance.getServerTimestamp();

		HashMap<String, String> params = new HashMap<String, String>();
		params.put(ParamKeys.KEY_GUID, DeviceUtils.getGuid());
		params.put(ParamKeys.KEY_UID, HeydoApplication.instance.getUserInfo().getUser().get_uid());

		String url = SignUtils.sign(ApiUrls.AUDIO_INFO_URL, params, String.valueOf(serverTime));

		newRequest().url(url).requestCode(REQUEST_ORDER_INFO).build().execute();
	}

	/**
	 * Also called by the refresh button, which onRequestFailed shows when this request fails.
	 */
	private void requestPictureList() {
		long localTime = System.currentTimeMillis() / 1000;
		long serverTime = localTime - HeydoApplication.instance.getLastLaunchTime()
				+ HeydoApplication.instance.getServerTimestamp();

		HashMap<String, String> params = new HashMap<String, String>();
		params.put(ParamKeys.KEY_GUID, DeviceUtils.getGuid());

		String url = SignUtils.sign(ApiUrls.PRIVATE_PICTURE_LIST, params, String.valueOf(serverTime));

		newRequest().url(url).requestCode(REQUEST_PICTURE_LIST).build().execute();
	}

	/**
	 * Registers an already uploaded picture URL and its price with the server.
	 */
	final void uploadPicture(AudioOrderEntity.PicSimpleEntity newEntity) {
		long localTime = System.currentTimeMillis() / 1000;
		long serverTime = localTime - HeydoApplication.instance.getLastLaunchTime()
				+ HeydoApplication.instance.getServerTimestamp();

		HashMap<String, String> params = new HashMap<String, String>();
		params.put(ParamKeys.KEY_GUID, DeviceUtils.getGuid());
		params.put(ParamKeys.KEY_PICTURE_URL, newEntity.picture_url);
		params.put(ParamKeys.KEY_PRICE, String.valueOf(newEntity.price));

		String url = SignUtils.sign(ApiUrls.ADD_PRIVATE_PICTURE, params, String.valueOf(serverTime));

		newRequest().url(url).requestCode(REQUEST_PICTURE_ADD).build().execute();
	}

	private void updatePrivatePicture(AudioOrderEntity.PicSimpleEntity newPicture) {
		long localTime = System.currentTimeMillis() / 1000;
		long serverTime = localTime - HeydoApplication.instance.getLastLaunchTime()
				+ HeydoApplication.instance.getServerTimestamp();

		HashMap<String, String> params = new HashMap<String, String>();
		params.put(ParamKeys.KEY_GUID, DeviceUtils.getGuid());
		params.put(ParamKeys.KEY_PICTURE_URL, newPicture.picture_url);
		params.put(ParamKeys.KEY_PRICE, String.valueOf(newPicture.price));
		// Sends the zero-based list index of the entity; for the second picture this is 1.
		params.put("position", String.valueOf(pictures.indexOf(newPicture)));

		String url = SignUtils.sign(ApiUrls.UPDATE_PRIVATE_PICTURE, params, String.valueOf(serverTime));

		newRequest().url(url).requestCode(REQUEST_PICTURE_UPDATE).build().execute();
	}

	/**
	 * Takes the zero-based position that removePicture used on the local list.
	 */
	private void deletePrivatePicture(int position) {
		long localTime = System.currentTimeMillis() / 1000;
		long serverTime = localTime - HeydoApplication.instance.getLastLaunchTime()
				+ HeydoApplication.instance.getServerTimestamp();

		HashMap<String, String> params = new HashMap<String, String>();
		params.put(ParamKeys.KEY_GUID, DeviceUtils.getGuid());
		// Sends the position plus one, so index 1 (the second picture) is sent as 2.
		params.put("position", String.valueOf(position + 1));

		String url = SignUtils.sign(ApiUrls.DELETE_PRIVATE_PICTURE, params, String.valueOf(serverTime));

		newRequest().url(url).requestCode(REQUEST_PICTURE_DELETE).build().execute();
	}

	@Override
	public void onRequestSuccess(int requestCode, String data) {
		super.onRequestSuccess(requestCode, data);

		// Codes with no case here, such as REQUEST_UPDATE_PRICE and the picture add, update and
		// delete codes, fall through to default and change nothing.
		switch (requestCode) {
		case REQUEST_ORDER_INFO:
			AudioLastInfoEntity entity = ResponseParser.parseAudioLastInfo(data);
			// An empty id means no listing exists yet; only the button is refreshed, and the other
			// fields keep their defaults.
			if (TextUtils.isEmpty(entity.data.id)) {
				refreshOrderButton();
				return;
			}

			orderId = entity.data.id;
			orderPrice = entity.data.now_price;
			orderOpen = entity.is_open;
			recordUrl = entity.data.listen_url;
			refreshOrderButton();
			// A price of 0 shows the free label; any other value is formatted with the unit
			// string.
			orderPriceText.setText(orderPrice == 0 ? getString(R.string.str_free) : getString(R.string.str_unit_order_price, orderPrice));

			// 设置播放录音按钮是否显示
			playRecordButton.setVisibility(TextUtils.isEmpty(recordUrl) ? View.GONE : View.VISIBLE);

			break;

		case REQUEST_CREATE_ORDER:
			try {
				JSONObject jsonObject = new JSONObject(data);
				// optString returns an empty string when order_id is missing, and the empty check
				// below then leaves the listing closed.
				orderId = jsonObject.optString("order_id");
				Logger.d("jdoe", "order_id is " + orderId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (!TextUtils.isEmpty(orderId)) {
				orderOpen = true;
				refreshOrderButton();
			}

			break;

		case REQUEST_CANCEL_ORDER:
			orderOpen = false;
			refreshOrderButton();

			break;

		case REQUEST_UPLOAD_TOKEN:
			// The result is later used as the remote target for the picture upload in the preview
			// branch.
			picturePath = ResponseParser.parseUploadSign(data);

			break;

		case REQUEST_PICTURE_LIST:
			refreshButton.setVisibility(View.GONE);
			// Replaces the whole list before adding views, so addPictureView's indexOf gives
			// positions 0 to n-1 in order.
			pictures = ResponseParser.parsePictureList(data);
			for (AudioOrderEntity.PicSimpleEntity picture : pictures) {
				addPictureView(picture);
			}
			// Appended after the pictures so the add tile is always the last child.
			imageContainer.addView(addImageButton);

			break;

		default:
			break;
		}
	}

	@Override
	public void onRequestFailed(int requestCode, FProtocol.NetDataProtocol.ResponseStatus status, String errorMsg) {
		super.onRequestFailed(requestCode, status, errorMsg);

		switch (requestCode) {
		// Only the picture list has a failure path; it reveals the refresh button so the user can
		// retry.
		case REQUEST_PICTURE_LIST:
			refreshButton.setVisibility(View.VISIBLE);

			break;

		default:
			break;
		}
	}

	/**
	 * 刷新挂单按钮状态
	 */
	private void refreshOrderButton() {
		// The look follows orderOpen: a hollow red button to cancel, a filled red one to start.
		if (orderOpen) {
			hangButton.setBackgroundResource(R.drawable.iwala_hollow_button);
			hangButton.setText(R.string.str_cancel_order);
			hangButton.setTextColor(0xffe72a2e);
		} else {
			hangButton.setBackgroundResource(R.drawable.iwala_red_button);
			hangButton.setText(R.string.str_gonna_order);
			hangButton.setTextColor(0xffffffff);
		}
		Logger.d("jdoe", "recordUrl is " + recordUrl);
		// The button is marked selected while no recording exists; placeOrder itself refuses to
		// send when recordUrl is empty.
		if (!TextUtils.isEmpty(recordUrl)) {
			hangButton.setSelected(false);
		} else {
			hangButton.setSelected(true);
		}
	}

	/**
	 * 显示挂单或取消挂单结果提示
	 */
	private void showOrderResultDialog(boolean openOrder) {
		// Both the null listeners make each button simply close the dialog.
		if (messageDialog == null) {
			messageDialog = new PromptDialog(this);
		}
		messageDialog.setTitle("提示").setMessage(openOrder ? "挂单成功" : "取消挂单成功").setCancelListener(null)
				.setPositiveButton("确定", null).show();
	}

	@Override
	public void onClick(View view) {
		// The add tile is built in code and has no id, so after this block the switch below falls
		// to default.
		if (view == addImageButton) {
			canAddImage = true;
			showPictureOptions();
		}

		// Switches on resource ids of views wired in initViews and initTitleBar.
		switch (view.getId()) {
		case R.id.btn_back:
			finish();

			break;

		case R.id.button_is_hang:
			// One button toggles the listing: cancel when open, otherwise create.
			if (orderOpen) {
				cancelOrder();
			} else {
				placeOrder();
			}

			break;

		case R.id.layout_order_price:
			Intent priceIntent = new Intent(this, AudioOrderPriceActivity.class);
			priceIntent.putExtra("orderprice", this.orderPrice);
			startActivityForResult(priceIntent, ORDER_PRICE_REQUEST_CODE);

			break;

		case R.id.button_play_record:
			// The playing flag is the only guard against starting a second playback; with no
			// recordUrl the click does nothing.
			if (!playing) {
				if (!TextUtils.isEmpty(recordUrl)) {
					Logger.d("jdoe", "recordUrl is " + recordUrl);
					// The completion and error listeners are the ones created in the field
					// initialisers.
					AudioPlayer.play(this, recordUrl, completionListener, errorListener);
					playing = true;
					playRecordButton.setImageResource(R.drawable.guadan_zanting);
				} else {
					return;
				}
			} else {
				AudioPlayer.stop();
				playing = false;
				playRecordButton.setImageResource(R.drawable.guadan_bofang);
			}

			break;

		case R.id.button_record:
			Intent recordIntent = new Intent(this, AudioRecordActivity.class);
			startActivityForResult(recordIntent, RECORD_REQUEST_CODE);

			break;

		case R.id.private_image_refresh_button:
			requestPictureList();

			break;

		default:
			break;
		}
	}

    /**
     * Handles returns from the price screen, the recorder, the camera, the gallery and the picture
     * preview.
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case ORDER_PRICE_REQUEST_CODE:
            Logger.d("jdoe", (data == null) + "");
            // A null result leaves orderPrice unchanged.
            if (data != null) {
				orderPrice = data.getIntExtra("orderprice", 0);
				orderPriceText.setText(orderPrice == 0 ? getString(R.string.str_free) : getString(R.string.str_unit_order_price, orderPrice));
			}
			// Only an open listing with a known id gets a server price update; otherwise the price
			// is sent later when placeOrder runs.
			if (orderOpen && !TextUtils.isEmpty(orderId)) {
                updateOrderPrice(orderPrice);
			}
			refreshOrderButton();

			break;

		case RECORD_REQUEST_CODE:
			// A non-empty recordurl extra replaces the stored recording and reveals the play
			// button.
			if (data != null && !TextUtils.isEmpty(data.getStringExtra("recordurl"))) {
				recordUrl = data.getStringExtra("recordurl");
				// As with the price, the recording is pushed to the server only when a listing is
				// open.
				if (orderOpen && !TextUtils.isEmpty(orderId)) {
					uploadRecord(recordUrl);
				}
				playRecordButton.setVisibility(View.VISIBLE);
			}
			refreshOrderButton();

			break;

		case takePhotoRequestCode:
			// 相机拍照成功后处理
			if (resultCode == RESULT_CANCELED) {
				break;
			}

			// The photo is read from the fixed camera path, so the extras branch below runs only
			// when that value is null.
			pictureUri = TEMP_PHOTO_URI;

			if (pictureUri == null) {
				Bundle extras = data.getExtras();
				if (extras == null) {
					break;
				}
				Bitmap bitmap = (Bitmap) extras.get("data");
				String path = ImageUtils.saveBitmap(bitmap);
				pictureUri = Uri.parse(path);
			}

			Intent intent = new Intent(AudioRoomCreateActivity.this, PrivatePicPreviewActivity.class);
			intent.putExtra("picture_url", pictureUri);
			intent.putExtra("picture_is_free", pictureFree);
			intent.putExtra("picture_price", picturePrice);
			startActivityForResult(intent, previewRequestCode);

			// 复制图片到应用目录
			String originPath = FileUtils.getPath(this, pictureUri);
			CopyPhotoTask task = new CopyPhotoTask(this);
			task.execute(originPath, getFilesDir() + tempFileSuffix);

			break;

		case galleryRequestCode:
			// A gallery pick with no intent, such as after the user backs out, does nothing.
			if (data == null) {
				break;
			}

			pictureUri = data.getData();
			Intent galleryIntent = new Intent(AudioRoomCreateActivity.this, PrivatePicPreviewActivity.class);
			galleryIntent.putExtra("picture_url", pictureUri);
			galleryIntent.putExtra("picture_is_free", pictureFree);
			galleryIntent.putExtra("picture_price", picturePrice);
			startActivityForResult(galleryIntent, previewRequestCode);

			// 复制图片到应用目录
			String galleryPath = FileUtils.getPath(this, pictureUri);
			CopyPhotoTask galleryTask = new CopyPhotoTask(this);
			galleryTask.execute(galleryPath, getFilesDir() + tempFileSuffix);

			break;

		case previewRequestCode:
			// 预览后上传图片
			if (data == null) {
				break;
			}

			// The price chosen in the preview, 0 when missing, travels with PriceUploadCallback to
			// the post-upload step.
			int price = data.getIntExtra("picture_price", 0);

			showLoading();
			// Needs picturePath from the upload-signature request and the copied file from
			// CopyPhotoTask; a loading indicator stays up until hideUploading is called.
			ImageUtils.uploadImage(AudioRoomCreateActivity.this, getFilesDir() + tempFileSuffix, picturePath,
					new PriceUploadCallback(this, price), null, true);

			break;

		default:
			break;
		}
	}

	// 显示定价选项
	private void showPictureOptions() {
		// Resets both options to enabled first, because the dialog is reused between clicks.
		paidButton.setTextColor(0xff333333);
		paidButton.setClickable(true);
		freeButton.setTextColor(0xff333333);
		freeButton.setClickable(true);
		// At most one paid picture: once any exists, the paid option is disabled.
		if (hasPaidPicture()) {
			paidButton.setTextColor(0xff999999);
			paidButton.setClickable(false);
		} else if (pictures.size() == 4) {
			freeButton.setTextColor(0xff999999);
			freeButton.setClickable(false);
		}
		portraitDialog.show();
	}

	// 添加显示图片的view
	final void addPictureView(AudioOrderEntity.PicSimpleEntity picture) {
		// When canAddImage is false no view is built, but the five-picture check below still runs.
		if (canAddImage) {
			// A free picture is a bare image tile, while a paid one is a layout with the image as
			// its first child; replacePicture relies on this shape.
			if (picture.price == 0) {
				SimpleDraweeView imageView = new SimpleDraweeView(this);
				int width = (VersionUtil.getScreenWidth(AudioRoomCreateActivity.this) - VersionUtil.dip2px(
						AudioRoomCreateActivity.this, 48))
						/ 5;
				LayoutParams layoutParams = new LayoutParams(width, width);
				layoutParams.rightMargin = VersionUtil.dip2px(this, 6);
				// Inserted at the entity's list index so view order matches the list.
				imageContainer.addView(imageView, pictures.indexOf(picture), layoutParams);
				ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(picture.picture_url))
						.setResizeOptions(new ResizeOptions(width, width)).build();
				DraweeController controller = Fresco.newDraweeControllerBuilder().setImageRequest(request)
						.setOldController(imageView.getController()).setControllerListener(new BaseControllerListener())
						.build();
				imageView.setController(controller);

				imageView.setOnClickListener(new PictureClickListener(this, imageView));
			} else {
				RelativeLayout layout = new RelativeLayout(this);
				int width = (VersionUtil.getScreenWidth(AudioRoomCreateActivity.this) - VersionUtil.dip2px(
						AudioRoomCreateActivity.this, 48))
						/ 5;
				RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				LayoutParams layoutParams = new LayoutParams(width, width);
				layoutParams.rightMargin = VersionUtil.dip2px(this, 6);

				SimpleDraweeView image = new SimpleDraweeView(this);
				ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(picture.picture_url))
						.setResizeOptions(new ResizeOptions(VersionUtil.getScreenWidth(this), VersionUtil.dip2px(this,219))).build();
				DraweeController controller = Fresco.newDraweeControllerBuilder().setImageRequest(request)
						.setOldController(image.getController()).setControllerListener(new BaseControllerListener())
						.build();
				image.setController(controller);
				layout.addView(image, layoutParams2);

				View view = new View(this);
				// A translucent black layer over the paid image, with the price and a lock icon
				// drawn on top.
				view.setBackgroundColor(0x32000000);
				layout.addView(view, layoutParams2);

				TextView textView = new TextView(this);
				textView.setText(getString(R.string.str_yinlibi, picture.price));
				textView.setTextColor(0xffffffff);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
				textView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.th_suo, 0, 0);
				textView.setCompoundDrawablePadding(VersionUtil.dip2px(this, 5));
				textView.setPadding(0, VersionUtil.dip2px(this, 10), 0, 0);
				textView.setGravity(Gravity.CENTER_HORIZONTAL);
				layout.addView(textView, layoutParams2);

				// The width-based params size the tile in the row; the inner children fill it
				// through match-parent params.
				imageContainer.addView(layout, pictures.indexOf(picture), layoutParams);

				layout.setOnClickListener(new PictureClickListener(this, layout));
			}
		}

		// Five is the limit: with five pictures the add tile is hidden, and removePicture shows it
		// again.
		if (pictures.size() == 5) {
			addImageButton.setVisibility(View.GONE);
		}
	}

	// 替换图片
	final void replacePicture(AudioOrderEntity.PicSimpleEntity newEntity) {
		// Updates the list entry before the view, so the update request below finds the new
		// entity's index.
		pictures.set(selectedPosition, newEntity);
		if (newEntity.price == 0) {
			// Assumes the existing child at this index is a bare image tile.
			View imageView = imageContainer.getChildAt(selectedPosition);
			((SimpleDraweeView) imageView).setImageURI(Uri.parse(newEntity.picture_url));
		} else {
			// Assumes the existing child at this index is a layout whose first child is the image.
			View imageView = ((ViewGroup) imageContainer.getChildAt(selectedPosition)).getChildAt(0);
			((SimpleDraweeView) imageView).setImageURI(Uri.parse(newEntity.picture_url));
		}

		updatePrivatePicture(newEntity);
	}

	// 删除图片
	final void removePicture() {
		// List and view are removed at the same index to keep them aligned.
		pictures.remove(selectedPosition);
		imageContainer.removeViewAt(selectedPosition);

		// The server request is sent after the local removal and is not rolled back if it fails.
		deletePrivatePicture(selectedPosition);

		// Removing a picture drops the count below five, so adding is possible again.
		addImageButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Base-class hooks left empty; the layout is set and the views are wired in onCreate instead.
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
	protected void initViews(View view) {
	}

	@Override
	protected void initData() {
	}

	/** For the upload callback (in this package): the upload is over. */
	final void hideUploading() {
		// Closes the loading indicator that the preview branch opened before uploading.
		dismissLoading();
	}

	final void showChangeDialog() {
		changeDialog.show();
	}

	/**
	 * 更新挂单价格
	 * 
	 * @param price
	 */
	private void updateOrderPrice(int price) {
		// Sends the new price for the current orderId; called only when the listing is open.
		long localTime = System.currentTimeMillis() / 1000;
		long serverTime = localTime - HeydoApplication.instance.getLastLaunchTime() + HeydoApplication.instance.getServerTimestamp();

		HashMap<String, String> params = new HashMap<String, String>();
		params.put(ParamKeys.KEY_GUID, DeviceUtils.getGuid());
		params.put(ParamKeys.KEY_ORDER_ID, orderId);
		params.put(ParamKeys.KEY_PRICE, String.valueOf(price));

		String url = SignUtils.sign(ApiUrls.ORDER_PRICE_UPDATE_URL, params, String.valueOf(serverTime));

		newRequest().url(url).requestCode(REQUEST_UPDATE_PRICE).build().execute();
	}

	private void uploadRecord(String url) {
		// Attaches a new recording URL to the current listing; reuses the price-update request
		// code, which onRequestSuccess does not handle.
		long localTime = System.currentTimeMillis() / 1000;
		long serverTime = localTime - HeydoApplication.instance.getLastLaunchTime() + HeydoApplication.instance.getServerTimestamp();

		HashMap<String, String> params = new HashMap<String, String>();
		params.put(ParamKeys.KEY_GUID, DeviceUtils.getGuid());
		params.put(ParamKeys.KEY_ORDER_ID, orderId);
		params.put(ParamKeys.KEY_RECORD_URL, url);

		String url2 = SignUtils.sign(ApiUrls.ORDER_RECORD_URL, params, String.valueOf(serverTime));

		newRequest().url(url2).requestCode(REQUEST_UPDATE_PRICE).build().execute();
	}

	// 取消接单
	private void cancelOrder() {
		// Closes the listing; on success the handler sets orderOpen to false and refreshes the
		// button.
		long localTime = System.currentTimeMillis() / 1000;
		long serverTime = localTime - HeydoApplication.instance.getLastLaunchTime() + HeydoApplication.instance.getServerTimestamp();

		HashMap<String, String> params = new HashMap<String, String>();
		params.put(ParamKeys.KEY_GUID, DeviceUtils.getGuid());
		params.put(ParamKeys.KEY_ORDER_ID, orderId);

		String url = SignUtils.sign(ApiUrls.ORDER_CANCEL_URL, params, String.valueOf(serverTime));

		newRequest().url(url).requestCode(REQUEST_CANCEL_ORDER).build().execute();
	}

	// 开始接单
	private void placeOrder() {
		// A listing cannot be created without a recording; the toast is the only effect then.
		if (TextUtils.isEmpty(recordUrl)) {
			ToastUtils.show(this, "未设置语音介绍");
			return;
		}

		long localTime = System.currentTimeMillis() / 1000;
		long serverTime = localTime - HeydoApplication.instance.getLastLaunchTime() + HeydoApplication.instance.getServerTimestamp();

		HashMap<String, String> params = new HashMap<String, String>();
		params.put(ParamKeys.KEY_GUID, DeviceUtils.getGuid());
		params.put(ParamKeys.KEY_PRICE, String.valueOf(orderPrice));
		params.put(ParamKeys.KEY_RECORD_URL, recordUrl);

		String url = SignUtils.sign(ApiUrls.ORDER_PLACE_URL, params, String.valueOf(serverTime));

		newRequest().url(url).requestCode(REQUEST_CREATE_ORDER).build().execute();
	}

	// 注册广播
	private void registerStatusReceiver() {
		// Both actions go to the same receiver.
		IntentFilter filter = new IntentFilter();
		filter.addAction(AgoraActions.ACTION_RECORD_STATUS);
		filter.addAction(AgoraActions.ACTION_PRICE_CHANGED);
		registerReceiver(statusReceiver, filter);
	}

	// 注销广播
	private void unregisterStatusReceiver() {
		unregisterReceiver(statusReceiver);
	}

	@Override
	public void onDestroy() {
		// Releases the audio player and unregisters the receiver that onCreate registered.
		super.onDestroy();
		AudioPlayer.release();
		unregisterStatusReceiver();
	}

	private void requestUploadToken() {
		// fileId is local epoch seconds, while timestamp uses the server-adjusted estimate.
		String fileId = "" + System.currentTimeMillis() / 1000;
		String timestamp = String.valueOf(HeydoApplication.instance.getServerTimestamp()
				+ (System.currentTimeMillis() / 1000 - HeydoApplication.instance.getLastLaunchTime()));
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("guid", DeviceUtils.getGuid());
		params.put("type", "upload");
		params.put("file_id", fileId);

		// The signature covers the method, the URL template and the parameters for that timestamp.
		String signature = SignUtils.sign("GET", ApiUrls.UPLOAD_TOKEN_URL, params, timestamp);
		// UPLOAD_TOKEN_URL is a format string that takes file id, guid, timestamp and signature in
		// that order.
		String uploadTokenUrl = String.format(ApiUrls.UPLOAD_TOKEN_URL, fileId, DeviceUtils.getGuid(), timestamp, signature);
		newRequest().url(uploadTokenUrl).requestCode(REQUEST_UPLOAD_TOKEN).build().execute();
	}

	// 是否包含收费日常照片
	final boolean hasPaidPicture() {
		// Returns true on the first entry with a non-zero price; an empty list gives false.
		boolean hasPaid = false;
		for (AudioOrderEntity.PicSimpleEntity entity : pictures) {
			if (entity.price != 0) {
				hasPaid = true;
				break;
			}
		}
		return hasPaid;
	}
}
