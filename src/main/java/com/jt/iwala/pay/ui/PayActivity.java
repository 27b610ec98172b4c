/*
 * Shows a top-up package passed in the intent, with its diamond count and price, and pays for it
 * through the WeChat SDK. initData checks the package and formats its price. A tap on the pay
 * button runs requestWxPay, which creates wxApi and sends a signed order request. onRequestSuccess
 * parses the reply and passes the order to sendPayRequest. sendPayRequest uses the wxApi field set
 * by requestWxPay, so it must only run after that call.
 */
package com.jt.iwala.pay.ui;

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

    private TextView payButton;
    private TextView diamondView;
    private TextView moneyView;
    private TopUpPackageEntity packageEntity;
    public static final int PAY_REQUEST_CODE = 1;
    private final String LOG_TAG = "payActivity";
    /**
     * Two decimal places with at least one integer digit, e.g. 0.5 becomes "0.50".
     */
    private DecimalFormat moneyFormat = new DecimalFormat("#0.00");
    private IWXAPI wxApi;

    @Override
    protected int getLayoutId() {
        return R.layout.fc_pay_order_activity;
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.title_pay_order);
    }

    @Override
    protected void initViews(View contentView) {
        payButton = (TextView) findViewById(R.id.pay_btn);
        diamondView = (TextView) findViewById(R.id.diamon_num);
        moneyView = (TextView) findViewById(R.id.money);
        payButton.setOnClickListener(this);
    }

    @Override
    protected void initData() {
        // The package arrives under "good_entity". Missing extras or a missing package shows an
        // error toast and finishes before any view is filled.
        if (getIntent() != null && getIntent().getExtras() != null) {
            packageEntity = getIntent().getExtras().getParcelable("good_entity");
            if (packageEntity == null) {
                Toast.makeText(PayActivity.this, "商品信息出错", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
        } else {
            Toast.makeText(PayActivity.this, "商品信息出错", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        diamondView.setText(packageEntity.getDiamon());
        // Amounts are stored in hundredths. A whole amount of one unit or more is shown without
        // decimals, and every other amount goes through moneyFormat, e.g. 150 shows as 1.50 and 50
        // (whose integer quotient is 0) shows as 0.50.
        float money = packageEntity.getMoney() / 100f;
        String moneyStr = String.valueOf(money);
        String moneyShow = "";
        if (packageEntity.getMoney() / 100 >= 1 && (packageEntity.getMoney() % 100) == 0)
            moneyShow = "" + packageEntity.getMoney() / 100;
        else
            moneyShow = moneyFormat.format(money);
        moneyView.setText(getString(R.string.yuan, moneyShow));
        payButton.setText(moneyShow + "元" + " 确定支付");


    }

    private void requestWxPay() {
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
        // Compares the installed WeChat app's reported API level with a fixed minimum and shows a
        // toast when it is below it.
        boolean isPaySupported = wxApi.getWXAppSupportAPI() >= 0x22000001;
        if (!isPaySupported) {
            Toast.makeText(this, "您手机中的微信不支持支付", Toast.LENGTH_SHORT).show();
        }
        // Estimates the server time in seconds: the stored server timestamp plus the seconds
        // elapsed since the stored launch time, e.g. 1000 + (1050 − 1010) = 1040.
        String timestamp = String.valueOf(HeydoApplication.instance.getServerTimestamp() + (System.currentTimeMillis() / 1000 - HeydoApplication.instance.getLastLaunchTime()));

        HashMap<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("trade_type", "1");
        paramMap.put("platform", "1");
        paramMap.put("amount", packageEntity.getMoney() + "");//充值金额
        paramMap.put("good_name", packageEntity.getDesc());//物品名称
        paramMap.put("desc", packageEntity.getDesc());
        paramMap.put("guid", DeviceUtils.getGuid());

        // The value returned by sign is used directly as the request URL, so it carries the
        // parameters, the timestamp and the signature.
        String signature = SignUtils.sign(ApiUrls.PAY_ORDER, paramMap, timestamp);
        newRequest().url(signature).requestCode(PAY_REQUEST_CODE).build().execute();
        // The loading indicator is dismissed in both onRequestSuccess and onRequestFailed.
        showLoading();
    }


    private void sendPayRequest(PayOrderEntity orderEntity) {
        StringBuffer sb = new StringBuffer(orderEntity.getPayParams());
        // the pay params are a query string; parse them through a dummy URL
        Uri uri = Uri.parse("http://pay.example?" + sb);
        // Each PayReq field is read from the query key of the same name; a key that is absent
        // yields null.
        PayReq req = new PayReq();
        req.appId = uri.getQueryParameter("appid");
        req.partnerId = uri.getQueryParameter("partnerid");
        req.prepayId = uri.getQueryParameter("prepayid");
        req.nonceStr = uri.getQueryParameter("noncestr");
        req.timeStamp = uri.getQueryParameter("timestamp");
        req.packageValue = uri.getQueryParameter("package");
        req.sign = uri.getQueryParameter("sign");
        wxApi.sendReq(req);
    }

    @Override
    public void onRequestSuccess(int requestCode, String result) {
        super.onRequestSuccess(requestCode, result);
        dismissLoading();
        switch (requestCode) {
            case PAY_REQUEST_CODE:
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // A "failed" status shows the server's error text and stops. A missing key
                    // makes getString throw, and the catch below logs it.
                    String status = jsonObject.getString("status");
                    if ("failed".equals(status)) {
                        String error = jsonObject.getString("error");
                        ToastUtils.show(this, error);
                        return;
                    }
                    PayOrderEntity orderEntity = ResponseParser.parsePayOrder(result);
                    // An order that cannot be parsed ends the flow silently.
                    if (orderEntity != null) {
                        sendPayRequest(orderEntity);
                    }
                } catch (Exception e) {
                    Logger.e(LOG_TAG, "pay error :" + e.toString());
                }

                break;
        }
    }

    @Override
    public void onRequestFailed(int requestCode, FProtocol.NetDataProtocol.ResponseStatus status, String failInfo) {
        super.onRequestFailed(requestCode, status, failInfo);
        dismissLoading();
        // A lost connection gets its own message; every other failure is reported as an order
        // error.
        if (status == FProtocol.NetDataProtocol.ResponseStatus.LOAD_NET_DISCONNENT) {
            Toast.makeText(this, "网络不给力", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "获取定单出错", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View v) {

        // Only payButton has this listener, and each tap sends a fresh order request.
        requestWxPay();
    }
}
