/*
 * Runs a one-to-one chat screen: it opens the IM conversation with the peer passed in the intent,
 * loads recent history, listens for incoming messages, and sends text and gift messages. onCreate
 * builds the views and the conversation in initViews before calling loadHistory, because
 * loadHistory does nothing while conversation is null. Each message element becomes an
 * IMChatEntity in chatEntities, the list backing IMChatAdapter. The gift panel is built on its
 * first opening from GiftManager's list, eight gifts per page. requestSendGift reports a gift to
 * the server with a signed URL.
 */
package com.jt.iwala.im.ui;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.f1llib.adapter.BaseListAdapter;
import com.f1llib.adapter.ViewHolder;
import com.f1llib.requestdata.FProtocol;
import com.f1llib.utils.VersionUtil;
import com.f1llib.utils.Logger;
import com.f1llib.utils.NetworkUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.jt.iwala.AppState;
import com.jt.iwala.HeydoApplication;
import com.jt.iwala.R;
import com.jt.iwala.core.base.ui.BaseActivity;
import com.jt.iwala.core.api.Constants.ApiUrls;
import com.jt.iwala.core.api.Constants.ParamKeys;
import com.jt.iwala.core.utils.DeviceUtils;
import com.jt.iwala.core.utils.IntentUtils;
import com.jt.iwala.core.utils.ToastUtils;
import com.jt.iwala.data.model_new.UserEntity;
import com.jt.iwala.data.model_new.UserInfo;
import com.jt.iwala.message.adapter.IMChatAdapter;
import com.jt.iwala.im.entity.IMChatEntity;
import com.jt.iwala.live.entity.MsgEntity;
import com.jt.iwala.live.gift.GiftManager;
import com.jt.iwala.live.gift.enity.GiftEntity;
import com.jt.iwala.util.SignUtils;
import com.tencent.TIMConversation;
import com.tencent.TIMConversationType;
import com.tencent.TIMCustomElem;
import com.tencent.TIMElem;
import com.tencent.TIMManager;
import com.tencent.TIMMessage;
import com.tencent.TIMMessageListener;
import com.tencent.TIMMessageStatus;
import com.tencent.TIMTextElem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as the click handler for every button it wires, and as a layout listener on the root view
 * so keyboard show and hide can be detected from size changes.
 */
public class IMActivity extends BaseActivity implements View.OnClickListener, View.OnLayoutChangeListener {

    /**
     * 单聊类型
     */
    public static int CHAT_TYPE_C2C = 0;

    /**
     * 群聊类型
     */
    public static int CHAT_TYPE_GROUP = 1;

    /**
     * isTopActivity also uses this string: it checks whether the top activity's class name
     * contains it, so it must remain a substring of this class's name.
     */
    String TAG = "IMActivity";

    boolean historyLoaded = false;

    boolean scrollToBottomEnabled = true;

    private final int PAGE_SIZE = 20;

    /**
     * Number of messages loadHistory asks the conversation for; it starts at one page of 20.
     */
    int messageCount = 20;

    boolean keepScrolling = true;

    /**
     * 触摸遮罩视图
     */
    private View touchView;

    /**
     * 底部聊天区域视图
     */
    private View bottomContainer;

    UserInfo currentUserInfo;

    ListView chatListView;

    EditText messageInput;

    private final String startMessageId = "0";

    private final int groupChatType = 1;

    /**
     * 聊天类型,单聊:0, 群聊:1
     */
    private int chatType;

    UserEntity peerUser;

    TIMConversation conversation;

    private TIMMessage lastMessage;

    /**
     * Created once per activity so that the same instance is added in registerMessageListener and
     * removed in onDestroy.
     */
    private TIMMessageListener messageListener = new ChatMessageListener(this);

    /**
     * 聊天消息列表
     */
    List<IMChatEntity> chatEntities;
    IMChatAdapter chatAdapter;

    /**
     * 发送按钮
     */
    View sendButton;

    /**
     * These base-class hooks are stubs. onCreate sets the layout itself and calls the private
     * no-argument initViews instead.
     */
    @Override
    protected int getLayoutId() {
        return -1;
    }

    @Override
    protected String getTitleText() {
        return null;
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void initViews(View v) {
    }

    /**
     * The order matters: initViews creates the conversation that loadHistory needs, and the root
     * layout listener then drives the keyboard handling in onLayoutChange.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_im);
        initViews();
        loadHistory();
        findViewById(R.id.root_view).addOnLayoutChangeListener(
                this);
    }

    private void initViews() {

        // Cached once; sendGift and showGiftPanel read the diamond balance from this object.
        currentUserInfo = HeydoApplication.instance.getUserInfo();

        touchView = findViewById(R.id.touch_view);
        touchView.setOnClickListener(this);

        bottomContainer = findViewById(R.id.bottom_container);

        findViewById(R.id.btn_back).setOnClickListener(this);
        messageInput = (EditText) findViewById(R.id.et_msg_input);
        messageInput.addTextChangedListener(new ChatInputWatcher(this));

        chatListView = (ListView) findViewById(R.id.list_chat_record);
        chatEntities = new ArrayList<IMChatEntity>();
        // The adapter holds this same list instance, so new rows appear by adding to chatEntities
        // and calling notifyDataSetChanged.
        chatAdapter = new IMChatAdapter(this, chatEntities, new ChatAdapterCallback(this));
        chatListView.setAdapter(chatAdapter);
        chatListView.setOnScrollListener(new ChatScrollListener(this));
        messageInput.setOnEditorActionListener(new ChatEditorActionListener(this));

        // A missing extra defaults to one-to-one chat. For any other type no conversation is
        // created, so history loading, text sending and gift sending all return early.
        chatType = getIntent().getIntExtra("chat_type", CHAT_TYPE_C2C);
        if (chatType == CHAT_TYPE_C2C) {
            TextView title = (TextView) findViewById(R.id.im_title_user_name);
            peerUser = (UserEntity) getIntent().getSerializableExtra("peer_info");

            // Chatting with oneself is refused: the screen finishes and the return skips listener
            // registration and the code below it.
            if (peerUser.get_uid().equals(HeydoApplication.instance.getUserInfo().getUser()
                    .get_uid())) {
                finish();
                return;
            }
            title.setText(peerUser.getNickname());
            conversation = TIMManager.getInstance().getConversation(
                    TIMConversationType.C2C, peerUser.get_uid());
        }

        registerMessageListener();

        /*
         * 每打开一次消息, 则清除一次未读消息标志
         */
        if (getIntent().getBooleanExtra("is_unread", false)) {
            // Lowers the global unread count by one on each opening flagged unread, then
            // broadcasts so other screens refresh their badges.
            HeydoApplication.instance.setUnreadCount(HeydoApplication.instance.getUnreadCount() - 1L);
            sendBroadcast(new Intent("com.jt.iwala.ACTION_REFRESH_UNREAD_MESSASGE"));
        }

        sendButton = findViewById(R.id.im_send_button);
        sendButton.setOnClickListener(this);
        // the gift entry of the input bar opens the gift panel
        findViewById(R.id.btn_gift).setOnClickListener(this);
    }

    /**
     * 是否为top Activity
     */
    final boolean isTopActivity() {
        // Asks ActivityManager for the single most recent task and tests its top activity's class
        // name against TAG by substring.
        boolean isTopActivity;

        ActivityManager activityManager = (ActivityManager) this
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager
                .getRunningTasks(1);
        String topClassName = runningTaskInfos.get(0).topActivity
                .getClassName();

        if (topClassName.contains(TAG)) {
            isTopActivity = true;

        } else {
            isTopActivity = false;
        }

        Log.d(TAG, "is Top Activity:" + isTopActivity);

        return isTopActivity;
    }

    private void registerMessageListener() {
        TIMManager.getInstance().addMessageListener(messageListener);
    }

    /**
     * 加载聊天记录
     */
    final void loadHistory() {
        Logger.d(TAG, "get message begin");
        // A group chat or a refused self-chat has no conversation, so nothing is requested.
        if (conversation == null) {
            Log.e(TAG, "conversation null");
            return;
        }
        // The results come back through HistoryLoadCallback, not from this call.
        conversation.getMessage(messageCount, null, new HistoryLoadCallback(this));
    }

    /**
     * 将消息添加到聊天列表
     */
    void appendMessage(TIMMessage msg) {
        // One row is added per element. Null elements and messages whose status is HasDeleted are
        // skipped. The adapter is notified once after the loop, even when nothing was added.
        for (int i = 0; i < msg.getElementCount(); ++i) {
            TIMElem elem = msg.getElement(i);

            if (elem != null && msg.status() != TIMMessageStatus.HasDeleted) {
                IMChatEntity imEntity = new IMChatEntity();
                imEntity.setMessage(msg);
                imEntity.setElem(msg.getElement(i));
                imEntity.setIsSelf(msg.isSelf());
                imEntity.setTime(msg.timestamp());
                imEntity.setType(msg.getConversation().getType());
                imEntity.setStatus(msg.status());
                // Rows for the user's own messages show the current user's profile; every other
                // row is attributed to peerUser.
                if (msg.isSelf()) {
                    imEntity.setUserEntity(HeydoApplication.instance.getUserInfo().getUser());
                } else {
                    imEntity.setUserEntity(peerUser);
                }
                chatEntities.add(imEntity);
            }
        }

        chatAdapter.notifyDataSetChanged();
    }

    /**
     * 排序消息
     */
    void sortMessages(List<IMChatEntity> messageList) {
        // Sorts in place with MessageTimeComparator and does not notify the adapter; callers do
        // that themselves.
        Collections.sort(messageList, new MessageTimeComparator(this));
    }

    /**
     * 发送消息
     */
    private void sendMessage(TIMMessage message) {
        Log.d(TAG, "ready send  msg");
        // With no network, the message is not handed to the conversation and only a toast is
        // shown.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            Toast.makeText(getBaseContext(),
                    "网络不可用，请检查网络设置!", Toast.LENGTH_LONG).show();
        } else {
            // 发送消息
            conversation.sendMessage(message, new SendMessageCallback(this));
        }
    }

    /**
     * 发起文本消息
     */
    private void sendTextMessage(String text) {
        // The group type has no conversation to send to.
        if (text.length() == 0 || conversation == null) {
            return;
        }
        try {
            // The limit counts UTF-8 bytes. For example, 400 CJK characters at 3 bytes each make
            // 1200 bytes and are rejected, while 1024 ASCII characters pass.
            if (text.getBytes("utf-8").length > 1024) {
                Toast.makeText(getBaseContext(), "消息太长，最多1024个字符",
                        Toast.LENGTH_SHORT).show();
                return;
            }
        } catch (Exception e) {
            // An encoding failure also abandons the send.
            e.printStackTrace();
            return;
        }

        TIMMessage msg = new TIMMessage();
        TIMTextElem elem = new TIMTextElem();
        elem.setText(text);
        // A nonzero result means the element was not added; the message is then dropped with only
        // a log line.
        int addResult = msg.addElement(elem);
        if (addResult != 0) {
            Log.d(TAG, "add element error:" + addResult);
        } else {
            sendMessage(msg);
            // The broadcast carrying the peer uid and the text fires right after sendMessage
            // returns, including when sendMessage only showed the no-network toast.
            Intent intent = new Intent("com.jt.iwala.ACTION_MY_MESSAGE_LISTENER");
            intent.putExtra("userphone", peerUser.get_uid());
            intent.putExtra("my_message", text);
            sendBroadcast(intent);
        }
    }

    /**
     * 点击事件
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.im_send_button:
                // The input is cleared as soon as the send starts, without waiting for the send
                // callback.
                if (!TextUtils.isEmpty(messageInput.getText())) {
                    sendTextMessage(messageInput.getText().toString());
                    messageInput.setText("");
                }
                break;
            case R.id.touch_view:
                // A tap on the overlay dismisses everything at once: the overlay, the gift panel
                // with its selection, and the keyboard.
                touchView.setVisibility(View.GONE);
                resetGiftPanel();
                hideKeyboard();
                break;
            // The recharge and gift-send buttons get this listener only in showGiftPanel, so these
            // cases fire only after the panel has been built.
            case R.id.btn_recharge:
                IntentUtils.openTopUpExchange(IMActivity.this, false);
                break;
            case R.id.btn_gift_send:
                sendGift();
                break;
            case R.id.btn_gift:
                showGiftPanel();
                break;
            default:
                break;
        }
    }

    /**
     * 隐藏礼物面板
     */
    final void resetGiftPanel() {
        // giftPanel stays null until showGiftPanel has built the panel once.
        if (giftPanel != null) {
            giftPanel.setVisibility(View.GONE);
        }
        // A non-null selection implies the panel was built. Refreshing the grids of the pages the
        // pager holds removes the check mark (its children are not in page order).
        if (selectedGift != null) {
            selectedGift = null;
            for (int i = 0; i < giftViewPager.getChildCount(); i++) {
                ((BaseAdapter) ((GridView) giftViewPager.getChildAt(i)).getAdapter()).notifyDataSetChanged();
            }
            if (sendGiftButton != null) {
                sendGiftButton.setSelected(false);
            }
        }
        // Ends by returning focus from the input and showing the normal input bar. onBackPressed
        // runs the same reset inline when the panel is visible, and also hides the overlay.
        messageInput.clearFocus();
        bottomContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right,
                               int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // If the root view shrinks by more than 100 px, the keyboard is taken to be opening. For
        // example, a bottom going from 1800 to 1100 gives 700. The list then jumps to its last row
        // and the overlay appears so that a tap can dismiss the keyboard.
        if (oldBottom - bottom > 100) {
            chatListView.setSelection(chatListView.getCount() - 1);
            touchView.setVisibility(View.VISIBLE);

        } else if (oldBottom - bottom < -100) {
            if (giftPanel != null
                    && giftPanel.getVisibility() == View.GONE) {
                touchView.setVisibility(View.GONE);
            }
        }
    }


    /**
     * 礼物面板
     */
    private View giftPanel;


    /**
     * 赠送礼物按钮
     */
    TextView sendGiftButton;


    /**
     * 可显示礼物的ViewPager
     */
    ViewPager giftViewPager;

    /**
     * 充值按钮
     */
    private View rechargeButton;


    /**
     * 显示礼物的列表
     */
    public List<GiftEntity> giftList;

    /**
     * 礼物分页适配器
     */
    private GiftPagerAdapter giftPagerAdapter;

    /**
     * 剩余钻石数量
     */
    TextView diamondCountView;

    /**
     * 当前选中的礼物
     */
    GiftEntity selectedGift;

    /**
     * 送礼物逻辑
     */
    private void sendGift() {
        // Nothing happens until a gift is selected and a conversation exists.
        if (selectedGift != null && conversation != null) {


            // Checks the price against the cached balance. For example, a price of 50 with 30
            // diamonds shows the recharge toast and sends nothing.
            if (selectedGift.getPrice() > currentUserInfo.getUser().getDiamond()) {
                ToastUtils.show(this, "您当前余额不足，请充值");
            } else {

                // The gift is packed as a MsgEntity with message type 2 and a count of 1, then
                // serialized to JSON and carried in a custom element.
                MsgEntity msg = new MsgEntity();
                msg.animation_type = selectedGift.getAnimation_type();
                msg.cnt = 1;
                msg.giftId = selectedGift.getId();
                msg.giftLogo = selectedGift.getLogo();
                msg.giftName = selectedGift.getName();
                msg.messageSenderIdKey = currentUserInfo.getUser().get_uid();
                msg.messageTypeKey = 2;
                msg.nickname = currentUserInfo.getUser().getNickname();
                msg.ticket = selectedGift.getTicket();
                msg.giftPrice = selectedGift.getPrice();


                // The price is captured here so that SendGiftCallback receives it together with
                // the entity.
                int price = selectedGift.getPrice();

                String data = msg.toJson();
                Log.e(TAG, "onGiftSend " + data);
                TIMMessage message = new TIMMessage();
                TIMCustomElem elem = new TIMCustomElem();
                // getBytes with no charset uses the platform default.
                elem.setData(data.getBytes());
                elem.setDesc("0");
                // Only an addElement result of exactly 1 stops the send with a toast.
                if (1 == message.addElement(elem)) {
                    Toast.makeText(getApplicationContext(), "发送失败",
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                // Unlike text, a gift is sent without a network check here; the price and the
                // entity go to SendGiftCallback.
                conversation.sendMessage(message, new SendGiftCallback(this, price, msg));

            }
        }


    }


    /**
     * 向服务器发送礼物
     */
    public void requestSendGift(MsgEntity msg) {
        // Uses the same clock-corrected time as the push client-id upload: the server timestamp
        // plus the seconds elapsed since the last launch.
        String time = String.valueOf(HeydoApplication.instance.getServerTimestamp()
                + (System.currentTimeMillis() / 1000L
                - HeydoApplication.instance.getLastLaunchTime()));

        HashMap<String, String> params = new HashMap<String, String>();
        // Signs four parameters: the gift id, the peer uid as target, the device guid, and the
        // count.
        params.put(ParamKeys.PARAM_GID, msg.giftId);

        params.put(ParamKeys.PARAM_TARGET,
                peerUser.get_uid());

        params.put(ParamKeys.PARAM_UDID, DeviceUtils.getGuid());

        params.put(ParamKeys.PARAM_CNT, String.valueOf(msg.cnt));

        String signature = SignUtils.sign(
                ApiUrls.SEND_GIFT_URL, params, time);

        // Request code 1 matches the case 1 branch in onRequestSuccess.
        newRequest().url(signature).requestCode(1).build().execute();
    }

    /**
     * 隐藏键盘
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
    }

    /**
     * 显示礼物列表面板
     */
    private void showGiftPanel() {

        // With no cached gifts, this call only starts GiftManager.loadGifts and returns without
        // showing the panel.
        if (GiftManager.getInstance().getAllGifts() == null || GiftManager.getInstance().getAllGifts().size() == 0) {
            GiftManager.getInstance().loadGifts(this);
            return;
        }

        // giftList doubles as the built-once flag. The views, adapter, dots and button listeners
        // are created only on the first successful opening, and the list taken here stays in use
        // afterwards.
        if (giftList == null) {
            giftList = GiftManager.getInstance().getAllGifts();
            giftPanel = findViewById(R.id.gift_layout);
            giftViewPager = (ViewPager) findViewById(R.id.gift_viewpager);
            giftPagerAdapter = new GiftPagerAdapter(giftList);
            giftViewPager.setAdapter(giftPagerAdapter);
            giftViewPager.addOnPageChangeListener(new GiftPageChangeListener(this));
            diamondCountView = (TextView) findViewById(R.id.tv_num_surplus_diamond);

            // The balance text is set once, when the panel is built.
            diamondCountView.setText(String.valueOf(currentUserInfo.getUser().getDiamond()));

            LinearLayout indicatorLayout = (LinearLayout) findViewById(R.id.point_container);

            int giftsPerPage = 8;
            // Ceiling division: 17 gifts give (17-1)/8+1 = 3 pages and 16 give 2. This must match
            // GiftPagerAdapter.getCount so that every page has a dot.
            int pageCount = (giftList.size() - 1) / giftsPerPage + 1;
            int indicatorSize = VersionUtil.dip2px(this, 5.0F);
            int indicatorSpace = VersionUtil.dip2px(this, 10.0F);
            for (int i = 0; i < pageCount; i++) {
                ImageView iv = new ImageView(this);
                iv.setBackgroundResource(R.drawable.gift_point_bg_selector);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(indicatorSize, indicatorSize);
                // Only dots after the first get a left margin, so the spacing falls between dots.
                if (i != 0) {
                    params.leftMargin = indicatorSpace;
                }
                indicatorLayout.addView(iv, params);
            }
            // The first dot starts selected because the pager opens on page 0.
            indicatorLayout.getChildAt(0).setSelected(true);

            // A second page listener, separate from GiftPageChangeListener, that is given the dot
            // container.
            giftViewPager.addOnPageChangeListener(new GiftPageIndicatorListener(this, indicatorLayout));

            rechargeButton = findViewById(R.id.btn_recharge);
            sendGiftButton = (TextView) findViewById(R.id.btn_gift_send);

            rechargeButton
                    .setOnClickListener(this);
            sendGiftButton
                    .setOnClickListener(this);

        }

        // The overlay is shown with the panel so that a tap outside the panel closes it through
        // onClick.
        giftPanel.setVisibility(View.VISIBLE);
        touchView.setVisibility(View.VISIBLE);
    }

    /**
     * grid adapter
     */
    class GiftGridAdapter extends BaseListAdapter<GiftEntity> {

        public GiftGridAdapter(Context context, List<GiftEntity> datas) {
            super(context, datas);
        }

        @Override
        protected int getItemLayoutId(int position) {
            return R.layout.av_single_gift_layout;
        }

        @Override
        protected void bindView(View v, final int position) {
            // Rebinds one reused cell. The check mark comes from comparing ids with selectedGift,
            // so clearing selectedGift and notifying the adapter removes it.
            GiftEntity entity = getItem(position);

            ViewHolder.get(v, R.id.gift_grid_layout);
            SimpleDraweeView img = (SimpleDraweeView) ViewHolder.get(v, R.id.img_gift_logo);
            TextView nameTextView = (TextView) ViewHolder.get(v, R.id.tv_gift_name);
            TextView diamondPriceTextView = (TextView) ViewHolder.get(v, R.id.tv_gift_price);
            ImageView giftBox = (ImageView) ViewHolder.get(v, R.id.gift_label);
            // The background and image are reset on every bind because cells are recycled between
            // gifts.
            giftBox.setBackgroundResource(0);
            if (selectedGift != null && selectedGift.getId().equals(entity.getId())) {
                giftBox.setImageResource(R.drawable.xuan);
            } else {
                giftBox.setImageBitmap(null);
            }
            if (entity.getLogo() != null) {
                img.setImageURI(Uri.parse(entity.getLogo()));
            }
            nameTextView.setText(entity.getName());
            diamondPriceTextView.setText(String.valueOf(entity
                    .getPrice()));
            // A new listener is made per bind; it carries the entity and its position within this
            // page's sublist, not within the whole list.
            v.setOnClickListener(new GiftItemClickListener(this, entity, position));
        }

    }

    /**
     * 礼物分页适配器
     */
    private class GiftPagerAdapter extends PagerAdapter {

        /**
         * 每页的礼物数量
         */
        private final int GIFTS_PER_PAGE = 8;

        List<GiftEntity> gifts;

        GiftPagerAdapter(List<GiftEntity> datas) {
            gifts = datas;
        }

        @Override
        public int getCount() {
            // Same ceiling division as the dot count. An empty list still gives (0-1)/8+1 = 1
            // page, whose grid is empty.
            return (gifts.size() - 1) / GIFTS_PER_PAGE + 1;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View v = View.inflate(IMActivity.this, R.layout.av_gift_gridview, null);
            GridView gridView = (GridView) v.findViewById(R.id.gift_grid);

            // For page 2 of 17 gifts, from is 16 and to is min(17, 24) = 17, so the page holds one
            // gift. subList returns a view over the shared list, not a copy.
            int from = position * GIFTS_PER_PAGE;
            int to = gifts.size() < (position + 1) * GIFTS_PER_PAGE ? gifts.size() : (position + 1) * GIFTS_PER_PAGE;
            gridView.setAdapter(new GiftGridAdapter(IMActivity.this, gifts.subList(from, to)));
            // The page must be added to the container and then returned, because isViewFromObject
            // matches pages by comparing the view with this returned object.
            container.addView(v);

            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

    }

    @Override
    public void onRequestSuccess(int what, String message) {
        super.onRequestSuccess(what, message);
        // Code 1 is the gift request sent by requestSendGift; its response is only logged.
        switch (what) {
            case 1: //送礼物
                Logger.e("jdoe", message);
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestFailed(int what, FProtocol.NetDataProtocol.ResponseStatus status, String errorCode) {
        super.onRequestFailed(what, status, errorCode);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open gift panel and clears its selection. Only when the panel is
        // missing or hidden does Back leave the screen.
        if (giftPanel != null
                && giftPanel.getVisibility() == View.VISIBLE) {
            touchView.setVisibility(View.GONE);
            giftPanel.setVisibility(View.GONE);
            if (selectedGift != null) {
                selectedGift = null;
                for (int i = 0; i < giftViewPager.getChildCount(); i++) {
                    ((BaseAdapter) ((GridView) giftViewPager.getChildAt(i)).getAdapter()).notifyDataSetChanged();
                }
                if (sendGiftButton != null) {
                    sendGiftButton.setSelected(false);
                }
            }
            messageInput.clearFocus();
            bottomContainer.setVisibility(View.VISIBLE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.d(TAG, "IMActivity destroyed" + (peerUser == null ? "" : peerUser.getNickname()));
        // Pairs with registerMessageListener so no messages reach this screen after it is destroyed.
        TIMManager.getInstance().removeMessageListener(messageListener);
        // Clears the shared peer uid on AppState once this screen is gone.
        AppState.chatPeerUid = "";
    }

}
