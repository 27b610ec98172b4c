/*
 * Runs the one-to-one chat screen for the peer passed as a serialized UserEntity under
 * "peer_info": it shows the message history, loads older pages, and sends text, emoji, voice and
 * picture messages. onCreate must call setContentView before the init methods, and they run in a
 * fixed order: initMessages finds inputEdit, which initInputViews then uses, and initInputViews
 * finds the emoji pager and indicator that initEmojiPanel fills. ChatPresenter answers through the
 * ChatView callbacks (appendMessage, prependMessages, onDraftReceived, onSendFailed), which edit
 * the messages list that ChatAdapter shares and renders. Each user action becomes a TIMMessage
 * handed to chatPresenter.sendMessage. Panel buttons go through togglePanelForView, showPanelByTag
 * and switchPanel, which keep selectedViewId, the button selection and panel visibility in step.
 */
package com.jt.iwala.message.im;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.Spannable;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.f1llib.utils.Logger;
import com.jt.iwala.HeydoApplication;
import com.jt.iwala.R;
import com.jt.iwala.core.utils.ToastUtils;
import com.jt.iwala.data.model_new.UserEntity;
import com.jt.iwala.util.AudioPlayer;
import com.jt.iwala.message.CustomMessage;
import com.jt.iwala.message.ImageMessage;
import com.jt.iwala.message.MessageFactory;
import com.jt.iwala.message.TextMessageItem;
import com.jt.iwala.message.VoiceMessage;
import com.jt.iwala.message.adapter.ChatAdapter;
import com.jt.iwala.message.emoj.EmojiIndicatorView;
import com.jt.iwala.message.emoj.pic.PicConstants;
import com.jt.iwala.message.emoj.utils.EmojiUtils;
import com.jt.iwala.message.friend.FriendManager;
import com.jt.iwala.message.ui.FriendEditActivity;
import com.jt.iwala.message.ui.MessageCallback;
import com.jt.iwala.message.widget.AudioRecoderButton;
import com.jt.iwala.message.widget.RecordResult;
import com.jt.iwala.message.widget.TemplateTitle;
import com.jt.iwala.personal.user.UserHomeActivity2;
import com.tencent.TIMConversation;
import com.tencent.TIMConversationType;
import com.tencent.TIMFriendCheckParam;
import com.tencent.TIMFriendCheckResult;
import com.tencent.TIMFriendRelationType;
import com.tencent.TIMFriendshipManager;
import com.tencent.TIMManager;
import com.tencent.TIMMessage;
import com.tencent.TIMMessageDraft;
import com.tencent.TIMMessageStatus;
import com.tencent.TIMValueCallBack;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class ChatActivity extends FragmentActivity implements View.OnClickListener, ChatView, AudioRecoderButton.AudioFinishRecorderListener {
    private static final int ONE = 1;
    private static final int REQUEST_CODE_ALBUM = 275;
    private static final String TAG = "ChatActivity";
    /**
     * Shared by reference with messageAdapter, so every change must be followed by
     * notifyDataSetChanged. Index 0 holds the oldest loaded item, and its TIMMessage is the anchor
     * for fetching older history.
     */
    private List<com.jt.iwala.message.ChatItem> messages = new ArrayList<>();
    private ChatAdapter messageAdapter;
    private ChatPresenter chatPresenter;
    private TIMConversationType conversationType;
    private UserEntity peerInfo;
    private String peerId;
    private TIMConversation conversation;
    private ListView messageList;
    private EditText inputEdit;
    private View sendButton;
    private View sendAudioButton;
    private View sendEmojButton;
    private View sendPicButton;
    private View cameraButton;
    private ImageView audioIcon;
    private TextView pressSpeakText;
    private RelativeLayout audioLayout;
    private View audioPanel;
    private View emojPanel;
    private LinearLayout emojPanelLayout;
    private ViewPager emojiPager;
    private ArrayList<View> panelButtons;
    private AudioRecoderButton audioRecoderButton;
    private LinearLayout bottomLayout;
    private RelativeLayout panelLayout;
    private ArrayList<View> panelViews;
    /**
     * Maps panel button ids to panel tags. Only the audio and emoji buttons have entries; the
     * picture button opens the album from onClick instead.
     */
    private HashMap<Integer, String> viewTagMap;
    /**
     * Id of the panel button now selected, or 0 when none is. Clicking the same button a second
     * time closes the panel.
     */
    private int selectedViewId;
    private static final String AUDIO_VIEW_TAG = "audio_view";
    private static final String EMOJ_VIEW_TAG = "emoj_view";
    private static final String NONE_VIEW_TAG = "none_view";
    private com.jt.iwala.message.emoj.adapter.EmojiPagerAdapter emojiPagerAdapter;
    private LinearLayout innerLayout;
    private EmojiIndicatorView emojiIndicator;
    private PopupWindow emojiPopup;
    /**
     * Passed to the album as the existing selection, then replaced by each album result.
     */
    private ArrayList<String> selectedImagePaths;
    /**
     * Set just before the camera is launched and read back in onActivityResult, so it must survive
     * until the camera returns.
     */
    private String cameraPhotoPath;
    private static final int REQUEST_CODE_CAMERA = 114;
    private Handler handler = new Handler();
    /**
     * Mirrors whether panelLayout is visible; switchPanel sets it.
     */
    private boolean isPanelShown = false;
    private Runnable titleUpdater = new Runnable() {
        @Override
        public void run() {
            ((TemplateTitle) ChatActivity.this.findViewById(R.id.chat_title)).setTitleText(ChatActivity.this.peerNickname);
        }
    };
    private static final int REQUEST_CODE_FRIEND_EDIT = 277;
    private String peerUid;
    private LinearLayout strangerLayout;
    private TextView reportUserView;
    private TextView addFriendView;
    private TemplateTitle titleBar;
    private String peerNickname;

    /**
     * Builds the intent with the peer identifier and conversation type as extras and starts the
     * activity from the given context.
     */
    public static void start(Context context, String identify, TIMConversationType type) {
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra("identify", identify);
        intent.putExtra("type", type);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The keyboard does not open when the chat is entered.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        getWindow().getDecorView().setBackgroundColor(Color.WHITE);
        // The "peer_info" extra must be present: get_uid is called on it at once, so a missing
        // extra throws a NullPointerException.
        this.peerInfo = (UserEntity) getIntent().getSerializableExtra("peer_info");
        this.peerUid = this.peerInfo.get_uid();
        Log.d("zzz", this.peerUid);
        // The layout has to be set before the init methods, because each one looks up its views
        // with findViewById.
        setContentView(R.layout.activity_chat);
        initTitle();
        initMessages();
        initInputViews();
        initEmojiPanel();
    }

    private void initTitle() {
        this.titleBar = (TemplateTitle) findViewById(R.id.chat_title);
        this.titleBar.setTitleText(this.peerInfo.getNickname());
        this.strangerLayout = (LinearLayout) findViewById(R.id.ll_chat_stranger);
        TIMFriendCheckParam param = new TIMFriendCheckParam();
        List<String> ids = new ArrayList<>();
        ids.add(this.peerUid);
        param.setIdentifiers(ids);
        // The check runs asynchronously. The callback decides whether the stranger bar or the
        // edit-friend button is shown, so the title starts out with neither.
        TIMFriendshipManager.getInstance().checkFriends(param, new TIMValueCallBack<List<TIMFriendCheckResult>>() {
            @Override
            public void onSuccess(List<TIMFriendCheckResult> list) {
                onCheckResult(list);
            }

            @Override
            public void onError(int code, String desc) {
                Logger.e("jdoe", "check friends fail code is " + code + " error is " + desc);
            }

            public void onCheckResult(List<TIMFriendCheckResult> timFriendCheckResults) {
                Logger.e("jdoe", "check fried success " + timFriendCheckResults.get(0).getRelationType() + "  " + timFriendCheckResults.get(0).getIdentifier());
                // Only the first result is read, since exactly one identifier was sent. Any
                // relation other than mutual shows the stranger bar and returns before the more
                // button is added. Mutual friends instead get a button that opens
                // FriendEditActivity for a result.
                if (timFriendCheckResults.get(0).getRelationType() != TIMFriendRelationType.TIM_FRIEND_RELATION_TYPE_BOTH) {
                    ChatActivity.this.strangerLayout.setVisibility(View.VISIBLE);
                    return;
                }
                ChatActivity.this.titleBar.setMoreImg(R.drawable.xx_xq_wode);
                ChatActivity.this.titleBar.setMoreImgAction(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (ChatActivity.this.peerInfo != null) {
                            Intent intent = new Intent(ChatActivity.this, FriendEditActivity.class);
                            intent.putExtra("user", (Parcelable) ChatActivity.this.peerInfo);
                            // When FriendEditActivity returns RESULT_OK, onActivityResult finishes
                            // this chat.
                            ChatActivity.this.startActivityForResult(intent, ChatActivity.REQUEST_CODE_FRIEND_EDIT);
                        }
                    }
                });
            }
        });
    }

    private void initMessages() {
        this.selectedImagePaths = new ArrayList<>();
        String uid = this.peerInfo.get_uid();
        this.conversationType = TIMConversationType.C2C;
        this.peerId = uid;
        // The conversation is always one-to-one, keyed by the peer's uid.
        this.conversation = TIMManager.getInstance().getConversation(this.conversationType, this.peerId);
        this.chatPresenter = new ChatPresenter(this, this.peerInfo, this.conversationType);
        this.messageAdapter = new ChatAdapter(this, R.layout.item_message, this.messages, this.peerInfo, this);
        this.messageList = (ListView) findViewById(R.id.list);
        this.reportUserView = (TextView) findViewById(R.id.report_user);
        this.reportUserView.setOnClickListener(this);
        this.addFriendView = (TextView) findViewById(R.id.add_friend);
        this.addFriendView.setOnClickListener(this);
        this.inputEdit = (EditText) findViewById(R.id.et_msg_input);
        this.messageList.setAdapter(this.messageAdapter);
        // The list follows new rows only while it is already scrolled to the bottom.
        this.messageList.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
        this.messageList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Returning false lets the list still scroll and handle clicks while
                        // panels and keyboard close on each touch down.
                        ChatActivity.this.hidePanels();
                        ChatActivity.this.hideKeyboard();
                        return false;
                    default:
                        return false;
                }
            }
        });
        this.messageList.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Updated on every scroll and read once scrolling stops, so an idle state with row 0
            // visible means the top was reached.
            private int firstVisible;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Reaching the top of the list loads older messages
                if (scrollState == SCROLL_STATE_IDLE && this.firstVisible == 0) {
                    // The oldest loaded message is the anchor; null is passed when nothing is
                    // loaded yet.
                    ChatActivity.this.chatPresenter.loadMessages(ChatActivity.this.messages.size() > 0 ? ChatActivity.this.messages.get(0).getMessage() : null);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                this.firstVisible = firstVisibleItem;
            }
        });
        // Started last, after the adapter and list exist, because the presenter's results arrive
        // through appendMessage and prependMessages, which use both.
        this.chatPresenter.start();
    }

    private void initInputViews() {
        this.sendButton = findViewById(R.id.im_send_button);
        this.sendButton.setOnClickListener(this);
        this.inputEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatActivity.this.hidePanels();
                ChatActivity.this.showKeyboard();
            }
        });
        this.inputEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The trimmed check makes whitespace-only input count as empty: typing three
                // spaces leaves the send button unselected and unclickable.
                if (s.length() == 0 || TextUtils.isEmpty(s.toString().trim())) {
                    ChatActivity.this.sendButton.setSelected(false);
                    ChatActivity.this.sendButton.setClickable(false);
                    return;
                }
                ChatActivity.this.sendButton.setSelected(true);
                ChatActivity.this.sendButton.setClickable(true);
            }
        });
        this.panelButtons = new ArrayList<>();
        this.sendAudioButton = findViewById(R.id.send_audio);
        this.sendEmojButton = findViewById(R.id.send_emoj);
        this.sendPicButton = findViewById(R.id.send_pic);
        this.cameraButton = findViewById(R.id.camera);
        this.cameraButton.setOnClickListener(this);
        this.audioIcon = (ImageView) findViewById(R.id.audio_icon);
        this.audioRecoderButton = (AudioRecoderButton) findViewById(R.id.audio);
        this.pressSpeakText = (TextView) findViewById(R.id.tv_press_speak);
        this.audioRecoderButton.setOnAudioFinishRecorderListener(this);
        this.panelLayout = (RelativeLayout) findViewById(R.id.rl_panel);
        this.audioLayout = (RelativeLayout) findViewById(R.id.rl_audio);
        this.panelButtons.add(this.sendAudioButton);
        this.panelButtons.add(this.sendEmojButton);
        this.panelButtons.add(this.sendPicButton);
        // The audio, emoji and picture buttons all go to this activity's onClick, which tells them
        // apart by id.
        Iterator<View> it = this.panelButtons.iterator();
        while (it.hasNext()) {
            View view = it.next();
            view.setOnClickListener(this);
        }
        this.panelViews = new ArrayList<>();
        this.audioPanel = findViewById(R.id.ll_audio_panel);
        this.emojPanel = findViewById(R.id.sr_emojPanel);
        this.emojPanelLayout = (LinearLayout) findViewById(R.id.ll_emoj_panel);
        this.emojiPager = (ViewPager) findViewById(R.id.vp_emoj);
        this.panelViews.add(this.audioPanel);
        this.panelViews.add(this.emojPanel);
        this.viewTagMap = new HashMap<>();
        this.viewTagMap.put(Integer.valueOf(this.sendAudioButton.getId()), AUDIO_VIEW_TAG);
        this.viewTagMap.put(Integer.valueOf(this.sendEmojButton.getId()), EMOJ_VIEW_TAG);
        this.emojiIndicator = (EmojiIndicatorView) findViewById(R.id.ll_point_group);
    }

    private void initEmojiPanel() {
        int totalWidth = com.jt.iwala.message.emoj.ScreenUtils.getScreenWidth(this);
        int gap = com.jt.iwala.message.emoj.ScreenUtils.dp2px(this, 6.0f);
        // columnWidth is the width of one cell in pixels: 8 gaps across 7 columns. For example, 1080
        // px wide with a 6 dp gap of 18 px gives (1080 - 144) / 7 = 133.
        int columnWidth = (totalWidth - (gap * 8)) / 7;
        // pageHeight is the height of a whole page: three rows of cell width plus six gaps. With
        // the numbers above that is 133 * 3 + 18 * 6 = 507 px, which is used for the pager and
        // each grid.
        int pageHeight = (columnWidth * 3) + (gap * 6);
        List<GridView> pages = new ArrayList<>();
        List<String> pageEmojis = new ArrayList<>();
        // 20 emojis per page, the last cell of each page is the delete key
        for (String key : EmojiUtils.getEmojiMap(EmojiUtils.TYPE_CHAT).keySet()) {
            pageEmojis.add(key);
            if (pageEmojis.size() == 20) {
                pages.add(createEmojiPage(pageEmojis, totalWidth, gap, columnWidth, pageHeight));
                pageEmojis = new ArrayList<>();
            }
        }
        if (pageEmojis.size() > 0) {
            pages.add(createEmojiPage(pageEmojis, totalWidth, gap, columnWidth, pageHeight));
        }
        // One indicator point is created per page, so the count must match what the pager adapter
        // holds.
        this.emojiIndicator.initPoints(pages.size());
        this.emojiPagerAdapter = new com.jt.iwala.message.emoj.adapter.EmojiPagerAdapter(pages);
        this.emojiPager.setAdapter(this.emojiPagerAdapter);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(totalWidth, pageHeight);
        this.emojiPager.setLayoutParams(layoutParams);
        this.emojiPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Kept so the indicator can move from the previous point to the newly selected one.
            int lastPosition = 0;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                ChatActivity.this.emojiIndicator.movePoint(this.lastPosition, position);
                this.lastPosition = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    private GridView createEmojiPage(List<String> emojis, int totalWidth, int gap, int columnWidth, int totalHeight) {
        GridView view = new GridView(this);
        view.setSelector(android.R.color.transparent);
        view.setNumColumns(7);
        // The top padding is a fixed 40 px, not scaled from dp like the other sides.
        view.setPadding(gap, 40, gap, gap);
        Log.d("zzz", "" + gap);
        view.setHorizontalSpacing(gap);
        // Rows are spaced twice the gap apart, while columns use one gap.
        view.setVerticalSpacing(gap * 2);
        view.setLayoutParams(new ViewGroup.LayoutParams(totalWidth, totalHeight));
        view.setAdapter(new com.jt.iwala.message.emoj.adapter.EmojiGridAdapter(this, emojis, columnWidth, EmojiUtils.TYPE_CHAT));
        view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view2, int position, long id) {
                Adapter adapter = parent.getAdapter();
                if (adapter instanceof com.jt.iwala.message.emoj.adapter.EmojiGridAdapter) {
                    com.jt.iwala.message.emoj.adapter.EmojiGridAdapter emojiAdapter = (com.jt.iwala.message.emoj.adapter.EmojiGridAdapter) adapter;
                    // getCount() includes one extra delete cell after the emoji keys. Tapping it
                    // sends a delete key press to the input, as the backspace key would.
                    if (position == emojiAdapter.getCount() - 1) {
                        ChatActivity.this.inputEdit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                        return;
                    }
                    String emoji = emojiAdapter.getEmojiKey(position);
                    SpannableString ss = new SpannableString(emoji);
                    // The image span covers the whole key text, so the key is what gets sent while
                    // the input shows the picture. Every key from getEmojiMap must have an
                    // entry in emojiResources, because unboxing a missing entry throws. With
                    // SPAN_EXCLUSIVE_EXCLUSIVE, text typed next to the emoji is not drawn
                    // into the span.
                    ss.setSpan(new ImageSpan(HeydoApplication.instance, EmojiUtils.emojiResources.get(emoji).intValue(), DynamicDrawableSpan.ALIGN_BASELINE), 0, emoji.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ChatActivity.this.inputEdit.append(ss);
                }
            }
        });
        return view;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Non-empty text, spans included, is saved as a draft, and empty text clears the draft
        // with null. Then the conversation is marked read and any playing audio is stopped.
        if (this.inputEdit.getText().length() > 0) {
            TextMessageItem textMessage = new TextMessageItem(this.inputEdit.getText());
            this.chatPresenter.saveDraft(textMessage.getMessage());
        } else {
            this.chatPresenter.saveDraft(null);
        }
        this.chatPresenter.readMessages();
        AudioPlayer.getInstance().stop();
    }

    @Override
    protected void onStop() {
        super.onStop();
        AudioPlayer.getInstance().pause();
    }

    @Override
    protected void onResume() {
        // Sets the send button from whatever text is in the input when the screen returns, before
        // the panels are hidden.
        if (!TextUtils.isEmpty(this.inputEdit.getText().toString())) {
            this.sendButton.setSelected(true);
            this.sendButton.setClickable(true);
        } else {
            this.sendButton.setSelected(false);
            this.sendButton.setClickable(false);
        }
        super.onResume();
        AudioPlayer.getInstance().resume();
        hidePanels();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The player, the presenter and the recorder are each released when the activity is
        // destroyed.
        AudioPlayer.getInstance().release();
        this.chatPresenter.stop();
        this.audioRecoderButton.release();
    }

    @Override
    public void appendMessage(TIMMessage message) {
        // A null message only refreshes the adapter without adding a row.
        if (message == null) {
            this.messageAdapter.notifyDataSetChanged();
            return;
        }
        com.jt.iwala.message.ChatItem item = MessageFactory.createMessage(message);
        // Custom messages are never shown as rows here. Each new item records the message of the
        // row above it, or null when the list is empty.
        if (item != null && !(item instanceof CustomMessage)) {
            if (this.messages.size() == 0) {
                item.setPreviousMessage(null);
            } else {
                item.setPreviousMessage(this.messages.get(this.messages.size() - 1).getMessage());
            }
            this.messages.add(item);
            this.messageAdapter.notifyDataSetChanged();
            // Jumps to the newly added last row.
            this.messageList.setSelection(this.messageAdapter.getCount() - 1);
        }
    }

    @Override
    public void prependMessages(List<TIMMessage> data) {
        // data is read newest first: each kept item is inserted at index 0 with data[i+1] as its
        // previous message. For data [m3, m2, m1], the list gets m1, m2, m3 ahead of the older
        // rows; m3's previous is m2 and m1's is null.
        int startPos = 0;
        for (int i = 0; i < data.size(); i++) {
            com.jt.iwala.message.ChatItem item = MessageFactory.createMessage(data.get(i));
            // Deleted messages and cancel notices are skipped and not counted. startPos counts the
            // inserted rows, so setSelection(startPos) keeps the row that was first before the
            // load at the top of the view.
            if (item != null && data.get(i).status() != TIMMessageStatus.HasDeleted) {
                if ((item instanceof CustomMessage) && (((CustomMessage) item).getType() == CustomMessage.Type.TYPE_CANLE || ((CustomMessage) item).getType() == CustomMessage.Type.TYPE_CANLE)) {
                    continue;
                } else {
                    startPos++;
                    if (i != data.size() - 1) {
                        item.setPreviousMessage(data.get(i + 1));
                        this.messages.add(0, item);
                    } else {
                        item.setPreviousMessage(null);
                        this.messages.add(0, item);
                    }
                }
            }
        }
        this.messageAdapter.notifyDataSetChanged();
        this.messageList.setSelection(startPos);
    }

    @Override
    public void clearMessages() {
        this.messages.clear();
    }

    @Override
    public void onNewMessage(TIMMessage message) {
        appendMessage(message);
    }

    @Override
    public void onSendFailed(int errorCode, String errorMsg, TIMMessage message) {
        // Every item is scanned, so each one with the same unique id receives the description.
        long messageId = message.getMsgUniqueId();
        for (com.jt.iwala.message.ChatItem item : this.messages) {
            if (item.getMessage().getMsgUniqueId() == messageId) {
                switch (errorCode) {
                    // Only this error code sets a visible description; any other code leaves the
                    // item unchanged.
                    case 80001:
                        item.setDescription(getString(R.string.chat_content_bad));
                        this.messageAdapter.notifyDataSetChanged();
                        break;
                }
            }
        }
    }

    @Override
    public void sendText() {
        // The text keeps its emoji spans, whose text is the emoji keys. The input is cleared only
        // after the message has been handed to the presenter.
        com.jt.iwala.message.ChatItem item = new TextMessageItem(this.inputEdit.getText());
        this.chatPresenter.sendMessage(item.getMessage());
        this.inputEdit.setText("");
    }

    @Override
    public void sendCancelNotice() {
        // Only one-to-one conversations send the notice, and initMessages always sets C2C.
        if (this.conversationType == TIMConversationType.C2C) {
            CustomMessage cancelMessage = new CustomMessage(CustomMessage.Type.TYPE_CANLE);
            this.chatPresenter.sendCustomMessage(cancelMessage.getMessage());
        }
    }

    @Override
    public void onDraftReceived(TIMMessageDraft draft) {
        // The draft is appended to any text already in the input rather than replacing it.
        this.inputEdit.getText().append(TextMessageItem.elemsToText(draft.getElems(), this));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled. A cancelled camera or album leaves nothing sent.
        if (resultCode == RESULT_OK) {
            // The photo was written to cameraPhotoPath by the camera, so the path set before
            // launch is sent as one image.
            if (requestCode == REQUEST_CODE_CAMERA) {
                ImageMessage item = new ImageMessage(this.cameraPhotoPath);
                this.chatPresenter.sendMessage(item.getMessage());
            } else if (requestCode == REQUEST_CODE_FRIEND_EDIT) {
                finish();
            } else if (requestCode == REQUEST_CODE_ALBUM) {
                this.selectedImagePaths.clear();
                // The album result replaces the earlier selection. Each path is sent as its own
                // ImageMessage with the shared original flag.
                this.selectedImagePaths.addAll(data.getStringArrayListExtra("ic_final_img"));
                boolean isOriginal = data.getBooleanExtra("is_ori", false);
                Log.d("zzz", "" + isOriginal);
                for (int i = 0; i < this.selectedImagePaths.size(); i++) {
                    ImageMessage item = new ImageMessage(this.selectedImagePaths.get(i), isOriginal);
                    this.chatPresenter.sendMessage(item.getMessage());
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.report_user:
                // The toast appears after a random delay between 0 and 1999 ms.
                int delay = new Random().nextInt(2000);
                this.reportUserView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.show(ChatActivity.this.getApplicationContext(), "举报成功");
                    }
                }, delay);
                return;
            case R.id.add_friend:
                FriendManager.getInstance().addFriend(this, this.peerUid);
                return;
            case R.id.im_send_button:
                sendText();
                return;
            case R.id.send_audio:
            case R.id.send_emoj:
                togglePanelForView(v);
                return;
            case R.id.send_pic:
                Intent albumIntent = new Intent("android.intent.action.iwala.album");
                // At most 9 pictures can be chosen, and the current selection is passed so the
                // album can show it as already picked.
                albumIntent.putExtra("ic_final_max_pic", 9);
                albumIntent.putStringArrayListExtra("ic_final_exist_data", this.selectedImagePaths);
                startActivityForResult(albumIntent, REQUEST_CODE_ALBUM);
                return;
            case R.id.camera:
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The file name comes from the current time in milliseconds. If the folder neither
                // exists nor can be created, a toast is shown and the camera is not launched.
                this.cameraPhotoPath = PicConstants.BASE_PATH + "photo/" + System.currentTimeMillis() + ".jpg";
                File dir = new File(PicConstants.BASE_PATH + "photo/");
                if (dir.exists() || dir.mkdirs()) {
                    Uri uri = Uri.fromFile(new File(this.cameraPhotoPath));
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    startActivityForResult(intent, REQUEST_CODE_CAMERA);
                    return;
                }
                Toast.makeText(this, "无法拍照", Toast.LENGTH_SHORT).show();
                return;
            case R.id.leftAvatar:
                Intent profileIntent = new Intent(HeydoApplication.instance, UserHomeActivity2.class);
                // The peer's uid goes under the "userphone" extra; the right avatar opens the same
                // screen with no extras.
                profileIntent.putExtra("userphone", this.peerInfo.get_uid());
                startActivity(profileIntent);
                return;
            case R.id.rightAvatar:
                startActivity(new Intent(HeydoApplication.instance, UserHomeActivity2.class));
                return;
            default:
                return;
        }
    }

    private void togglePanelForView(View view) {
        // A null view, as sent by hidePanels, or a second click on the selected button clears
        // every selection and closes all panels.
        if (view == null || view.getId() == this.selectedViewId) {
            Iterator<View> it = this.panelButtons.iterator();
            while (it.hasNext()) {
                View item = it.next();
                item.setSelected(false);
            }
            this.selectedViewId = 0;
            showPanelByTag(NONE_VIEW_TAG);
            return;
        }
        Iterator<View> it = this.panelButtons.iterator();
        while (it.hasNext()) {
            View item = it.next();
            if (item == view) {
                item.setSelected(true);
            } else {
                item.setSelected(false);
            }
        }
        this.selectedViewId = view.getId();
        // The view's id must be in viewTagMap: a missing entry gives a null tag, and the switch in
        // showPanelByTag throws on null.
        showPanelByTag(this.viewTagMap.get(Integer.valueOf(view.getId())));
    }

    private void showPanelByTag(String tag) {
        switch (tag) {
            case EMOJ_VIEW_TAG:
                switchPanel(this.emojPanel);
                return;
            case NONE_VIEW_TAG:
                switchPanel(null);
                return;
            case AUDIO_VIEW_TAG:
                switchPanel(this.audioPanel);
                return;
            default:
                return;
        }
    }

    /**
     * Shows only the given panel and hides the rest, so null hides them all. The keyboard is
     * hidden in every case, so a panel and the keyboard are never left open together.
     */
    private void switchPanel(View view) {
        boolean panelVisible;
        Iterator<View> it = this.panelViews.iterator();
        while (it.hasNext()) {
            View panel = it.next();
            if (panel == view) {
                panel.setVisibility(View.VISIBLE);
            } else {
                panel.setVisibility(View.GONE);
            }
        }
        if (view == null) {
            panelVisible = false;
        } else {
            panelVisible = true;
        }
        // The container is GONE when no panel is chosen and VISIBLE otherwise.
        int visibility = View.GONE;
        if (panelVisible) {
            visibility = View.VISIBLE;
        }
        this.panelLayout.setVisibility(visibility);
        this.isPanelShown = panelVisible;
        hideKeyboard();
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses inputEdit's window token, so it works whichever view has focus in this window.
        imm.hideSoftInputFromWindow(this.inputEdit.getWindowToken(), 0);
    }

    private void hidePanels() {
        togglePanelForView(null);
    }

    public void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(this.inputEdit, 0);
    }

    @Override
    public void onAudioRecorded(RecordResult recorder) {
        // The voice message is sent with a length one more than the recorded duration, then the
        // prompt goes back to its press-to-speak text.
        com.jt.iwala.message.ChatItem item = new VoiceMessage((long) recorder.getDuration() + 1L, recorder.getFilePath());
        this.chatPresenter.sendMessage(item.getMessage());
        this.pressSpeakText.setText("按住说话");
    }

    @Override
    public void showReleaseToSend() {
        this.pressSpeakText.setText("松开发送");
    }

    @Override
    public void showPressToSpeak() {
        this.pressSpeakText.setText("按住说话");
    }

    /**
     * Nested list-entry base class, separate from the com.jt.iwala.message.ChatItem used for rows
     * above. Equality needs the exact same class, an equal key and the same conversation type.
     * hashCode and equals need a non-null key, and hashCode also needs a non-null type.
     */
    public static abstract class ChatItem implements Comparable {
        protected String key;
        protected TIMConversationType conversationType;
        protected String label;

        public abstract void render(Context context);

        public abstract long getLength();

        public abstract void onCancel();

        public abstract int getType();

        public abstract String getPreview();

        public abstract String getDisplayName();

        public abstract long getTimestamp();

        public String getKey() {
            return this.key;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            ChatItem chatItem = (ChatItem) obj;
            if (this.key.equals(chatItem.key)) {
                return this.conversationType == chatItem.conversationType;
            }
            return false;
        }

        @Override
        public int hashCode() {
            return (this.key.hashCode() * 31) + this.conversationType.hashCode();
        }

        // Newest first
        @Override
        public int compareTo(Object obj) {
            if (!(obj instanceof ChatItem)) {
                throw new ClassCastException();
            }
            // Larger timestamps sort first: for this at 100 and the other at 200, res is 100, so 1
            // is returned and this item sorts after the newer one.
            long res = ((ChatItem) obj).getTimestamp() - getTimestamp();
            if (res > 0) {
                return 1;
            }
            if (res < 0) {
                return -1;
            }
            return 0;
        }
    }
}
