/*
 * Runs an audience member's stay in a live room, from the join request to the summary screen.
 * onCreate wires the views and the singleton overlay helpers, saves a room record, subscribes to
 * the IM group and sends the join. Server replies come back through onRequestSuccess, keyed by
 * request code. Chat, barrage and gift messages are all sent as JSON in a custom IM element, and
 * every copy, including the user's own, is shown only when it comes back through onNewMessages.
 * Sending a gift takes two steps: the API charges first, and only a successful reply posts the
 * room message.
 */
package com.jt.iwala.live.live;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.f1llib.adapter.BaseListAdapter;
import com.f1llib.adapter.ViewHolder;
import com.f1llib.requestdata.FProtocol;
import com.facebook.drawee.view.SimpleDraweeView;
import com.jt.iwala.HeydoApplication;
import com.jt.iwala.R;
import com.jt.iwala.core.api.Constants;
import com.jt.iwala.core.api.RuntimeState;
import com.jt.iwala.core.base.ui.BaseActivity;
import com.jt.iwala.core.utils.DeviceUtils;
import com.jt.iwala.core.utils.IntentUtils;
import com.jt.iwala.core.utils.ToastUtils;
import com.jt.iwala.data.model_new.LiveRoomInfo;
import com.jt.iwala.data.model_new.UserEntity;
import com.jt.iwala.data.parser.ResponseParser;
import com.jt.iwala.live.EditToastDialog;
import com.jt.iwala.live.avatar.AudienceSimulator;
import com.jt.iwala.live.avatar.MemberHeadList;
import com.jt.iwala.live.entity.AvChatEntity;
import com.jt.iwala.live.entity.LiveInfoEntity;
import com.jt.iwala.live.entity.MsgEntity;
import com.jt.iwala.live.gift.GiftManager;
import com.jt.iwala.live.gift.enity.BarageEntity;
import com.jt.iwala.live.gift.enity.GiftEntity;
import com.jt.iwala.live.member.callback.AudienceCallback;
import com.jt.iwala.live.member.callback.UserActionCallback;
import com.jt.iwala.live.overlay.BarrageQueue;
import com.jt.iwala.live.overlay.GiftComboAnimator;
import com.jt.iwala.live.overlay.GiftOverlayManager;
import com.jt.iwala.live.room.RoomRecorder;
import com.jt.iwala.util.SignUtils;
import com.tencent.TIMConversation;
import com.tencent.TIMConversationType;
import com.tencent.TIMCustomElem;
import com.tencent.TIMElem;
import com.tencent.TIMManager;
import com.tencent.TIMMessage;
import com.tencent.TIMMessageListener;
import com.tencent.TIMValueCallBack;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * The live room as one of its audience sees it. FcMainActivity.enterRoom sets LiveRoomInfo and
 * starts it. It joins the room parts: the host's info, the member heads (MemberHeadList, fed by
 * AudienceSimulator from the members the server names), the room chat on the IM group
 * conversation LiveRoomInfo.getChatId() (AvChatMsgAdapter), gifts (GiftManager's list, paid
 * through the API server, shown by GiftComboAnimator or, for the big ones, GiftOverlayManager),
 * barrage (EditToastDialog, BarrageQueue), enter-room banners and the contribution list
 * (RoomContributeFragment). The video is a renderer and a device: it is not drawn here. Leaving
 * sends the leave (RoomRecorder) and ends at GameOverActivity with the room's counts.
 */
public class AvActivity extends BaseActivity implements View.OnClickListener, TIMMessageListener,
        AudienceCallback, UserActionCallback {

    /** MsgEntity.messageTypeKey of the room messages; 2 is a gift, as IMActivity sends it. */
    static final int MSG_TEXT = 1, MSG_GIFT = 2, MSG_BARRAGE = 3;
    /** GiftEntity.animation_type of the gifts that play a big overlay (car, plane, rocket). */
    static final int ANIMATION_BIG = 1;
    /** Sending the same gift again within this time continues its combo. */
    static final long COMBO_MS = 3000;
    /**
     * Request codes that onRequestSuccess and onRequestFailed switch on, so each must be distinct.
     */
    private static final int REQUEST_JOIN = 1, REQUEST_SEND_GIFT = 2, REQUEST_MEMBERS = 3;
    /**
     * Tag used to add the contribution fragment, so showContribution finds and shows the existing
     * one instead of adding another.
     */
    private static final String FRAGMENT_TAG = "fragment_room_contribute";

    /**
     * The room's group conversation, set in onCreate before any send; sendRoomMessage uses it
     * without a null check.
     */
    private TIMConversation conversation;
    /**
     * Backing list of the chat adapter. Only addChat appends to it, and always refreshes the
     * adapter afterwards.
     */
    private final List<AvChatEntity> chatMessages = new ArrayList<>();
    private AvChatMsgAdapter chatAdapter;
    private ListView chatList;
    private EditText chatInput;
    private View giftPanel;
    private GridView giftGrid;
    private TextView diamondText;
    private TextView ticketText;
    /**
     * The gift marked in the grid. GiftAdapter marks a cell by reference equality with this
     * object.
     */
    private GiftEntity selectedGift;
    /**
     * The gift whose payment request is pending. While it is non-null, sendGift does nothing; the
     * reply or a failure clears it.
     */
    private GiftEntity payingGift;
    /**
     * The last gift message posted and the local time of its paid reply, used to continue a combo.
     */
    private MsgEntity lastGift;
    private long lastGiftAt;
    private MemberHeadList memberHeads;
    private AudienceSimulator audience;
    private EditToastDialog barrageDialog;
    /**
     * Counts onUserJoin calls only. Leaves do not lower it, so it is the number of arrivals passed
     * to the summary.
     */
    private int audienceCount;
    /**
     * Sum of the ticket values of gift messages received during this stay, the user's own
     * included.
     */
    private long roomTicket;
    /**
     * Wall-clock ms at onCreate; leave subtracts it to pass the length of the stay.
     */
    private long enteredAt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_av);
        enteredAt = System.currentTimeMillis();
        ((TextView) findViewById(R.id.av_host_name)).setText(LiveRoomInfo.getHostNickname());
        if (LiveRoomInfo.getHostAvatar() != null) {
            ((SimpleDraweeView) findViewById(R.id.av_host_logo)).setImageURI(Uri.parse(LiveRoomInfo.getHostAvatar()));
        }
        ticketText = (TextView) findViewById(R.id.av_room_ticket);
        // Starts at 0 and rises only with gift messages received here, so income from before
        // entering is not shown.
        ticketText.setText(getString(R.string.live_room_ticket, 0));
        chatList = (ListView) findViewById(R.id.av_chat_list);
        chatAdapter = new AvChatMsgAdapter(this, chatMessages);
        chatList.setAdapter(chatAdapter);
        chatInput = (EditText) findViewById(R.id.av_chat_input);
        giftPanel = findViewById(R.id.av_gift_panel);
        giftGrid = (GridView) findViewById(R.id.av_gift_grid);
        diamondText = (TextView) findViewById(R.id.av_diamond);
        // All six buttons share this activity's onClick, which dispatches on the view id.
        for (int id : new int[]{R.id.btn_av_close, R.id.btn_av_send, R.id.btn_av_barrage, R.id.btn_av_gift,
                R.id.btn_av_gift_send, R.id.btn_av_contribute}) {
            findViewById(id).setOnClickListener(this);
        }
        giftGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Refreshing redraws every cell, so the previous gift loses its mark. Tapping the
                // selected gift again keeps it selected.
                selectedGift = (GiftEntity) parent.getItemAtPosition(position);
                ((GiftAdapter) giftGrid.getAdapter()).notifyDataSetChanged();
            }
        });
        memberHeads = new MemberHeadList(this, (RecyclerView) findViewById(R.id.av_member_list), this);
        audience = new AudienceSimulator(this, this);
        // These helpers are singletons, so they stay bound to this screen's views until onDestroy
        // releases them.
        GiftComboAnimator.getInstance().setRows((ViewGroup) findViewById(R.id.av_combo_row_1), (ViewGroup) findViewById(R.id.av_combo_row_2));
        GiftComboAnimator.getInstance().bindEnterRoomView(findViewById(R.id.av_enter_room));
        GiftOverlayManager.getInstance().attach(this, (ViewGroup) findViewById(R.id.av_big_gift_container));
        BarrageQueue.getInstance().attach((TextView) findViewById(R.id.av_barrage_text));

        // kept until the leave is sent, so that a leave lost to a crash is sent at the next login
        RoomRecorder.getInstance().saveRecord(this, String.valueOf(LiveRoomInfo.getRoomId()), LiveRoomInfo.getChatId(), false);
        // Must be set before any send. The listener added next hears every conversation, so
        // onNewMessages filters by this chat id.
        conversation = TIMManager.getInstance().getConversation(TIMConversationType.Group, LiveRoomInfo.getChatId());
        TIMManager.getInstance().addMessageListener(this);
        // The gift panel reads GiftManager's list each time it opens.
        GiftManager.getInstance().loadGifts(this);
        // The join reply carries the member list and the room notice.
        join();
    }

    private String timestamp() {
        // Estimates server time in seconds as the server timestamp plus (now in seconds minus the
        // last launch time). For example, 5000 + (1060 − 1000) gives 5060. Every API request is
        // signed with this value.
        return String.valueOf(HeydoApplication.instance.getServerTimestamp()
                + (System.currentTimeMillis() / 1000 - HeydoApplication.instance.getLastLaunchTime()));
    }

    private void join() {
        HashMap<String, String> params = new HashMap<>();
        params.put(Constants.ParamKeys.ROOM_ID, String.valueOf(LiveRoomInfo.getRoomId()));
        params.put(Constants.ParamKeys.GUID, DeviceUtils.getGuid());
        // The signed URL is built from the endpoint, the params and the timestamp. The reply is
        // dispatched by request code.
        newRequest().url(SignUtils.sign(Constants.ApiUrls.LIVE_ROOM_JOIN, params, timestamp()))
                .requestCode(REQUEST_JOIN).build().execute();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_av_close:
                leave();
                break;
            case R.id.btn_av_send:
                // Trimmed, so whitespace-only input sends nothing and stays in the field. The text
                // appears only when the group sends it back.
                String text = chatInput.getText().toString().trim();
                if (!TextUtils.isEmpty(text)) {
                    sendRoomMessage(newMessage(MSG_TEXT, text));
                    chatInput.setText("");
                }
                break;
            case R.id.btn_av_barrage:
                showBarrageDialog();
                break;
            case R.id.btn_av_gift:
                toggleGiftPanel();
                break;
            case R.id.btn_av_gift_send:
                sendGift();
                break;
            case R.id.btn_av_contribute:
                showContribution();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open gift panel; otherwise it leaves the room the same way the
        // close button does.
        if (giftPanel.getVisibility() == View.VISIBLE) {
            giftPanel.setVisibility(View.GONE);
        } else {
            leave();
        }
    }

    /**
     * Builds a room message from the logged-in user's profile. The timestamp is local wall-clock
     * ms.
     */
    private MsgEntity newMessage(int type, String text) {
        UserEntity me = HeydoApplication.instance.getUserInfo().getUser();
        MsgEntity msg = new MsgEntity();
        msg.messageTypeKey = type;
        msg.messageSenderIdKey = me.get_uid();
        msg.uid = me.get_uid();
        msg.nickname = me.getNickname();
        // A missing big logo becomes an empty string rather than null in the JSON.
        msg.logo = me.getLogo_big() == null ? "" : me.getLogo_big();
        msg.level = me.getLevel_desc();
        msg.message = text;
        msg.timestamp = System.currentTimeMillis();
        return msg;
    }

    private void sendRoomMessage(MsgEntity msg) {
        TIMCustomElem elem = new TIMCustomElem();
        // The data holds the JSON as UTF-8 bytes and the description holds the type. onNewMessages
        // reads only the data.
        elem.setData(msg.toJson().getBytes(Charset.forName("UTF-8")));
        elem.setDesc(String.valueOf(msg.messageTypeKey));
        TIMMessage message = new TIMMessage();
        message.addElement(elem);
        // Success does nothing here, because the message is shown when the group sends it back. A
        // failure shows only a toast with the SDK's error text.
        conversation.sendMessage(message, new TIMValueCallBack<TIMMessage>() {
            @Override
            public void onError(int code, String desc) {
                ToastUtils.show(AvActivity.this, desc);
            }

            @Override
            public void onSuccess(TIMMessage timMessage) {
            }
        });
    }

    private void showBarrageDialog() {
        // The dialog is built once and reused. Its send button reads the input, clears it and
        // sends only non-blank text as a barrage.
        if (barrageDialog == null) {
            barrageDialog = new EditToastDialog(this).setTitle(getString(R.string.live_barrage))
                    .setNegativeButton(getString(R.string.live_cancel), null)
                    .setPositiveButton(getString(R.string.live_send), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String text = barrageDialog.getInput().trim();
                            // Cleared even when blank, so the next opening starts empty.
                            barrageDialog.clearInput();
                            if (!TextUtils.isEmpty(text)) {
                                sendRoomMessage(newMessage(MSG_BARRAGE, text));
                            }
                        }
                    });
        }
        barrageDialog.show();
    }

    private void toggleGiftPanel() {
        if (giftPanel.getVisibility() == View.VISIBLE) {
            giftPanel.setVisibility(View.GONE);
            return;
        }
        // A new adapter each time the panel opens, so it shows GiftManager's current list. The
        // diamond count is read again from the profile.
        giftGrid.setAdapter(new GiftAdapter(GiftManager.getInstance().getOtherGifts()));
        diamondText.setText(getString(R.string.live_diamond, HeydoApplication.instance.getUserInfo().getUser().getDiamond()));
        giftPanel.setVisibility(View.VISIBLE);
    }

    /** The local balance is checked first; the server takes the diamonds and answers the balance left. */
    private void sendGift() {
        // With nothing selected, or a payment already pending, a tap does nothing, so only one
        // SEND_GIFT request is pending at a time.
        if (selectedGift == null || payingGift != null) {
            return;
        }
        // With 50 diamonds, a price of 80 shows the low-balance toast and sends no request; a
        // price of exactly 50 goes through.
        if (selectedGift.getPrice() > HeydoApplication.instance.getUserInfo().getUser().getDiamond()) {
            ToastUtils.show(this, R.string.live_diamond_low);
            return;
        }
        // Kept separately because the selection can change before the reply; onGiftPaid uses this
        // copy.
        payingGift = selectedGift;
        HashMap<String, String> params = new HashMap<>();
        params.put(Constants.ParamKeys.PARAM_GID, payingGift.getId());
        params.put(Constants.ParamKeys.PARAM_TARGET, LiveRoomInfo.getHostUid());
        // Always one unit per request. A combo is made of separate paid requests.
        params.put(Constants.ParamKeys.PARAM_CNT, "1");
        params.put(Constants.ParamKeys.ROOM_ID, String.valueOf(LiveRoomInfo.getRoomId()));
        params.put(Constants.ParamKeys.GUID, DeviceUtils.getGuid());
        newRequest().url(SignUtils.sign(Constants.ApiUrls.SEND_GIFT_URL, params, timestamp()))
                .requestCode(REQUEST_SEND_GIFT).build().execute();
    }

    private void onGiftPaid(String data) {
        // Cleared before parsing, so a refused payment also allows sending again.
        GiftEntity gift = payingGift;
        payingGift = null;
        UserEntity reply = ResponseParser.parseUserEntity(data);
        // A refused payment shows the server's error and posts no room message; the local balance
        // is unchanged.
        if (!reply.isSucc()) {
            ToastUtils.show(this, reply.getError());
            return;
        }
        // The balance comes from the server's reply, not from subtracting the price, so the local
        // and server values agree after each gift.
        HeydoApplication.instance.getUserInfo().getUser().setDiamond(reply.getDiamond());
        diamondText.setText(getString(R.string.live_diamond, reply.getDiamond()));
        MsgEntity msg = newMessage(MSG_GIFT, null);
        msg.giftId = gift.getId();
        msg.giftName = gift.getName();
        msg.giftLogo = gift.getLogo();
        msg.giftPrice = gift.getPrice();
        msg.ticket = gift.getTicket();
        msg.animation_type = gift.getAnimation_type();
        msg.cnt = 1;
        long now = System.currentTimeMillis();
        // Gift A sent at 0 ms goes out with cnt 1. A again at 2000 ms goes out with cnt 2. A at
        // 6000 ms is 4000 after the last send, so it restarts at cnt 1. The window is measured
        // from the previous send, so steady taps can extend a combo. A different id also restarts
        // it.
        if (lastGift != null && lastGift.giftId.equals(gift.getId()) && now - lastGiftAt < COMBO_MS) {
            // the same gift again: the combo goes on under the first one's timestamp
            msg.cnt = lastGift.cnt + 1;
            msg.timestamp = lastGift.timestamp;
        }
        // Stored even when no combo continued, so every send becomes the reference for the next
        // one.
        lastGift = msg;
        lastGiftAt = now;
        sendRoomMessage(msg);
    }

    private void showContribution() {
        // Looked up by tag so that later openings show the existing fragment. The room id argument
        // is set only when it is first created.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            fragment = new RoomContributeFragment();
            Bundle args = new Bundle();
            args.putInt("roomId", LiveRoomInfo.getRoomId());
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.av_contribute_container, fragment, FRAGMENT_TAG).commit();
        } else {
            getSupportFragmentManager().beginTransaction().show(fragment).commit();
        }
    }

    /** Room messages arrive here, the own ones too (the group conversation hands them back). */
    @Override
    public boolean onNewMessages(List<TIMMessage> list) {
        for (TIMMessage message : list) {
            TIMConversation from = message.getConversation();
            // The listener receives every conversation's messages, so only this room's group chat
            // id gets through.
            if (from == null || from.getType() != TIMConversationType.Group
                    || !TextUtils.equals(from.getPeer(), LiveRoomInfo.getChatId())) {
                continue;
            }
            for (int i = 0; i < message.getElementCount(); i++) {
                TIMElem elem = message.getElement(i);
                if (elem instanceof TIMCustomElem) {
                    // Each custom element is parsed as a MsgEntity and other element kinds are
                    // ignored. One IM message may carry several elements.
                    onRoomMessage(ResponseParser.parse(new String(((TIMCustomElem) elem).getData(),
                            Charset.forName("UTF-8")), MsgEntity.class));
                }
            }
        }
        // Returning false lets other listeners see the same messages.
        return false;
    }

    private void onRoomMessage(MsgEntity msg) {
        // Type values other than the three constants match no case and show nothing.
        switch (msg.messageTypeKey) {
            case MSG_TEXT:
                addChat(AvChatEntity.MSG_Category.MSG_TEXT, msg, msg.message);
                break;
            case MSG_GIFT:
                // For example, cnt 3 shows the gift line followed by " X3", while cnt 1 adds no
                // suffix.
                addChat(AvChatEntity.MSG_Category.MSG_GIFT, msg,
                        getString(R.string.av_gift_container_gift_name, msg.giftName) + (msg.cnt > 1 ? " X" + msg.cnt : ""));
                // Each gift message adds its ticket value once. A combo of three adds it three
                // times, because each repeat is its own message.
                roomTicket += msg.ticket;
                ticketText.setText(getString(R.string.live_room_ticket, roomTicket));
                // Only ANIMATION_BIG goes to the overlay queue; every other value, 0 included,
                // uses the combo rows.
                if (msg.animation_type == ANIMATION_BIG) {
                    GiftOverlayManager.getInstance().enqueue(msg);
                } else {
                    GiftComboAnimator.getInstance().enqueueGift(msg);
                }
                break;
            case MSG_BARRAGE:
                BarageEntity barrage = new BarageEntity();
                barrage.user_name = msg.nickname;
                barrage.barage_text = msg.message;
                // A barrage goes only to the barrage queue and adds no chat row.
                BarrageQueue.getInstance().enqueue(barrage);
                break;
        }
    }

    private void addChat(AvChatEntity.MSG_Category category, MsgEntity msg, String content) {
        AvChatEntity entity = new AvChatEntity();
        entity.msg_category = category;
        entity.uid = msg.uid;
        // The nickname defaults to empty, and level_desc keeps the entity's default when absent,
        // so system and enter rows can pass sparse messages.
        entity.user_name = msg.nickname == null ? "" : msg.nickname;
        if (msg.level != null) {
            entity.level_desc = msg.level;
        }
        entity.msg_content = content;
        chatMessages.add(entity);
        chatAdapter.notifyDataSetChanged();
        // Scrolls to the newest row after every addition.
        chatList.setSelection(chatMessages.size() - 1);
    }

    /** Members and the room's notice come with the join; a refused join closes the room. */
    @Override
    public void onRequestSuccess(int requestCode, String data) {
        switch (requestCode) {
            case REQUEST_JOIN:
                // A refused join clears the room record saved in onCreate before closing the
                // screen.
                LiveInfoEntity info = ResponseParser.parse(data, LiveInfoEntity.class);
                if (!info.isSucc()) {
                    ToastUtils.show(this, info.getError());
                    RoomRecorder.getInstance().clearRecord(this);
                    finish();
                    return;
                }
                // A non-empty room notice is shown as a system row under the system name.
                if (!TextUtils.isEmpty(info.sys_info)) {
                    MsgEntity system = new MsgEntity();
                    system.nickname = getString(R.string.live_system);
                    addChat(AvChatEntity.MSG_Category.MSG_SYSTEM, system, info.sys_info);
                }
                // The parsed member list is copied into a LinkedList before it is handed to the
                // simulator.
                audience.setUsers(new LinkedList<>(ResponseParser.parseUserList(data)));
                audience.start();
                break;
            case REQUEST_SEND_GIFT:
                onGiftPaid(data);
                break;
            case REQUEST_MEMBERS:
                // The next page of heads is added at the end, unlike onUserJoin, which puts a
                // member in front.
                memberHeads.addUsers(ResponseParser.parseUserList(data));
                break;
        }
    }

    @Override
    public void onRequestFailed(int requestCode, FProtocol.NetDataProtocol.ResponseStatus status, String msg) {
        // Only a gift failure needs state reset: clearing payingGift lets the user try again.
        // Every failure shows the same network toast.
        if (requestCode == REQUEST_SEND_GIFT) {
            payingGift = null;
        }
        ToastUtils.show(this, R.string.network_error);
    }

    /** A member shows up: a head, a chat line, and a banner for the high levels. */
    @Override
    public void onUserJoin(UserEntity user) {
        audienceCount++;
        memberHeads.addUserToFront(user);
        MsgEntity msg = new MsgEntity();
        msg.uid = user.get_uid();
        msg.nickname = user.getNickname();
        msg.level = user.getLevel_desc();
        // The level is parsed from level_desc, and empty means 0. With midLevelMin 10, level 12
        // gets a banner and a high enter row, while level 9 gets only a low row.
        int level = TextUtils.isEmpty(msg.level) ? 0 : Integer.parseInt(msg.level);
        if (level >= RuntimeState.midLevelMin) {
            GiftComboAnimator.getInstance().enqueueEnterRoom(user);
            addChat(AvChatEntity.MSG_Category.MSG_ENTER_HIGH, msg, null);
        } else {
            addChat(AvChatEntity.MSG_Category.MSG_ENTER_LOW, msg, null);
        }
    }

    @Override
    public void onUserLeave(UserEntity user) {
        // Only the head is removed; audienceCount stays as it was.
        memberHeads.removeUser(user);
    }

    @Override
    public void onUserTip(UserEntity user) {
    }

    @Override
    public void onQueueEmpty() {
    }

    /** A member's head: that member's home page. */
    @Override
    public void onUserClick(String identifier) {
        IntentUtils.openProfile(this, identifier);
    }

    /** The member heads' next page (MemberHeadList asks for it at the end of a full page). */
    @Override
    public void onSeatClick(int seatPosition) {
        HashMap<String, String> params = new HashMap<>();
        params.put(Constants.ParamKeys.ROOM_ID, String.valueOf(LiveRoomInfo.getRoomId()));
        params.put(Constants.ParamKeys.PAGE, String.valueOf(seatPosition));
        // seatPosition is sent as the page number with a page size of 20. The reply is handled
        // under REQUEST_MEMBERS.
        params.put(Constants.ParamKeys.PAGE_COUNT, "20");
        params.put(Constants.ParamKeys.GUID, DeviceUtils.getGuid());
        newRequest().url(SignUtils.sign(Constants.ApiUrls.LIVE_ROOM_MEMBERS, params, timestamp()))
                .requestCode(REQUEST_MEMBERS).build().execute();
    }

    /** Sends the leave, then shows the summary with what this room counted. */
    private void leave() {
        // The leave goes through RoomRecorder, which holds the record saved in onCreate.
        RoomRecorder.getInstance().exitRoomIfSaved(this);
        Intent intent = new Intent(this, GameOverActivity.class);
        intent.putExtra("hostid", LiveRoomInfo.getHostUid());
        intent.putExtra("audcount", audienceCount);
        intent.putExtra("roomnum", LiveRoomInfo.getRoomId());
        intent.putExtra("ticket_num", roomTicket);
        // Time in the room in ms. ticket_num is the ticket sum received here, and audcount is the
        // number of arrivals counted.
        intent.putExtra("time", System.currentTimeMillis() - enteredAt);
        intent.putExtra("host_name", LiveRoomInfo.getHostNickname());
        intent.putExtra("host_logo", LiveRoomInfo.getHostAvatar());
        startActivity(intent);
        // The summary is already started, so finishing leaves it in place of this screen.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the listener added in onCreate, so room messages no longer reach this screen.
        TIMManager.getInstance().removeMessageListener(this);
        audience.release();
        memberHeads.release();
        // The singleton helpers drop their queued work and their bindings to this screen's views.
        GiftComboAnimator.getInstance().cancelAll();
        GiftOverlayManager.getInstance().release();
        BarrageQueue.getInstance().release();
    }

    /** The gift panel's grid: the selected gift is marked. */
    private class GiftAdapter extends BaseListAdapter<GiftEntity> {

        GiftAdapter(List<GiftEntity> gifts) {
            super(AvActivity.this, gifts);
        }

        @Override
        protected int getItemLayoutId(int position) {
            return R.layout.av_gift_item;
        }

        @Override
        protected void bindView(View view, int position) {
            GiftEntity gift = getItem(position);
            if (gift.getLogo() != null) {
                ((SimpleDraweeView) ViewHolder.get(view, R.id.img_gift_logo)).setImageURI(Uri.parse(gift.getLogo()));
            }
            ((TextView) ViewHolder.get(view, R.id.tv_gift_name)).setText(gift.getName());
            ((TextView) ViewHolder.get(view, R.id.tv_gift_price)).setText(String.valueOf(gift.getPrice()));
            // Marked by reference equality with selectedGift. Other cells get colour 0, which
            // clears a mark left on a reused view.
            view.setBackgroundColor(gift == selectedGift ? 0x66E84E40 : 0);
        }
    }
}
