/*
 * Lets the user publish a picture with a title and a chosen price. onCreate shows the image from
 * the intent, compresses it into a temp file in the app's files directory, and fires two network
 * requests: one for an upload signature and one for the price options. Their responses arrive in
 * onRequestSuccess and are told apart by request code. Tapping release uploads the temp file to
 * uploadPath through ImageUtils with callbacks that receive this activity, and submitRelease sends
 * the release request. canRelease and picId are package-visible fields that this class reads but
 * never assigns; the release tap depends on canRelease, and submitRelease on picId.
 */
package com.jt.iwala.picture;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.f1llib.utils.Logger;
import com.f1llib.requestdata.FProtocol;
import com.f1llib.view.rfview.adapter.BaseRecyclerAdapter;
import com.f1llib.view.rfview.adapter.OnItemClickListener;
import com.f1llib.view.rfview.adapter.BaseViewHolder;
import com.jt.iwala.HeydoApplication;
import com.jt.iwala.R;
import com.jt.iwala.core.api.Constants.ApiUrls;
import com.jt.iwala.core.api.Constants.ParamKeys;
import com.jt.iwala.core.base.entity.BaseEntity;
import com.jt.iwala.core.base.ui.BaseActivity;
import com.jt.iwala.core.utils.DeviceUtils;
import com.jt.iwala.core.utils.ToastUtils;
import com.jt.iwala.data.parser.ResponseParser;
import com.jt.iwala.picture.entity.PicPriceEntity;
import com.jt.iwala.util.FileUtils;
import com.jt.iwala.util.ImageUtils;
import com.jt.iwala.util.SignUtils;
import com.tencent.upload.UploadManager;
import com.tencent.upload.task.UploadTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PicReleaseActivity extends BaseActivity implements View.OnClickListener, OnItemClickListener {

    private com.jt.iwala.picture.PicReleaseActivity.PriceAdapter priceAdapter;
    private EditText titleEdit;
    private android.support.v7.widget.RecyclerView priceList;
    /**
     * Backing list handed to PriceAdapter; the price-list response inserts the free option into it
     * directly at index 0.
     */
    private List<PicPriceEntity> priceEntities;
    /**
     * Request codes used to route responses in onRequestSuccess and onRequestFailed.
     */
    private final int uploadRequestCode = 1;
    private final int releaseRequestCode = 2;
    private ImageView pictureView;
    private UploadTask uploadTask;
    private UploadManager uploadManager;
    private Uri picUri;
    /**
     * Filled from the upload-signature response and used as the upload target, so it is null until
     * that response arrives.
     */
    private String uploadPath;
    View releaseButton;
    private final String logTag = "PicRelease";
    /**
     * Index into priceEntities of the chosen option; it starts at 0, the free entry, and is also
     * sent as the price level.
     */
    private int selectedIndex;
    String picId;
    boolean canRelease;
    private static final int LIST_REQUEST_CODE = 3;
    /**
     * Appended to getFilesDir(): the compress task writes this file and the release tap uploads
     * the same path.
     */
    private final String tempFileName = "/temp.jpg";

    /**
     * The layout and views are set up in onCreate rather than through these base-class hooks.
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_pic_release);
        // The caller must supply a Uri under "picture_url"; without it the toString call below
        // throws.
        picUri = getIntent().getParcelableExtra("picture_url");
        pictureView = (ImageView) findViewById(R.id.picture);
        Logger.e("pic_debug", "pic_uri is " + picUri.toString());
        pictureView.setImageURI(picUri);
        findViewById(R.id.btn_back).setOnClickListener(this);
        releaseButton = findViewById(R.id.btn_release);
        releaseButton.setOnClickListener(this);
        titleEdit = (EditText) findViewById(R.id.edit_pic_title);
        priceList = (android.support.v7.widget.RecyclerView) findViewById(R.id.pic_price_list);
        priceEntities = new ArrayList<PicPriceEntity>();
        priceAdapter = new PriceAdapter(priceEntities, this);
        priceList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        priceList.setAdapter(priceAdapter);
        Logger.e("pic_debug", "files dir is " + getFilesDir().getAbsolutePath());
        // Runs asynchronously: the Uri is resolved to a file path and compressed into the temp
        // file that the upload later reads.
        new CompressTask(this).execute(FileUtils.getPath(this, picUri), getFilesDir() + tempFileName);
        // Both requests run concurrently; whichever responds first is handled by its own request
        // code.
        requestUploadToken();
        loadPriceList();
    }

    private void loadPriceList() {
        // Estimates the current server time by adding the seconds elapsed since the last launch to
        // the server timestamp. For example, with a server timestamp of 1000, a last launch at
        // 5000 and a current time of 5030, the result is 1030.
        String x_timestamp = String.valueOf(HeydoApplication.instance.getServerTimestamp()
                + (System.currentTimeMillis() / 1000 - HeydoApplication.instance.getLastLaunchTime()));
        Map<String, String> param = new HashMap<String, String>();
        param.put(ParamKeys.GUID, DeviceUtils.getGuid());
        // Signs the parameters together with the timestamp to build the request URL.
        String url = SignUtils.sign(ApiUrls.PICTURE_PRICE_LIST, param, x_timestamp);
        newRequest().url(url).requestCode(LIST_REQUEST_CODE).build().execute();
    }

    @Override
    public void onItemClick(View view, int position) {
        // The position is stored in the adapter for highlighting and in the activity for upload
        // and release, and every row is redrawn so the old highlight clears.
        priceAdapter.selectedPosition = position;
        priceAdapter.notifyDataSetChanged();
        selectedIndex = position;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_release:
                if (TextUtils.isEmpty(titleEdit.getText())) {
                    ToastUtils.show(PicReleaseActivity.this, "标题不能为空");
                    return;
                }
                // Until canRelease is set and the price list has loaded, a tap does nothing and
                // shows no message.
                if (canRelease && !priceEntities.isEmpty()) {
                    showLoading();
                    // Blocks repeat taps while the upload is running. It is enabled again when
                    // the upload or the release request fails.
                    releaseButton.setClickable(false);
                    // Passes true as the last argument whenever the selected option has a non-zero
                    // price.
                    ImageUtils.upload(this, getFilesDir() + tempFileName, uploadPath, new UploadSuccessCallback(this), new UploadFailCallback(this), priceEntities.get(selectedIndex).price != 0);
                }
                break;
        }
    }


    @Override
    public void onRequestSuccess(int requestCode, String response) {
        super.onRequestSuccess(requestCode, response);
        switch (requestCode) {
            case uploadRequestCode:
                // Stores the parsed path, which a later release tap uses as the upload target.
                uploadPath = ResponseParser.parseUploadSign(response);
                break;
            case releaseRequestCode:
                // a release the server refused (status "failed") is a failed release
                if (!ResponseParser.parse(response, BaseEntity.class).isSucc()) {
                    onRequestFailed(requestCode, FProtocol.NetDataProtocol.ResponseStatus.LOAD_ERROR, response);
                    break;
                }
                Logger.e("pic_debug", "你好");
                // Tells picture-list observers to refresh before the screen closes.
                com.jt.iwala.find.picture.PicListObservable.getInstance().notifyChanged();
                finish();
                break;
            case LIST_REQUEST_CODE:
                List<PicPriceEntity> data = ResponseParser.parsePicPriceList(response);
                // the free option always comes first
                PicPriceEntity free = new PicPriceEntity();
                // For example, if the server returns prices [10, 50], the list becomes [0, 10,
                // 50], and choosing index 2 sends price 50 and level 2.
                free.price = 0;
                priceEntities.add(0, free);
                priceAdapter.addData(data);
                break;
        }
    }

    @Override
    public void onRequestFailed(int requestCode, FProtocol.NetDataProtocol.ResponseStatus status, String errMsg) {
        super.onRequestFailed(requestCode, status, errMsg);
        switch (requestCode) {
            // Only release failures are handled here; other request codes go only to the base
            // handler.
            case releaseRequestCode:
                ToastUtils.show(this, "发布照片失败");
                dismissLoading();
                releaseButton.setClickable(true);
                break;
        }
    }

    /**
     * 提交发布
     */
    final void submitRelease() {
        // Sends picId, the price of the selected option, and its index as the price level.
        String title = titleEdit.getText().toString();
        String x_timestamp_value = String.valueOf(HeydoApplication.instance.getServerTimestamp()
                + (System.currentTimeMillis() / 1000 - HeydoApplication.instance.getLastLaunchTime()));
        Map<String, String> params = new HashMap<String, String>();
        params.put(ParamKeys.GUID, DeviceUtils.getGuid());
        params.put(ParamKeys.PICTURE_ID, picId);
        params.put(ParamKeys.PRICE, String.valueOf(priceEntities.get(selectedIndex).price));
        params.put(ParamKeys.PRICE_LEVEL, String.valueOf(selectedIndex));
        params.put(ParamKeys.TITLE, title);
        String url = SignUtils.sign(ApiUrls.PICTURE_RELEASE, params, x_timestamp_value);
        newRequest().url(url).requestCode(releaseRequestCode).build().execute();
    }

    /**
     * 请求上传TOken
     */
    private void requestUploadToken() {
        // Uses the current epoch seconds as the file id; the same value goes into both the
        // signature and the URL.
        String file_id = System.currentTimeMillis() / 1000 + "";
        String x_timestamp_value = String.valueOf(HeydoApplication.instance.getServerTimestamp()
                + (System.currentTimeMillis() / 1000 - HeydoApplication.instance.getLastLaunchTime()));
        Map<String, String> params = new HashMap<String, String>();
        params.put(ParamKeys.GUID, DeviceUtils.getGuid());
        params.put("type", "upload");
        params.put("file_id", file_id);
        // Signs as a GET request. UPLOAD_SIGN is then formatted with file_id, the device id, the
        // timestamp and the signature, in that order.
        String signature = SignUtils.sign("GET", ApiUrls.UPLOAD_SIGN, params, x_timestamp_value);
        newRequest().url(String.format(ApiUrls.UPLOAD_SIGN, file_id, DeviceUtils.getGuid(), x_timestamp_value, signature)).requestCode(uploadRequestCode).build().execute();
    }

    /**
     * Renders each price option as a single TextView built in code; selectedPosition picks which
     * row is highlighted.
     */
    class PriceAdapter extends BaseRecyclerAdapter {

        private OnItemClickListener clickListener;

        /**
         * Defaults to 0, matching the free option that sits at index 0.
         */
        private int selectedPosition;

        public PriceAdapter(List<PicPriceEntity> data, OnItemClickListener clickListener) {
            super(data);
            this.clickListener = clickListener;
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int position) {
            TextView priceTv = new TextView(PicReleaseActivity.this);
            // Each row has a fixed 50-pixel right margin and 12dp text. Its id lets
            // onBindViewHolder find the view through the holder.
            RecyclerView.LayoutParams tvLp = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.MATCH_PARENT);
            tvLp.rightMargin = 50;
            priceTv.setLayoutParams(tvLp);
            priceTv.setTextColor(0xFF686868);
            priceTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            priceTv.setId(R.id.pic_release_price_tv);
            priceTv.setGravity(Gravity.CENTER_VERTICAL);
            BaseViewHolder holder = new BaseViewHolder(priceTv);
            // Clicks go through the holder to the activity's onItemClick.
            holder.setOnItemClickListener(clickListener);
            return holder;
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            TextView tv = (TextView) holder.getView(R.id.pic_release_price_tv);
            // A price of 0 shows the free label; a price of 30 shows "30金币".
            tv.setText(((PicPriceEntity) getItem(position)).price == 0 ? "免费" : ((PicPriceEntity) getItem(position)).price + "金币");
            tv.setOnClickListener(holder);
            // Both branches set a colour, because recycled views can keep the red colour from an
            // earlier binding.
            if (position == selectedPosition)
                tv.setTextColor(0xFFE72A2E);
            else
                tv.setTextColor(0xFF686868);
        }

    }
}
