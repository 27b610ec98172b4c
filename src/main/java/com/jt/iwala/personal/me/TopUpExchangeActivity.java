/*
 * Shows the user's coin balance with a list of top-up packages, or, in exchange mode, an exchange
 * list, and opens the pay screen for a chosen package. initData reads the from_exchange extra,
 * requests user info and loads one of the two lists. Each response passes through onRequestSuccess
 * into fields from which refreshView rebuilds the list adapter. A successful user-info response
 * updates the application's UserInfo and posts a UserInfoEvent. Returning from PayActivity
 * requests user info again, so the balance catches up.
 */
package com.jt.iwala.personal.me;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.f1llib.requestdata.FProtocol;
import com.f1llib.view.ListViewForInner;
import com.jt.iwala.HeydoApplication;
import com.jt.iwala.R;
import com.jt.iwala.core.api.Constants;
import com.jt.iwala.core.api.Constants.ApiUrls;
import com.jt.iwala.core.api.Constants.ParamKeys;
import com.jt.iwala.core.base.ui.BaseActivity;
import com.jt.iwala.core.utils.DeviceUtils;
import com.jt.iwala.core.utils.IntentUtils;
import com.jt.iwala.core.utils.ToastUtils;
import com.jt.iwala.data.event.user.UserInfoEvent;
import com.jt.iwala.data.model_new.ExchangeEntity;
import com.jt.iwala.data.model_new.TopUpPackageEntity;
import com.jt.iwala.data.model_new.UserEntity;
import com.jt.iwala.data.model_new.UserInfo;
import com.jt.iwala.data.parser.ResponseParser;
import com.jt.iwala.personal.pay.PayActivity;
import com.jt.iwala.util.SignUtils;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;

/**
 * 充值和兑换
 */
public class TopUpExchangeActivity extends BaseActivity {
    /**
     * Request codes route each response in onRequestSuccess and onRequestFailed, so they must stay
     * distinct from one another.
     */
    private static final int REQUEST_USER_INFO = 0x1e;
    /**
     * Each request code is passed to requestCode on its request, and the response is matched back
     * by that value.
     */
    private static final int REQUEST_PACKAGES = 0x1f;
    private static final int REQUEST_EXCHANGES = 0x20;

    private ListViewForInner payListView;
    private TextView balanceValueView;
    private TextView balanceDescView;
    private TextView payDescView;
    /**
     * Stays null until its response arrives; refreshView then skips setData, and the list shows no
     * rows.
     */
    private List<TopUpPackageEntity> packages = null;                //充值列表
    private List<ExchangeEntity> exchanges = null;                   //兑换列表
    private UserEntity userEntity;
    private boolean unusedFlag;
    private TextView feedbackView;
    /**
     * Read once from the from_exchange extra; it stays false when the intent carries no extras.
     */
    private boolean fromExchange = false;
    private UserInfo userInfo;


    @Override
    protected int getLayoutId() {
        return R.layout.pay_activity;
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.str_charge);
    }

    @Override
    protected void initViews(View view) {
        balanceValueView = (TextView) findViewById(R.id.personal_balance_value);
        balanceDescView = (TextView) findViewById(R.id.personal_balance_desc);
        payDescView = (TextView) findViewById(R.id.pay_desc);
        payListView = (ListViewForInner) findViewById(R.id.pay_list);
        feedbackView = (TextView) findViewById(R.id.tv_recharge_feedback);
        feedbackView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
    }

    @Override
    protected void initData() {
        // Logs the ChargePageView analytics event each time the screen opens.
        MobclickAgent.onEvent(this, "ChargePageView");
        userInfo = HeydoApplication.instance.getUserInfo();
        if (getIntent() != null && getIntent().getExtras() != null) {
            fromExchange = getIntent().getExtras().getBoolean("from_exchange", false);
        }
        //获取用户信息
        requestUserInfo(REQUEST_USER_INFO);
        if (fromExchange) {
            balanceDescView.setText(R.string.personal_exchange_desc);
            payDescView.setText(R.string.exchange_desc);
            // Removes all compound drawables from the balance value in exchange mode.
            balanceValueView.setCompoundDrawables(null, null, null, null);
            //获取兑换列表数据
            loadExchangeData();
        } else {
            loadChargeData();
        }
        feedbackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentUtils.openFeedback(TopUpExchangeActivity.this);
            }
        });

        // Registered once here and unregistered in onDestroy. The broadcast lets other screens
        // close this one by sending ACTION_CLOSE_TOP_UP.
        IntentFilter exchageFilter = new IntentFilter();
        exchageFilter.addAction(Constants.AgoraActions.ACTION_CLOSE_TOP_UP);
        registerReceiver(exchangeReceiver, exchageFilter);

    }

    @Override
    public void onRequestFailed(int requestCode, FProtocol.NetDataProtocol.ResponseStatus status, String msg) {
        // Each known request code only hides the loading indicator; everything else about the
        // failure is left to the base class.
        super.onRequestFailed(requestCode, status, msg);
        switch (requestCode) {
            case REQUEST_USER_INFO:
                dismissLoading();
                break;
            case REQUEST_PACKAGES:
                dismissLoading();
                break;
            case REQUEST_EXCHANGES:
                dismissLoading();
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestSuccess(int requestCode, String response) {
        switch (requestCode) {
            case REQUEST_USER_INFO:
                dismissLoading();
                userEntity = ResponseParser.parseUserEntity(response);
                // Only a response whose isSucc is true refreshes the view, stores the user on
                // UserInfo, posts the UserInfoEvent on the default EventBus and saves UserInfo on
                // the application.
                if (userEntity.isSucc()) {
                    refreshView();
                    userInfo.setUser(userEntity);
                    EventBus.getDefault().post(new UserInfoEvent(userInfo));
                    HeydoApplication.instance.setUserInfo(userInfo);
                }
                break;
            case REQUEST_PACKAGES:
                dismissLoading();
                // Each list response rebuilds the whole adapter through refreshView, which reads
                // whatever fields are set, so the order in which the three responses arrive does
                // not matter.
                packages = ResponseParser.parseTopUpPackages(response);
                refreshView();
                break;
            case REQUEST_EXCHANGES:
                dismissLoading();
                exchanges = ResponseParser.parseExchanges(response);
                refreshView();
                break;
            default:
                break;
        }
    }

    BroadcastReceiver exchangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Constants.AgoraActions.ACTION_CLOSE_TOP_UP)) {
                finish();
            }
        }
    };

    /**
     * Signs with method GET and the endpoint, then fills guid, request time and the signature into
     * the PACKAGE_LIST format string. The response is routed as REQUEST_EXCHANGES.
     */
    private void loadExchangeData() {
        showLoading(true);
        long currentTimestamp = System.currentTimeMillis() / 1000;
        // Estimates server time in seconds as the stored server timestamp plus local seconds
        // elapsed since the last launch.
        long currentServerTimestamp = HeydoApplication.instance.getServerTimestamp() + (currentTimestamp - HeydoApplication.instance.getLastLaunchTime());
        String reqTime = String.valueOf(currentServerTimestamp);
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("guid", DeviceUtils.getGuid());
        String sign = SignUtils.sign("GET", ApiUrls.PACKAGE_LIST, parameters, reqTime);
        newRequest()
                .url(String.format(ApiUrls.PACKAGE_LIST, DeviceUtils.getGuid(), reqTime, sign))
                .requestCode(REQUEST_EXCHANGES)
                .build()
                .execute();
    }

    private void loadChargeData() {
        showLoading(true);
        long currentTimestamp = System.currentTimeMillis() / 1000;
        long currentServerTimestamp = HeydoApplication.instance.getServerTimestamp() + (currentTimestamp - HeydoApplication.instance.getLastLaunchTime());
        String reqTime = String.valueOf(currentServerTimestamp);
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put(ParamKeys.GUID, DeviceUtils.getGuid());
        parameters.put(ParamKeys.PLATFORM, "1");
        // The 3-argument sign returns the full request URL, with platform "1" sent alongside guid.
        String url = SignUtils.sign(ApiUrls.PACKAGE_LIST, parameters, reqTime);
        newRequest()
                .url(url)
                .requestCode(REQUEST_PACKAGES)
                .build()
                .execute();
    }

    /**
     * Builds a fresh adapter on every call, so the list always reflects the current packages
     * field. The balance is written only in top-up mode and only once userEntity exists.
     */
    protected void refreshView() {
        if (userEntity != null && !fromExchange) {
            balanceValueView.setText("" + userEntity.getDiamond());             //音币显示变为音币额
        }
        TopUpPackageAdapter adapter = new TopUpPackageAdapter(this);
        if (packages != null) {
            adapter.setData(packages, fromExchange);
        }
        if (exchanges != null) {
        }
        payListView.setAdapter(adapter);
        feedbackView.setVisibility(View.VISIBLE);
    }

    /**
     * One holder is cached per row view through setTag and reused when ListView recycles that
     * view.
     */
    private class TopUpViewHolder {
        private TextView titleView;
        private TextView diamondValueView;
        private TextView payValueView;
        private TextView diamondBonusView;
        private TextView activityDescView;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs for any request and result code, including a cancelled payment, so the balance is
        // always fetched again after PayActivity returns.
        requestUserInfo(REQUEST_USER_INFO);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(exchangeReceiver);
    }

    /**
     * Each row is a top-up package; exchangeMode decides whether tapping the price opens payment
     * or only shows a toast.
     */
    private class TopUpPackageAdapter extends BaseAdapter {
        private Context context;
        private List<TopUpPackageEntity> packageList;
        private boolean exchangeMode;
        /**
         * The pattern always prints two decimals and at least one integer digit, so 0.5 becomes
         * 0.50.
         */
        private DecimalFormat decimalFormat = new DecimalFormat("#0.00");

        public TopUpPackageAdapter(Context context) {
            this.context = context;
        }

        public void setData(List<TopUpPackageEntity> packageList, boolean exchangeMode) {
            this.packageList = packageList;
            this.exchangeMode = exchangeMode;
        }

        @Override
        public int getCount() {
            return packageList != null ? packageList.size() : 0;

        }

        @Override
        public Object getItem(int position) {
            return packageList != null ? packageList.get(position) : null;

        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            TopUpViewHolder viewHolder;
            // Inflates and binds the holder only for a new row; a recycled row reuses the holder
            // stored in its tag.
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.top_up_package_item, null);
                viewHolder = new TopUpViewHolder();
                viewHolder.diamondValueView = (TextView) view.findViewById(R.id.diamond_value_and_diamond);
                viewHolder.payValueView = (TextView) view.findViewById(R.id.pay_value);
                viewHolder.diamondBonusView = (TextView) view.findViewById(R.id.diamond_bonus);
                viewHolder.activityDescView = (TextView) view.findViewById(R.id.activity_desc);
                view.setTag(viewHolder);
            } else {
                viewHolder = (TopUpViewHolder) view.getTag();
            }

            final TopUpPackageEntity packageEntity = (TopUpPackageEntity) getItem(position);
            viewHolder.diamondValueView.setText(getString(R.string.diamond, packageEntity.getDiamon()));
            // The amount is divided by 100, so money is counted in hundredths of a yuan.
            float yuan = packageEntity.getMoney() / 100f;
            String price = "";
            // Whole amounts of at least one yuan drop the decimals: money 600 gives 6.0 and prints
            // 6, while money 650 prints 6.50 and money 50 prints 0.50.
            if (yuan >= 1 && (packageEntity.getMoney() % 100) == 0) {
                price = String.valueOf((int) yuan);
            } else {
                price = decimalFormat.format(yuan);
            }
            viewHolder.payValueView.setText(getString(R.string.yuan, price));

            // A new listener is set on every bind, so a recycled row always acts on the package it
            // currently shows.
            viewHolder.payValueView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (exchangeMode) {
                        showUnavailable(packageEntity);
                    } else {
                        openPay(packageEntity);
                    }

                }
            });

            // getFree_diamon is parsed as an integer; zero hides the bonus badge.
            int bonusDiamond = Integer.valueOf(packageEntity.getFree_diamon());

            // Visibility is set in both branches, because a recycled row may carry the previous
            // package's state.
            if (bonusDiamond != 0) {
                viewHolder.diamondBonusView.setVisibility(View.VISIBLE);
                viewHolder.diamondBonusView.setText(getString(R.string.str_plus, bonusDiamond));
            } else {
                viewHolder.diamondBonusView.setVisibility(View.GONE);
            }

            // An empty description or the literal text None hides the activity line.
            if (TextUtils.isEmpty(packageEntity.getActivity_desc()) || packageEntity.getActivity_desc().equals("None")) {
                viewHolder.activityDescView.setVisibility(View.GONE);
            } else {
                viewHolder.activityDescView.setText(packageEntity.getActivity_desc());
                viewHolder.activityDescView.setVisibility(View.VISIBLE);
            }
            return view;
        }

        private void showUnavailable(final TopUpPackageEntity packageEntity) {
            ToastUtils.show(context, "开发中票房兑换 " + packageEntity.getMoney());
        }

        private void openPay(final TopUpPackageEntity packageEntity) {
            Intent intent = new Intent(TopUpExchangeActivity.this, PayActivity.class);
            intent.putExtra("good_entity", packageEntity);
            // Request code 0 returns here through onActivityResult, which then fetches user info
            // again.
            startActivityForResult(intent, 0);
        }
    }

}
