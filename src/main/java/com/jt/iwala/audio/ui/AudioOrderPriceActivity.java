/*
 * Shows a server-supplied list of order prices and returns the one the user picks. onCreate reads
 * the current price from the "orderprice" extra, then requestPrices sends a signed request. The
 * base class answers through onRequestSuccess with REQUEST_PRICES, which parses the entries into
 * PriceAdapter. Each row marks the entry whose price equals orderPrice. Tapping a row overwrites
 * orderPrice and closes the screen, and finish() hands orderPrice back as the "orderprice" extra.
 */
package com.jt.iwala.audio.ui;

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
import com.jt.iwala.core.base.entity.BaseEntity2;
import com.jt.iwala.core.base.ui.BaseActivity;
import com.jt.iwala.core.api.Constants.ApiUrls;
import com.jt.iwala.core.api.Constants.ParamKeys;
import com.jt.iwala.core.utils.DeviceUtils;
import com.jt.iwala.core.utils.ErrorUtils;
import com.jt.iwala.core.utils.ToastUtils;
import com.jt.iwala.data.parser.ResponseParser;
import com.f1llib.utils.NetworkUtils;
import com.jt.iwala.util.SignUtils;

import java.util.HashMap;
import java.util.List;

public class AudioOrderPriceActivity extends BaseActivity {
	private static final int REQUEST_PRICES = 1;
	private ListView listView;
	/**
	 * Shared by onCreate, the adapter's marks and finish(). A missing extra leaves it 0, so the
	 * entry priced 0 is marked.
	 */
	int orderPrice;
	private List<AudioOrderPriceEntity> priceItems;
	private PriceAdapter priceAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_order_price_activity);
		initListView();
		Intent intent = getIntent();
		if (intent != null) {
			orderPrice = intent.getIntExtra("orderprice", 0);
		}
		// Without a network no request is sent and the list stays empty, but back still returns
		// the incoming orderPrice unchanged.
		if (NetworkUtils.isNetworkAvailable(this)) {
			requestPrices();
		} else
			ErrorUtils.showNetworkError(this);
	}

	private void initListView() {
		listView = (ListView) findViewById(R.id.listview_order_price);
		initTitleBar();
	}

	private void initTitleBar() {
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.tv_title_bar)).setText(R.string.str_order_price);
	}

	private void requestPrices() {
		// Estimates the server clock by adding the seconds elapsed since the last launch to the
		// stored server timestamp. For example, 1000 + (5030 − 5000) gives "1030".
		String timestamp = String.valueOf(HeydoApplication.instance.getServerTimestamp() +
				(System.currentTimeMillis() / 1000 - HeydoApplication.instance.getLastLaunchTime()));

		HashMap<String, String> params = new HashMap<>();
		params.put(ParamKeys.DEVICE_ID, DeviceUtils.getGuid());
		String url = SignUtils.sign((ApiUrls.ORDER_PRICE_LIST), params, timestamp);
		newRequest().url(url).
				requestCode(REQUEST_PRICES).
				build().
				execute();
	}

	@Override
	public void onRequestSuccess(int requestId, String data) {
		super.onRequestSuccess(requestId, data);
		switch (requestId) {
			case REQUEST_PRICES:
				// The parsed list is kept in priceItems and given straight to a new adapter each
				// time a response arrives.
				priceItems = ResponseParser.parseOrderPrices(data);
				priceAdapter = new PriceAdapter(this, priceItems);
				listView.setAdapter(priceAdapter);
				break;
		}
	}

	@Override
	public void onRequestFailed(int requestId, FProtocol.NetDataProtocol.ResponseStatus result, String data) {
		super.onRequestFailed(requestId, result, data);
		switch (requestId) {
			case REQUEST_PRICES:
				ToastUtils.show(this, "获取价格列表失败");
				break;
		}
	}

	public class PriceAdapter extends BaseListAdapter<AudioOrderPriceEntity> {

		public PriceAdapter(Context context, List<AudioOrderPriceEntity> items) {
			super(context, items);
		}

		@Override
		protected int getItemLayoutId(int viewType) {
			return R.layout.audio_order_list_item;
		}

		@Override
		protected void bindView(View convertView, int position) {
			final AudioOrderPriceEntity entity = getItem(position);
			ImageView markImage = (ImageView) ViewHolder.get(convertView, R.id.mark_audio_price);
			TextView priceText = (TextView) ViewHolder.get(convertView, R.id.tv_audio_price);
			// A price of 0 shows the free label; any other price fills the str_yinlibi format with
			// the number.
			priceText.setText(entity.price == 0 ? getString(R.string.str_free) : getString(R.string.str_yinlibi, entity.price));
			// The mark compares by value, so two entries with the same price are both marked.
			markImage.setVisibility(entity.price == orderPrice ? View.VISIBLE : View.INVISIBLE);
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Stores the choice where finish() reads it; finishing right away is what
					// returns the pick to the caller.
					orderPrice = entity.price;
					notifyDataSetChanged();
					finish();
				}
			});
		}
	}

	/**
	 * Only price is read here, for both the label and the mark; desc is not used in this screen.
	 */
	public class AudioOrderPriceEntity extends BaseEntity2 {
		String desc;
		int price;
	}

	@Override
	public void finish() {
		// The result code is always RESULT_CANCELED. Callers must read the extra rather than test
		// for RESULT_OK.
		setResult(RESULT_CANCELED, new Intent().putExtra("orderprice", orderPrice));
		super.finish();
	}

	/**
	 * The layout is set in onCreate with setContentView, so these hooks return 0, null or do
	 * nothing.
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
}
