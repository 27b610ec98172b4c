/*
 * Screen for publishing a picture with a title and a price. onCreate shows the picked image,
 * compresses it to a temp file in app storage, and requests an upload token and a price list.
 * Responses come back through onRequestSuccess keyed by request code. The price list gets a free
 * entry prepended and feeds the horizontal PicPriceAdapter, whose taps set selectedPosition.
 * Tapping the release text uploads the temp file and then submits the title, uploaded URL and
 * chosen price, but only once the title is non-empty, compression has succeeded and prices have
 * arrived. A successful submit notifies PicListObservable and closes the screen.
 */
package com.jt.iwala.find.picture;

import android.net.Uri;
import android.os.AsyncTask;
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
import com.f1llib.view.rfview.adapter.BaseViewHolder;
import com.f1llib.view.rfview.adapter.OnItemClickListener;
import com.jt.iwala.HeydoApplication;
import com.jt.iwala.R;
import com.jt.iwala.core.base.entity.BaseEntity;
import com.jt.iwala.core.base.ui.BaseActivity;
import com.jt.iwala.core.api.Constants.ApiUrls;
import com.jt.iwala.core.api.Constants.ParamKeys;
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

public class PicReleaseActivity extends BaseActivity implements View.OnClickListener, OnItemClickListener {
    /**
     * Request codes that tell apart the three server calls in onRequestSuccess and
     * onRequestFailed.
     */
    private final int UPLOAD_TOKEN_REQUEST = 1;
    private final int SUBMIT_REQUEST = 2;
    private static final int PRICE_LIST_REQUEST = 3;
    private final String logTag = "PicRelease";
    private ImageView pictureView;
    private EditText titleEdit;
    private TextView rightText;
    private UploadManager uploadManager;
    private String uploadToken;
    private Uri pictureUri;
    /**
     * Joined with getFilesDir(), this is the compression target in onCreate and the file uploaded
     * on release.
     */
    private final String tempFileName = "/temp.jpg";
    /**
     * Written by the compression background thread and read on the main thread in onClick.
     */
    private boolean pictureCompressed;
    private RecyclerView priceList;
    private List<PicPriceEntity> priceEntities;
    private PicPriceAdapter priceAdapter;
    /**
     * Index into priceEntities sent on release; it defaults to 0, which after the price list loads
     * is the free entry.
     */
    private int selectedPosition;
    /**
     * Filled from Logger.url in the upload success callback and read by submitRelease.
     */
    private String uploadedUrl;
    private UploadTask uploadTask;


    @Override
    protected int getLayoutId() {
        // Returns 0, and the other BaseActivity hooks below are empty; onCreate sets the layout
        // and views itself.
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
        // The starting Intent must carry a Uri under picture_url; without it, the toString call
        // below throws a NullPointerException.
        pictureUri = getIntent().getParcelableExtra("picture_url");
        initTitleBar();
        pictureView = (ImageView) findViewById(R.id.picture);
        Logger.e("hanlin", "pic_uri is " + pictureUri.toString());
        pictureView.setImageURI(pictureUri);

        titleEdit = (EditText) findViewById(R.id.edit_pic_title);
        priceList = (RecyclerView) findViewById(R.id.pic_price_list);

        priceEntities = new ArrayList<>();
        priceAdapter = new PicPriceAdapter(priceEntities, this);
        priceList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        priceList.setAdapter(priceAdapter);

        Logger.e("hanlin", "files dir is " + this.getFilesDir().getAbsolutePath());
        // Compression runs off the main thread. pictureCompressed stays false until it returns
        // true, so release taps before that (or before the price list has arrived) are ignored.
        new AsyncTask<String, Void, Void>() {
            @Override
            protected Void doInBackground(String... params) {
                pictureCompressed = ImageUtils.compressImage(params[0], params[1]);
                return null;
            }
        }.execute(FileUtils.getPath(this, pictureUri), this.getFilesDir() + tempFileName);
        // Both requests start right away, and their results can arrive through onRequestSuccess in
        // either order.
        requestUploadToken();
        loadPriceList();
    }

    private void initTitleBar() {
        findViewById(R.id.img_back_btn).setOnClickListener(this);
        rightText = (TextView) findViewById(R.id.right_text);
        rightText.setVisibility(View.VISIBLE);
        rightText.setText(R.string.str_release);
        rightText.setOnClickListener(this);
    }

    private void loadPriceList() {
        // Estimated server time is the server timestamp plus currentTimeMillis/1000 minus
        // getLastLaunchTime; for example, 5000 + 4060 − 4000 = 5060.
        String timestamp = String.valueOf(HeydoApplication.instance.getServerTimestamp() + (System.currentTimeMillis() / 1000) - HeydoApplication.instance.getLastLaunchTime());

        HashMap<String, String> params = new HashMap<>();
        params.put(ParamKeys.GUID, DeviceUtils.getGuid());
        // The signed string is used directly as the request URL.
        String sign = SignUtils.sign(ApiUrls.PIC_PRICE_LIST, params, timestamp);

        newRequest().url(sign).requestCode(PRICE_LIST_REQUEST).build().execute();
    }

    @Override
    public void onItemClick(View v, int position) {
        // The adapter's selection only changes the highlight; selectedPosition is what
        // submitRelease sends.
        priceAdapter.selectedIndex = position;
        // Rebinds every row so both the old and the new selection recolour.
        priceAdapter.notifyDataSetChanged();
        this.selectedPosition = position;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.img_back_btn:
                finish();
                break;
            case R.id.right_text:
                // An empty title shows a toast and nothing is sent.
                if (TextUtils.isEmpty(titleEdit.getText())) {
                    ToastUtils.show(this, "标题不能为空");
                } else {
                    // If compression has not finished or prices have not arrived, the tap does
                    // nothing and shows no message.
                    if (pictureCompressed && !priceEntities.isEmpty()) {
                        showLoading();
                        rightText.setClickable(false); // 防止连续点击
                        // Uploads the temp file with the token from UPLOAD_TOKEN_REQUEST; the
                        // success callback submits and the failure runnable re-enables the button.
                        // The last argument is false only when the selected price is 0, the free
                        // entry.
                        ImageUtils.uploadImage(this, this.getFilesDir() + tempFileName, uploadToken, new ImageUtils.ImageCallback() {
                            @Override
                            public void run() {
                                //执行这里的时候，会知道 Logger.url，就是你上传之后的图片地址
                                uploadedUrl = Logger.url;
                                // The button stays disabled after submit; onRequestFailed
                                // re-enables it, and success finishes the activity.
                                submitRelease();
                                dismissLoading(); // 先关闭
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                dismissLoading();
                                rightText.setClickable(true);
                            }
                        }, priceEntities.get(selectedPosition).price != 0);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestSuccess(int requestCode, String result) {
        super.onRequestSuccess(requestCode, result);
        switch (requestCode) {
            case UPLOAD_TOKEN_REQUEST:
                // Stored for the next upload; if this request never succeeds, uploadToken stays
                // null.
                uploadToken = ResponseParser.parseUploadSign(result);
                break;
            case SUBMIT_REQUEST:
                // a release the server refused (status "failed") is a failed submit
                if (!ResponseParser.parse(result, BaseEntity.class).isSucc()) {
                    onRequestFailed(requestCode, FProtocol.NetDataProtocol.ResponseStatus.LOAD_ERROR, result);
                    break;
                }
                Logger.e("hanlin", "你好");
                // Listeners of PicListObservable are told the list changed before the screen
                // closes.
                PicListObservable.getInstance().notifyChanged();
                finish();
                break;
            case PRICE_LIST_REQUEST:
                List<PicPriceEntity> priceList = ResponseParser.parsePicPriceList(result);
                // Prepends a price-0 entry to the same list the adapter was built on, so index 0
                // is the free choice and the default selectedPosition 0 selects it.
                PicPriceEntity freePrice = new PicPriceEntity();
                freePrice.price = 0;
                priceEntities.add(0, freePrice);
                priceAdapter.addData(priceList);
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestFailed(int requestCode, FProtocol.NetDataProtocol.ResponseStatus responseStatus, String message) {
        super.onRequestFailed(requestCode, responseStatus, message);
        // Only submit failures are handled here. A failed price-list request leaves release taps
        // ignored, and a failed token request leaves uploadToken unset.
        switch (requestCode) {
            case SUBMIT_REQUEST:
                ToastUtils.show(this, "发布照片失败");
                rightText.setClickable(true);
                break;
            default:
                break;
        }
    }

    /**
     * Called only from the upload success callback, after uploadedUrl is set.
     */
    private void submitRelease() {
        String title = titleEdit.getText().toString();
        String timestamp = String.valueOf(HeydoApplication.instance.getServerTimestamp() + (System.currentTimeMillis() / 1000) - HeydoApplication.instance.getLastLaunchTime());

        HashMap<String, String> params = new HashMap<>();
        params.put(ParamKeys.GUID, DeviceUtils.getGuid());
        params.put(ParamKeys.PIC_URL, uploadedUrl);
        params.put(ParamKeys.PRICE, String.valueOf(priceEntities.get(selectedPosition).price));
        // PRICE_INDEX is the position in priceEntities, where 0 is the locally added free entry.
        params.put(ParamKeys.PRICE_INDEX, String.valueOf(selectedPosition));
        params.put(ParamKeys.TITLE, title);
        String sign = SignUtils.sign(ApiUrls.PIC_RELEASE, params, timestamp);

        newRequest().url(sign).requestCode(SUBMIT_REQUEST).build().execute();
    }


    private void requestUploadToken() {
        // The file id is the current time in whole seconds, so two requests within the same second
        // get the same id.
        String fileId = "" + System.currentTimeMillis() / 1000;
        String timestamp = String.valueOf(HeydoApplication.instance.getServerTimestamp() + (System.currentTimeMillis() / 1000) - HeydoApplication.instance.getLastLaunchTime());

        HashMap<String, String> appendParams = new HashMap<>();
        appendParams.put(ParamKeys.GUID, DeviceUtils.getGuid());
        appendParams.put("type", "upload");
        appendParams.put("file_id", fileId);
        // Unlike the other requests, the signature is computed first and then substituted, with
        // the file id, GUID and timestamp, into the UPLOAD_SIGN_URL format string.
        String sign = SignUtils.sign("GET", ApiUrls.UPLOAD_SIGN_URL, appendParams, timestamp);
        String url = String.format(ApiUrls.UPLOAD_SIGN_URL, fileId, DeviceUtils.getGuid(), timestamp, sign);
        newRequest().url(url).requestCode(UPLOAD_TOKEN_REQUEST).build().execute();
    }

    /**
     * Horizontal list of price labels; selectedIndex marks the highlighted row and starts at 0,
     * which is the free entry once prices load.
     */
    class PicPriceAdapter extends BaseRecyclerAdapter {
        private int selectedIndex;
        private OnItemClickListener itemClickListener;

        public PicPriceAdapter(List<PicPriceEntity> data, OnItemClickListener onItemClickListener) {
            super(data);
            this.itemClickListener = onItemClickListener;
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Views are built in code; the id set below is what onBindViewHolder looks up through
            // getView.
            TextView textView = new TextView(PicReleaseActivity.this);
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // The right margin is 50 pixels, not dp.
            params.rightMargin = 50;
            textView.setLayoutParams(params);
            textView.setTextColor(0xFF686868);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f);
            textView.setId(R.id.pic_release_price_tv);
            textView.setGravity(Gravity.CENTER_VERTICAL);
            BaseViewHolder viewHolder = new BaseViewHolder(textView);
            viewHolder.setOnItemClickListener(itemClickListener);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(BaseViewHolder viewHolder, int position) {
            TextView priceTV = (TextView) viewHolder.getView(R.id.pic_release_price_tv);
            // Price 0 reads 免费; any other price shows the number followed by 金币.
            priceTV.setText(((PicPriceEntity) getItem(position)).price == 0 ? "免费" : ((PicPriceEntity) getItem(position)).price + "金币");
            // Taps on the label go to the view holder, which received the activity as its item
            // listener in onCreateViewHolder.
            priceTV.setOnClickListener(viewHolder);
            // The selected row turns red and every other row is reset to the creation grey, so
            // recycled views lose an old highlight.
            if (position == selectedIndex) {
                priceTV.setTextColor(0xFFE72A2E);
            } else {
                priceTV.setTextColor(0xFF686868);
            }
        }
    }
}
