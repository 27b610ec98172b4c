/*
 * Previews a picture from the "picture_url" Uri extra before it is released, and lets the user
 * pick its price. A free picture hides the price controls and fetches nothing. Otherwise
 * requestPicPrices loads price options into a slide-up panel. There, tapping a row changes only
 * pendingPrice, "ok" copies it into price, and "cancel" resets it. The release button returns
 * price as "picture_price" with RESULT_OK, back returns RESULT_CANCELED, and tapping the picture
 * slides the top and bottom bars in or out.
 */
package com.jt.iwala.audio.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.f1llib.adapter.BaseListAdapter;
import com.f1llib.adapter.ViewHolder;
import com.f1llib.utils.VersionUtil;
import com.f1llib.utils.Logger;
import com.jt.iwala.HeydoApplication;
import com.jt.iwala.R;
import com.jt.iwala.core.base.ui.BaseActivity;
import com.jt.iwala.core.api.Constants.AgoraActions;
import com.jt.iwala.core.api.Constants.ApiUrls;
import com.jt.iwala.core.api.Constants.ParamKeys;
import com.jt.iwala.core.utils.DeviceUtils;
import com.jt.iwala.data.parser.ResponseParser;
import com.jt.iwala.picture.entity.PicPriceEntity;
import com.jt.iwala.find.picture.gesture_imageview.GestureImageView;
import com.jt.iwala.util.SignUtils;

import java.util.HashMap;
import java.util.List;

/**
 * 类描述：私拍图片预览
 */
public class PrivatePicPreviewActivity extends BaseActivity implements View.OnClickListener {
	private View bottomLayout;
	private boolean isFree;
	private Uri pictureUri;
	private TextView picPriceText;
	private View topLayout;
	private View pricePanel;
	private ListView priceList;
	/**
	 * The committed price that the release button returns.
	 */
	private int price;
	private AnimatorSet showBarsAnimator;
	private AnimatorSet hideBarsAnimator;
	private static final int REQUEST_PRICE_LIST=0;
	private GestureImageView pictureView;
	/**
	 * The selection inside the price panel, not yet confirmed. The row marks compare against it.
	 */
	int pendingPrice;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preview_photo);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_release).setOnClickListener(this);
		picPriceText = (TextView) findViewById(R.id.pic_price);
		picPriceText.setOnClickListener(this);
		pictureView = (GestureImageView) findViewById(R.id.picture);
		bottomLayout = findViewById(R.id.bottom_layout);
		isFree=getIntent().getBooleanExtra("picture_is_free",false);
		// A free picture never requests prices, so price keeps its default of 0.
		if(isFree){
			picPriceText.setVisibility(View.GONE);
			bottomLayout.setVisibility(View.GONE);
		}else{
			// When the response arrives, onRequestSuccess overwrites price with the first entry,
			// so the "picture_price" extra only holds until then.
			requestPicPrices();
			price=getIntent().getIntExtra("picture_price",0);
		}
		// The caller must supply the Uri, because getScheme on the next lines dereferences it.
		pictureUri= getIntent().getParcelableExtra("picture_url");
		pictureView.setImageURI(pictureUri);
		Logger.e("zhangsan","pic_url is "+pictureUri.getScheme());
		priceList = (ListView) findViewById(R.id.listview_pic_price);
		pricePanel = findViewById(R.id.price_layout);
		pictureView.setOnClickListener(this);
		topLayout = findViewById(R.id.top_layout);
		// Starts the panel a full screen height below its place, which is where showPricePanel
		// animates from.
		pricePanel.setTranslationY(VersionUtil.getScreenHeight(this));
		findViewById(R.id.price_btn_ok).setOnClickListener(this);
		findViewById(R.id.price_btn_cancel).setOnClickListener(this);
		IntentFilter filter=new IntentFilter();
		filter.addAction(AgoraActions.ACTION_CLOSE_PICTURE);
		registerReceiver(closeReceiver, filter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_back:
				setResult(Activity.RESULT_CANCELED);
				finish();
				break;
			case R.id.picture: {
				// A negative offset means hideBars has moved the top bar up. At density 2, for
				// example, 44 dp becomes 88 px, giving −88, so the bars are shown again.
				if (topLayout.getTranslationY() < 0) {
					showBars();
				} else {
					hideBars();
				}
			}
			break;
			case R.id.btn_release: {
				Intent intent = new Intent();
				intent.putExtra("picture_price", price);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
			break;
			case R.id.pic_price: {
				showPricePanel();
			}
			break;

			case R.id.price_btn_cancel: {
				// Discards the unconfirmed pick, so the marks reopen on the committed price.
				pendingPrice = price;
				hidePricePanel();
			}
			break;
			case R.id.price_btn_ok: {
				price = pendingPrice;
				// After confirming, the label shows the str_gold format with the number, not the
				// entry's desc used at first.
				picPriceText.setText(getString(R.string.str_gold, pendingPrice));
				hidePricePanel();
			}
			break;
			default:
				break;
		}
	}

	private void showBars() {
		// Both bar animators are built on the first call and reused. The top bar moves 44 dp and
		// the bottom bar 40 dp, together over 300 ms.
		if (showBarsAnimator == null) {
			ObjectAnimator showTopBar = ObjectAnimator.ofFloat(topLayout, "translationY",
					(-VersionUtil.dip2px(this, 44f)), 0);
			showTopBar.start();

			ObjectAnimator showBottomBar = ObjectAnimator.ofFloat(bottomLayout, "translationY",
					VersionUtil.dip2px(this, 40f), 0);
			showBottomBar.start();

			showBarsAnimator = new AnimatorSet();
			showBarsAnimator.playTogether(showTopBar, showBottomBar);
			showBarsAnimator.setDuration(300);
		}
		showBarsAnimator.start();
	}

	private void hideBars() {
		if (hideBarsAnimator == null) {
			ObjectAnimator hideTopBar = ObjectAnimator.ofFloat(topLayout, "translationY", (0),
					(-VersionUtil.dip2px(this, 44f)));
			hideTopBar.start();

			ObjectAnimator hideBottomBar = ObjectAnimator.ofFloat(bottomLayout, "translationY",
					0, VersionUtil.dip2px(this, 40f));
			hideBottomBar.start();

			hideBarsAnimator = new AnimatorSet();
			hideBarsAnimator.playTogether(hideTopBar, hideBottomBar);
			hideBarsAnimator.setDuration(300);
		}
		hideBarsAnimator.start();
	}

	@Override
	public void onRequestSuccess(int requestId, String data) {
		super.onRequestSuccess(requestId, data);
		switch (requestId){
			case REQUEST_PRICE_LIST:
				List<PicPriceEntity> picPriceEntities=ResponseParser.parsePicPriceList(data);
				// The first entry becomes both the committed and the pending price. The list must
				// be non-empty, or get(0) throws.
				price=picPriceEntities.get(0).price;
				pendingPrice=price;
				PricePickerAdapter pricePickerAdapter=new PricePickerAdapter(this, picPriceEntities);
				priceList.setAdapter(pricePickerAdapter);
				picPriceText.setText(picPriceEntities.get(0).desc);
				break;
		}
	}
	public class PricePickerAdapter extends BaseListAdapter<PicPriceEntity> {

		public PricePickerAdapter(Context context, List<PicPriceEntity> items){
			super(context, items);
		}
		@Override
		protected int getItemLayoutId(int viewType) {
			return R.layout.audio_order_list_item;
		}
		@Override
		protected void bindView(View convertView, int position) {
			final PicPriceEntity entity = getItem(position);
			ImageView markImage = (ImageView) ViewHolder.get(convertView, R.id.mark_audio_price);
			TextView priceText = (TextView) ViewHolder.get(convertView, R.id.tv_audio_price);
			priceText.setText(entity.desc);
			// Marks every row whose price equals the pending pick, so equal prices are marked
			// together.
			markImage.setVisibility(entity.price==pendingPrice?View.VISIBLE:View.INVISIBLE);
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only changes the pending pick and redraws the marks; it neither commits nor
					// closes the panel.
					pendingPrice=entity.price;
					notifyDataSetChanged();
				}
			});
		}
	}

	private void showPricePanel(){
		// A new animator is built on each call, sliding the panel from screenHeight to 0 over 300
		// ms; hidePricePanel runs the reverse.
		final int screenHeight = VersionUtil.getScreenHeight(this);
		ObjectAnimator showPricePanel = ObjectAnimator.ofFloat(pricePanel, "translationY",
				screenHeight, 0);
		showPricePanel.setDuration(300);
		showPricePanel.start();
	}
	private void hidePricePanel(){
		final int screenHeight = VersionUtil.getScreenHeight(this);
		ObjectAnimator hidePricePanel = ObjectAnimator.ofFloat(pricePanel, "translationY",
				0, screenHeight);
		hidePricePanel.setDuration(300);
		hidePricePanel.start();
	}
	private void requestPicPrices() {
		// Server clock estimate: the stored server timestamp plus the local seconds elapsed since
		// the last launch.
		String timestamp = String.valueOf(HeydoApplication.instance.getServerTimestamp() +
				(System.currentTimeMillis() / 1000 - HeydoApplication.instance.getLastLaunchTime()));

		HashMap<String, String> params = new HashMap<>();
		params.put(ParamKeys.DEVICE_ID, DeviceUtils.getGuid());
		String url = SignUtils.sign((ApiUrls.PIC_PRICE_LIST), params, timestamp);
		newRequest().url(url).
				requestCode(REQUEST_PRICE_LIST).
				build().
				execute();
	}
	/**
	 * Finishes on ACTION_CLOSE_PICTURE without setting a result.
	 */
	BroadcastReceiver closeReceiver=new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Balances the registration made in onCreate.
		unregisterReceiver(closeReceiver);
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

}
