/*
 * Shows a top-up package passed in the launching intent and, when the pay button is tapped, pays
 * for it through WeChat in two steps. requestWxPayOrder signs the package's amount and description
 * into a request sent with PAY_REQUEST_CODE. onRequestSuccess reads the server's prepay order from
 * the reply, and sendPayRequest turns its parameter string into a PayReq for the WeChat app. The
 * wxApi field links the two steps: requestWxPayOrder creates it and sendPayRequest later uses it.
 * A loading indicator is shown while the order request runs and is dismissed in both result
 * callbacks.
 */
package com.jt.iwala.personal.pay;

import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.f1llib.utils.Logger;
import com.f1llib.requestdata.FProtocol;
import com.jt.iwala.HeydoApplication;
import com.jt.iwala.R;
import com.jt.iwala.core.api.Constants.ApiUrls;
import com.jt.iwala.core.base.ui.BaseActivity;
import com.jt.iwala.core.utils.DeviceUtils;
import com.jt.iwala.core.utils.ToastUtils;
import com.jt.iwala.data.parser.ResponseParser;
import com.jt.iwala.data.model_new.PayOrderEntity;
import com.jt.iwala.data.model_new.TopUpPackageEntity;
import com.jt.iwala.util.SignUtils;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.text.DecimalFormat;
import java.util.HashMap;

import org.json.JSONObject;

public class PayActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Tags the order request so the switch in onRequestSuccess handles only its reply.
     */
    public static final int PAY_REQUEST_CODE = 1;
    private final String logTag = "payActivity";

    /**
     * Set once in initData from the "good_entity" parcelable. requestWxPayOrder reads its amount
     * and description, which is why the screen closes early when it is missing.
     */
    private TopUpPackageEntity topUpPackage;

    private TextView payButton;
    private TextView diamondText;
    private TextView moneyText;

    /**
     * Created on each pay tap and kept so that sendPayRequest hands the parsed order to the same
     * instance.
     */
    private IWXAPI wxApi;

    /**
     * Pads to exactly two decimals, for example 6.5 becomes "6.50".
     */
    private DecimalFormat priceFormat = new DecimalFormat("#0.00");

    @Override
    protected int getLayoutId() {
        return R.layout.fc_pay_order_activity;
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.title_pay_order);
    }

    @Override
    protected void initViews(View rootView) {
        payButton = (TextView) findViewById(R.id.pay_btn);
        diamondText = (TextView) findViewById(R.id.diamon_num);
        moneyText = (TextView) findViewById(R.id.money);

        payButton.setOnClickListener(this);
    }

    @Override
    protected void initData() {
        //获取订单数据信息
        if (null != getIntent() && null != getIntent().getExtras()) {
            // Missing extras and a missing "good_entity" both end in the same error toast and
            // finish(). The return stops the price code below from running on a null package.
            topUpPackage = getIntent().getExtras().getParcelable("good_entity");
            if (topUpPackage == null) {
                Toast.makeText(this, "商品信息出错", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
        } else {
            Toast.makeText(this, "商品信息出错", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        diamondText.setText(topUpPackage.getDiamon());

        // The amount is divided by 100 to get yuan, so getMoney() is read as hundredths of a yuan.
        // Amounts of at least 100 that leave nothing after % 100 are shown without decimals. Every
        // other amount goes through priceFormat, so 650 gives "6.50", and 50 gives "0.50" because
        // its yuan value is below 1.
        float money = topUpPackage.getMoney() / 100f;
        String toPayString = money + "";
        float yuan = topUpPackage.getMoney() / 100;
        if (yuan >= 1 && topUpPackage.getMoney() % 100 == 0) {
            toPayString = topUpPackage.getMoney() / 100 + "";
        } else {
            toPayString = priceFormat.format(money);
        }
        // The price label and the button are both filled from toPayString, so they show the same
        // amount.
        moneyText.setText(getString(R.string.yuan, toPayString));
        payButton.setText(toPayString + "元 确定支付");
    }

    /**
     * 请求微信预支付的订单
     */
    private void requestWxPayOrder() {
        String url;
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
        boolean isPaySupported = wxApi.getWXAppSupportAPI() >= 570425345;
        if (!isPaySupported) {
            Toast.makeText(this, "您手机中的微信不支持支付", Toast.LENGTH_SHORT).show();
        }
        // The signing time is the server time saved by HeydoApplication plus the local seconds
        // since getLastLaunchTime(). With a saved server time of 1000, a last launch time of 900
        // and a local time of 960, the value is 1000 + 60 = 1060.
        long timeMillis = System.currentTimeMillis() / 1000;
        long serverTimestamp = HeydoApplication.instance.getServerTimestamp() + (timeMillis - HeydoApplication.instance.getLastLaunchTime());
        HashMap<String, String> params = new HashMap<>();
        params.put("trade_type", "1");
        params.put("platform", "1");
        params.put("amount", "" + topUpPackage.getMoney());
        params.put("good_name", topUpPackage.getDesc());
        params.put("desc", topUpPackage.getDesc());
        params.put("guid", DeviceUtils.getGuid());
        // SignUtils.sign combines the base URL, these parameters and the timestamp into the final
        // request URL. The amount goes out in the same units that getMoney() returns.
        url = SignUtils.sign(ApiUrls.payUrl, params, String.valueOf(serverTimestamp));
        //先获取订单
        newRequest().url(url).requestCode(PAY_REQUEST_CODE).build().execute();
        // dismissLoading hides this again in onRequestSuccess or onRequestFailed, whichever reply
        // arrives.
        showLoading();
    }

    /**
     * @param payOrderBean 微信预支付订单
     * @description 调起微信支付
     */
    private void sendPayRequest(PayOrderEntity payOrderBean) {
        //支付参数是uri查询串的形式
        Uri uri = Uri.parse("http://pay.example?" + payOrderBean.getPayParams());
        // The server returns the pay fields as a query string. The fixed scheme and host in front
        // of it only let Uri parse the string, and each field is then read by its key. A key that
        // is absent yields null.
        String appId = uri.getQueryParameter("appid");
        String partnerId = uri.getQueryParameter("partnerid");
        String preparyId = uri.getQueryParameter("prepayid");
        String nonceStr = uri.getQueryParameter("noncestr");
        String timeStamp = uri.getQueryParameter("timestamp");
        String packageValue = uri.getQueryParameter("package");
        String sign = uri.getQueryParameter("sign");


        // Each value is copied unchanged from the server's string, including the sign computed on
        // the server.
        PayReq request = new PayReq();
        //填充参数
        request.appId = appId;
        request.partnerId = partnerId;
        request.prepayId = preparyId;
        request.nonceStr = nonceStr;
        request.timeStamp = timeStamp;
        request.packageValue = packageValue;
        request.sign = sign;
        //调用api接口发送数据到微信
        wxApi.sendReq(request);
    }

    /**
     * 获取微信预支付订单
     *
     * @param code
     * @param response
     */
    @Override
    public void onRequestSuccess(int code, String response) {
        super.onRequestSuccess(code, response);
        dismissLoading();
        switch (code) {
            case PAY_REQUEST_CODE:
                try {
                    // A "failed" status shows the server's "error" text. Any other status is
                    // parsed as a pay order, and a null parse result sends nothing. A reply that
                    // is not JSON or lacks "status" lands in the catch and is only logged, so the
                    // user sees no message.
                    JSONObject http = new JSONObject(response);
                    if ("failed".equals(http.getString("status"))) {
                        ToastUtils.show(this, http.getString("error"));
                    } else {
                        /* 微信支付订单 */
                        PayOrderEntity entity = ResponseParser.parsePayOrder(response);
                        if (entity != null) sendPayRequest(entity);
                    }
                } catch (Exception e) {
                    Logger.e(logTag, "pay error :" + e.toString());
                }
                break;
        }
    }

    /**
     * 处理获取微信预支付订单失败的回调
     *
     * @param code
     * @param status
     * @param msg
     */
    @Override
    public void onRequestFailed(int code, FProtocol.NetDataProtocol.ResponseStatus status, String msg) {
        super.onRequestFailed(code, status, msg);
        dismissLoading();
        // A lost connection gets its own toast, and every other failure status shows the generic
        // order error.
        if (status == FProtocol.NetDataProtocol.ResponseStatus.LOAD_NET_DISCONNENT) {
            Toast.makeText(this, "网络不给力", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "获取定单出错", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View v) {
        // The pay button is the only view given this listener, so every click starts a fresh order
        // request.
        requestWxPayOrder();
    }
}
