/*
 * Shows a list of order prices fetched from the server and lets the user mark one, handing the
 * choice back to the caller. onCreate reads the current price from the "orderprice" extra and,
 * when a network is available, sends a signed request. onRequestSuccess parses the reply into
 * entities and gives them to the inner adapter. The adapter marks the row whose price equals
 * selectedPrice and changes that field when a row is tapped, so the activity and adapter share one
 * selection. finish() puts the selection in the result each time the screen closes.
 */
package com.jt.iwala.find.audio.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.f1llib.adapter.BaseListAdapter;
import com.f1llib.adapter.ViewHolder;
import com.f1llib.requestdata.FProtocol;
import com.jt.iwala.HeydoApplication;
import com.jt.iwala.R;
import com.jt.iwala.core.api.Constants;
import com.jt.iwala.core.base.entity.BaseEntity;
import com.jt.iwala.core.base.ui.BaseActivity;
import com.jt.iwala.core.utils.DeviceUtils;
import com.jt.iwala.core.utils.ErrorUtils;
import com.jt.iwala.core.utils.ToastUtils;
import com.jt.iwala.data.parser.ResponseParser;
import com.f1llib.utils.NetworkUtils;
import com.jt.iwala.util.SignUtils;

import java.util.HashMap;
import java.util.List;

public class AudioOrderPriceActivity extends BaseActivity{

	private static final int REQUEST_ORDER_PRICE = 1;
	private ListView priceListView;
	private AudioOrderPriceAdapter adapter;
	private List<AudioOrderPriceEntity> priceList;
	/**
	 * Price currently marked. It starts from the caller's extra, is changed by row taps, and is
	 * returned in finish().
	 */
	private int selectedPrice;

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_order_price_activity);
		initViews();
		Intent intent = getIntent();
		if (intent != null)
		{
			// A missing extra gives 0, so a free entry (price 0) is marked at first.
			selectedPrice = intent.getIntExtra("orderprice",0);
		}
		// With no network no request is sent and the list stays empty.
		if (NetworkUtils.isNetworkAvailable(this))
		{
			requestOrderPrice();
		}
		else
		{
			ErrorUtils.showNetworkError(this);
		}
	}

	private void initViews(){
		priceListView = (ListView) findViewById(R.id.listview_order_price);
		initTitleBar();
	}

	/**
	 * 初始化顶部栏
	 */
	private void initTitleBar(){
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				finish();
			}
		});
		TextView title = (TextView) findViewById(R.id.tv_title_bar);
		title.setText(R.string.str_order_price);
	}

	/**
	 * 请求订单价格列表
	 */
	private void requestOrderPrice(){
		// Estimated server time in seconds: the server timestamp plus the local seconds elapsed
		// since the last launch time. For example, server 1000, last launch 5000 and now 5030 give
		// "1030".
		String time = String.valueOf(HeydoApplication.instance.getServerTimestamp() + (System.currentTimeMillis() / 1000 - HeydoApplication.instance.getLastLaunchTime()));
		HashMap<String,String> param = new HashMap<String, String>();
		param.put(Constants.ParamKeys.DEVICE_ID, DeviceUtils.getGuid());
		// The signed result is used directly as the request URL, built from the endpoint, the
		// device id parameter and the time.
		String source = SignUtils.sign(Constants.ApiUrls.ORDER_PRICE_URL, param, time);
		// The request code routes the reply to the REQUEST_ORDER_PRICE case in onRequestSuccess or
		// onRequestFailed.
		newRequest().url(source).requestCode(REQUEST_ORDER_PRICE).build().execute();
	}

	@Override
	public void onRequestSuccess(int request, String data){
		super.onRequestSuccess(request, data);
		switch (request){
		case REQUEST_ORDER_PRICE: //价格列表
			// Each success replaces both the list and the adapter. The selection survives because
			// it lives in the activity field.
			priceList = ResponseParser.parseOrderPriceList(data);
			adapter = new AudioOrderPriceAdapter(this, priceList);
			priceListView.setAdapter(adapter);
			break;
		default:
			break;
		}
	}

	@Override
	public void onRequestFailed(int request, FProtocol.NetDataProtocol.ResponseStatus status, String errorInfo){
		super.onRequestFailed(request, status, errorInfo);
		switch (request){
		case REQUEST_ORDER_PRICE:
			// A failure only shows a toast; any list already shown is left as it is.
			ToastUtils.show(this, "获取价格列表失败");
			break;
		default:
			break;
		}
	}

	/**
	 * Non-static inner class, so bindView can read and write the activity's selectedPrice.
	 */
	public class AudioOrderPriceAdapter extends BaseListAdapter<AudioOrderPriceEntity>{

		public AudioOrderPriceAdapter(Context context, List<AudioOrderPriceEntity> list){
			super(context, list);
		}

		@Override
		protected int getItemLayoutId(int type){
			return R.layout.audio_order_list_item;
		}

		@Override
		protected void bindView(View parent, int position){
			final AudioOrderPriceEntity entity = getItem(position);
			ImageView mark = (ImageView) ViewHolder.get(parent, R.id.mark_audio_price);
			TextView price = (TextView) ViewHolder.get(parent, R.id.tv_audio_price);
			// A price of 0 shows the free text; any other price is formatted into str_yinlibi,
			// e.g. 30 fills the string's placeholder with 30.
			price.setText(entity.price == 0 ? getString(R.string.str_free) : getString(R.string.str_yinlibi,entity.price));
			// INVISIBLE rather than GONE keeps the mark's space, so all rows stay aligned. Every
			// row whose price matches is marked, including duplicates.
			mark.setVisibility(entity.price == selectedPrice ? View.VISIBLE : View.INVISIBLE);
			parent.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					// notifyDataSetChanged rebinds the visible rows, so the mark moves to the rows
					// matching the new price.
					selectedPrice = entity.price;
					notifyDataSetChanged();
				}
			});
		}

	}

	/**
	 * Row data parsed from the server reply. Only price is used by the adapter.
	 */
	public class AudioOrderPriceEntity extends BaseEntity{
		String desc;
		int price;
	}

	@Override
	public void finish(){
		// The result code is always RESULT_CANCELED, so the caller must read "orderprice" without
		// checking for RESULT_OK.
		setResult(RESULT_CANCELED,new Intent().putExtra("orderprice",selectedPrice));
		super.finish();
	}

	/**
	 * The layout is set in onCreate with setContentView, so these BaseActivity hooks carry no
	 * values.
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
	protected void initViews(View v) {
	}

	@Override
	protected void initData() {
	}
}
