/*
 * Shows the user's withdrawal history in pages of 20 under a total amount header. initData asks
 * for page 1 with a loading indicator, and its reply sets the total and either installs a new
 * adapter or shows the empty view. Paging is driven from the adapter's bindView: binding the last
 * row of a full page asks for the next page. loadingMore keeps that to one request at a time, and
 * allLoaded stops it after a short page. Later pages are appended to the same adapter.
 */
package com.jt.iwala.personal.me;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.f1llib.adapter.BaseListAdapter;
import com.f1llib.adapter.ViewHolder;
import com.f1llib.requestdata.FProtocol;
import com.jt.iwala.HeydoApplication;
import com.jt.iwala.R;
import com.jt.iwala.core.base.ui.BaseActivity;
import com.jt.iwala.core.api.Constants;
import com.jt.iwala.core.utils.DateFormatter;
import com.jt.iwala.core.utils.DeviceUtils;
import com.jt.iwala.data.parser.ResponseParser;
import com.jt.iwala.data.model_new.WithDrawRecordEntity;
import com.jt.iwala.data.model_new.WithdrawRecordItemEntity;
import com.jt.iwala.util.SignUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PersonalWithdrawalRecordActivity extends BaseActivity {

    /**
     * Separate codes so the first page and later pages get different handling in the callbacks.
     */
    private final static int REQUEST_RECORDS = 48;
    private final static int REQUEST_MORE_RECORDS = REQUEST_RECORDS + 1;
    /**
     * Rows per request; also the step at which bindView asks for more, and the size below which a
     * page counts as the last.
     */
    private final static int PAGE_SIZE = 20;
    private ListView recordList;
    private WithdrawalRecordAdapter adapter;
    private TextView totalAmountView;
    private TextView emptyView;
    /** A next page is on its way, or a short page came back (there is no next one). */
    private boolean loadingMore, allLoaded;

    @Override
    protected int getLayoutId() {
        return R.layout.withdrawal_record_activity;
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.title_withdrawal_record);
    }

    @Override
    protected void initViews(View contentView) {
        totalAmountView = (TextView)findViewById(R.id.withdraw_record_amount_value);
        recordList = (ListView)findViewById(R.id.withdraw_record_list);
        emptyView = (TextView)findViewById(R.id.withdraw_record_empty);
    }

    @Override
    protected void initData() {
        // Always starts from the first page.
        requestRecords(false);
    }

    @Override
    public void onRequestSuccess(int requestId, String data) {
        boolean emptyData = false;
        switch (requestId) {
            case REQUEST_RECORDS:
                dismissLoading();
                WithDrawRecordEntity withDrawRecordEntity = ResponseParser.parseWithdrawRecord(data);
                if (withDrawRecordEntity != null) {
                    // The total is shown even when the list is empty.
                    totalAmountView.setText("¥" + withDrawRecordEntity.getTotal());
                    List<WithdrawRecordItemEntity> list = withDrawRecordEntity.getResults();
                    // Null or empty results install no adapter and show the empty view instead.
                    if (list == null || list.size() <= 0) {
                        emptyData = true;
                    }
                    if (!emptyData) {
                        // A new adapter replaces the list contents, so page counting starts over
                        // from this first page.
                        adapter = new WithdrawalRecordAdapter(this, list);
                        recordList.setAdapter(adapter);
                    }
                    setEmptyVisible(emptyData);
                }
                break;
            case REQUEST_MORE_RECORDS:
                WithDrawRecordEntity moreEntity = ResponseParser.parseWithdrawRecord(data);
                List<WithdrawRecordItemEntity> moreData = moreEntity.getResults();
                loadingMore = false;
                // E.g. 20 rows keep paging open, while 7 rows or null mark the end.
                allLoaded = moreData == null || moreData.size() < PAGE_SIZE;
                // An empty later page adds nothing to the adapter.
                if (moreData == null || moreData.size() <= 0) {
                    emptyData = true;
                }
                if (!emptyData) {
                    adapter.addData(moreData);
                    adapter.notifyDataSetChanged();
                }
                break;
        }
    }

    private void setEmptyVisible(boolean visible) {
        emptyView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onRequestFailed(int requestId, FProtocol.NetDataProtocol.ResponseStatus status, String desc) {
        switch(requestId) {
            case REQUEST_RECORDS:
                dismissLoading();
                // Only a failed first page shows the empty view; a failed later page is asked for
                // again when the last row is bound again.
                setEmptyVisible(true);
                break;
            case REQUEST_MORE_RECORDS:
                loadingMore = false;
                break;
        }
    }

    private void requestRecords(boolean loadMore) {
        // Page numbers start at 1; a later page is one past the adapter's current page, so a
        // load-more call needs an adapter, which exists whenever bindView makes that call.
        int index = 1;
        int requestId = REQUEST_RECORDS;
        if (loadMore) {
            index = adapter.getCurrentPage() + 1;
            requestId = REQUEST_MORE_RECORDS;
        } else {
            // Only the first page shows the loading indicator.
            showLoading(true);
        }
        // Server time estimate in seconds: server timestamp plus seconds since the last launch,
        // used to sign the URL.
        long sinceLaunch = System.currentTimeMillis() / 1000 - HeydoApplication.instance.getLastLaunchTime();
        String timestamp = String.valueOf(HeydoApplication.instance.getServerTimestamp() + sinceLaunch);
        Map<String, String> params = new HashMap<String, String>();
        params.put(Constants.ParamKeys.PAGE, String.valueOf(index));
        params.put(Constants.ParamKeys.PAGE_SIZE, String.valueOf(PAGE_SIZE));
        params.put("guid", DeviceUtils.getGuid());
        String url = SignUtils.sign(Constants.ApiUrls.WITHDRAW_RECORDS, params, timestamp);

        newRequest()
                .url(url)
                .requestCode(requestId)
                .build()
                .execute();
    }

    /**
     * Binds each record row and starts the next page request from inside bindView.
     */
    class WithdrawalRecordAdapter extends BaseListAdapter<WithdrawRecordItemEntity> {

        public WithdrawalRecordAdapter(Context context, List<WithdrawRecordItemEntity> result) {
            super(context, result);
        }

        @Override
        protected int getItemLayoutId(int position) {
            return R.layout.withdraw_record_item;
        }

        @Override
        protected void bindView(View itemView, int position) {
            WithdrawRecordItemEntity item = getItem(position);
            TextView moneyText = (TextView) ViewHolder.get(itemView, R.id.withdraw_record_money);
            TextView dateText = (TextView) ViewHolder.get(itemView, R.id.withdraw_record_date);
            TextView statusText = (TextView) ViewHolder.get(itemView, R.id.withdraw_record_status);
            // Colours the formatted money string from its third character to the end, so the first
            // two characters keep the default colour.
            SpannableStringBuilder style = new SpannableStringBuilder(getString(R.string.money, item.getMoney()));
            style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.font_4)), 2, style.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            moneyText.setText(style);
            // A status equal to the fail string is drawn in a fixed ARGB colour; every other
            // status uses font_1.
            if (item.getStatus().equals(getString(R.string.fail))) {
                statusText.setTextColor(0xFFFD6867);
            } else {
                statusText.setTextColor(getResources().getColor(R.color.font_1));
            }
            statusText.setText(item.getStatus());
            // withdraw_time is in seconds; multiplying by 1000L gives milliseconds in long
            // arithmetic, e.g. 1500 becomes 1500000.
            dateText.setText(DateFormatter.formatDate(item.getWithdraw_time() * 1000L));
            // 显示到一页的最后一条时加载下一页
            if ((position + 1) % PAGE_SIZE == 0 && !loadingMore && !allLoaded) {
                // Triggers on positions 19, 39, ..., the last row of each full page of 20, once
                // for each page until a short page ends the list.
                loadingMore = true;
                requestRecords(true);
            }
        }
    }
}
