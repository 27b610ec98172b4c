/*
 * Runs a one-to-one chat screen on the TIM messaging SDK. onCreate builds the views, opens a C2C
 * conversation with the peer passed in the intent, and loads the newest page of history into
 * msgList, which IMChatAdapter shows in chatList. When the list rests at the top, pageCount grows
 * by one page and the whole window is fetched again. A registered TIMMessageListener appends
 * incoming messages from the same peer while this screen is on top, and a sent message is appended
 * once its send succeeds. Three entry buttons toggle one bottom panel at a time through
 * onPanelSelected, showPanel and showPanelView, and the emoji grid is built from asset images the
 * first time its panel opens.
 */
package com.jt.iwala.message.ui;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.f1llib.requestdata.FProtocol;
import com.f1llib.utils.Logger;
import com.f1llib.utils.NetworkUtils;
import com.jt.iwala.AppState;
import com.jt.iwala.HeydoApplication;
import com.jt.iwala.R;
import com.jt.iwala.core.base.ui.BaseActivity;
import com.jt.iwala.core.utils.IntentUtils;
import com.jt.iwala.core.utils.ToastUtils;
import com.jt.iwala.data.model_new.UserEntity;
import com.jt.iwala.data.model_new.UserInfo;
import com.jt.iwala.live.gift.enity.GiftEntity;
import com.jt.iwala.message.adapter.IMChatAdapter;
import com.jt.iwala.im.entity.IMChatEntity;
import com.jt.iwala.message.widget.AudioRecoderButton;
import com.tencent.TIMConversation;
import com.tencent.TIMConversationType;
import com.tencent.TIMManager;
import com.tencent.TIMMessage;
import com.tencent.TIMMessageListener;
import com.tencent.TIMMessageStatus;
import com.tencent.TIMTextElem;
import com.tencent.TIMValueCallBack;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class IMActivity extends BaseActivity implements View.OnClickListener,
		View.OnLayoutChangeListener {

	/**
	 * Values of the "chat_type" intent extra. Only C2C sets up a peer and a conversation in
	 * initViews.
	 */
	public static int CHAT_TYPE_C2C = 0;
	public static int CHAT_TYPE_GROUP = 1;

	/**
	 * Keys that showPanel switches on. NONE_VIEW_KEY hides every panel.
	 */
	private static final String AUDIO_VIEW_KEY = "audio_view";
	private static final String PHOTO_VIEW_KEY = "photo_view";
	private static final String EMOJ_VIEW_KEY = "emoj_view";
	private static final String NONE_VIEW_KEY = "none_view";

	private RelativeLayout panelContainer;
	// 音频录制器
	private AudioRecoderButton audioRecorder;
	private ImageView audioIcon;
	private ListView chatList;
	private EditText editText;
	private IMChatAdapter chatAdapter;
	private List<IMChatEntity> msgList;

	private View sendPhotoView, sendEmojiView, sendAudioView,
			cameraView;
	private View emojiPanel, photoPanel, audioPanel;
	private LinearLayout emojiContainer;

	private String logTag = "IMActivity";
	private boolean isLoading = false;
	private boolean hasMoreMessages = true;
	/**
	 * pageCount is how many of the newest messages each load requests. It starts at one page and
	 * grows by pageSize on each load from the top, so the second load asks for 40.
	 */
	private final int pageSize = 20;
	private int pageCount = pageSize;
	/**
	 * Stays true until the first load started by scrolling. While it is true, a short result does
	 * not clear hasMoreMessages.
	 */
	private boolean firstLoad = true;
	private final String selfId = "0";
	private final int defaultChatType = 1;
	private UserEntity peerUser;
	/**
	 * Filled by initPanels. viewIdToPanelKey maps an entry button's id to its panel key, which
	 * pairs buttons with panels independently of list order.
	 */
	private ArrayList<View> entryViews;
	private ArrayList<View> panelViews;
	private HashMap<Integer, String> viewIdToPanelKey;
	private TIMConversation conversation;
	private GiftEntity gift;
	private RelativeLayout audioLayout;
	/**
	 * Id of the entry button whose panel is open, or 0 when none is open. Clicking the same button
	 * again closes its panel.
	 */
	private int selectedViewId;
	/**
	 * True while a bottom panel is visible, so the back key can close the panel before leaving the
	 * screen.
	 */
	private boolean panelShown = false;
	/**
	 * Overlay shown when the keyboard rises. Tapping it hides the keyboard and the panels.
	 */
	private View touchView;
	private TIMMessage pendingMessage;
	private int chatType;
	private UserInfo currentUser;
	private boolean emojisLoaded = false;
	private int unusedCounter;
	private View bottomContainer;
	private View sendButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_im);
		ButterKnife.bind(this);
		// initViews must run first, because loadMessages returns at once while conversation is
		// unset.
		initViews();
		loadMessages();
	}

	private void initViews() {
		// 获取用户信息
		currentUser = HeydoApplication.instance
				.getUserInfo();
		touchView = findViewById(R.id.touch_view);
		touchView.setOnClickListener(this);
		bottomContainer = findViewById(R.id.bottom_container);
		findViewById(R.id.btn_back).setOnClickListener(this);
		editText = (EditText) findViewById(R.id.et_msg_input);
		// 初始化底部面板
		initPanels();
		// hidePanels also hides the keyboard through showPanelView, so showKeyboard has to come
		// after it.
		editText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hidePanels();
				showKeyboard();
			}
		});
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(
					CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s,
					int start, int before, int count) {

			}

			// The send button looks selected only while the input holds text. sendButton is
			// assigned at the end of initViews and is read here only on later edits.
			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() != 0) {
					sendButton.setSelected(true);
				} else {
					sendButton.setSelected(false);
				}
			}
		});
		chatList = (ListView) findViewById(R.id.list_chat_record);
		msgList = new ArrayList<>();
		// The avatar click handler opens the peer's profile. It reads peerUser, which is set only
		// for C2C chats.
		chatAdapter = new IMChatAdapter(this, msgList,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						IntentUtils.openProfile(IMActivity.this,
								peerUser.get_uid());
					}
				});
		chatList.setAdapter(chatAdapter);
		chatList.setOnScrollListener(
				new AbsListView.OnScrollListener() {
					@Override
					public void onScrollStateChanged(
							AbsListView view,
							int scrollState) {
						switch (scrollState) {
							case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
								Log.d(logTag,
										view.getFirstVisiblePosition()
												+ ":"
												+ isLoading
												+ ":"
												+ hasMoreMessages);
								// Loads older history only when the first row is visible, no load
								// is running and the last reload did not come back short.
								if (view.getFirstVisiblePosition() == 0
										&& !isLoading
										&& hasMoreMessages) {
									firstLoad = false;
									isLoading = true;
									// Example: the first pull raises pageCount from 20 to 40.
									// loadMessages then fetches the newest 40 and replaces the
									// list instead of adding a page.
									pageCount = pageCount
											+ pageSize;
									Log.d(logTag,
											"num:"
													+ pageCount);
									loadMessages();
								}
								break;
						}
					}

					@Override
					public void onScroll(
							AbsListView view,
							int firstVisibleItem,
							int visibleItemCount,
							int totalItemCount) {

					}
				});
		editText.setOnEditorActionListener(
				new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(
							TextView v, int actionId,
							KeyEvent event) {
						// Returns true for every editor action, including ones that do not send,
						// so each action is consumed.
						if (actionId == EditorInfo.IME_ACTION_SEND || // 按下发送键或回车键时发送消息
								(event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
							sendText(editText.getText().toString());
							editText.setText("");
						}
						return true;
					}
				});
		chatType = getIntent().getIntExtra("chat_type",
				CHAT_TYPE_C2C);
		if (chatType == CHAT_TYPE_C2C) {
			TextView userName = (TextView) findViewById(R.id.im_title_user_name);
			peerUser = (UserEntity) getIntent()
					.getSerializableExtra("peer_info");
			// A chat with oneself finishes the activity and returns before the listener and send
			// button are set. loadMessages then exits early because conversation stays null.
			if (TextUtils.equals(peerUser.get_uid(),
					HeydoApplication.instance
							.getUserInfo().getUser()
							.get_uid())) {
				finish();
				return;
			}
			userName.setText(peerUser.getNickname());
			conversation = TIMManager.getInstance()
					.getConversation(
							TIMConversationType.C2C,
							peerUser.get_uid());
		}
		// Removed again in onDestroy. For a group chat the listener ignores every batch because
		// peerUser is null.
		registerMessageListener();
		// When the screen is opened from an unread entry, it broadcasts the refresh-unread action.
		if (getIntent().getBooleanExtra("is_unread",
				false)) {
			sendBroadcast(new Intent(
					"com.jt.iwala.ACTION_REFRESH_UNREAD_MESSASGE"));
		}
		sendButton = findViewById(R.id.im_send_button);
		sendButton.setOnClickListener(this);
	}

	/**
	 * Looks up the entry buttons and panels and routes button clicks to onClick. entryViews and
	 * panelViews are in different orders, so pairing goes through viewIdToPanelKey.
	 */
	private void initPanels() {
		entryViews = new ArrayList<>();
		sendAudioView = findViewById(R.id.send_audio);
		sendEmojiView = findViewById(R.id.send_emoj);
		sendPhotoView = findViewById(R.id.send_pic);
		cameraView = findViewById(R.id.camera);
		audioIcon = (ImageView) findViewById(R.id.audio_icon);
		audioRecorder = (AudioRecoderButton) findViewById(R.id.audio);
		audioLayout = (RelativeLayout) findViewById(R.id.rl_audio);
		entryViews.add(sendAudioView);
		entryViews.add(sendEmojiView);
		entryViews.add(sendPhotoView);
		for (View view : entryViews) {
			view.setOnClickListener(this);
		}
		panelViews = new ArrayList<>();
		photoPanel = findViewById(R.id.rv_pic_panel);
		audioPanel = findViewById(R.id.ll_audio_panel);
		emojiPanel = findViewById(R.id.sr_emojPanel);
		emojiContainer = (LinearLayout) findViewById(R.id.ll_emoj_panel);

		panelViews.add(photoPanel);
		panelViews.add(audioPanel);
		panelViews.add(emojiPanel);
		viewIdToPanelKey = new HashMap<>();
		viewIdToPanelKey.put(sendAudioView.getId(),
				AUDIO_VIEW_KEY);
		viewIdToPanelKey.put(sendPhotoView.getId(),
				PHOTO_VIEW_KEY);
		viewIdToPanelKey.put(sendEmojiView.getId(),
				EMOJ_VIEW_KEY);

	}

	/**
	 * Is the callee top activity ?
	 */
	private boolean isTopActivity() {
		ActivityManager manager = (ActivityManager) getSystemService(
				Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> runningTaskInfos = manager
				.getRunningTasks(1);
		String className = runningTaskInfos.get(0).topActivity
				.getClassName();
		boolean isTopActivity;
		isTopActivity = className.contains(logTag);
		Log.d(logTag, "is Top Activity:" + isTopActivity);
		return isTopActivity;
	}

	/**
	 * 注册消息通知
	 */
	private void registerMessageListener() {
		TIMManager.getInstance().addMessageListener(
				messageListener);
	}

	private TIMMessageListener messageListener = new TIMMessageListener() {
		@Override
		public boolean onNewMessages(
				List<TIMMessage> msgs) {
			Log.d(logTag,
					"new messge listnener:" + msgs.size());
			// Messages are only shown while this activity is on top (the group type has no peer).
			// Every message in a batch whose conversation peer is the current peer is appended.
			// The method always returns false.
			if (peerUser == null || !isTopActivity()) {
				return false;
			}
			for (TIMMessage msg : msgs) {
				if (peerUser.get_uid().equals(
						msg.getConversation().getPeer())) {
					appendMessage(msg);
				}
			}
			return false;
		}
	};

	/**
	 * 获取最近的消息
	 */
	private void loadMessages() {
		// Requests pageCount messages from the conversation. The success callback rebuilds msgList
		// from scratch.
		Logger.d(logTag, "get message begin");
		if (conversation == null) {
			Log.e(logTag, "conversation null");
			return;
		}

		conversation.getMessage(pageCount, null,
				new TIMValueCallBack<List<TIMMessage>>() {
					@Override
					public void onError(int code,
							String desc) {
						// 加载消息出错，记录下日志
						Logger.e(logTag,
								"get message failed "
										+ code + desc);
						// Clearing the flag on error lets the next idle stop at the top retry the
						// load.
						isLoading = false;
					}

					@Override
					public void onSuccess(
							final List<TIMMessage> msgs) {
						handleMessages(msgs);
					}

					public void handleMessages(
							List<TIMMessage> msgs) {
						Log.d(logTag,
								"getMessage success:"
										+ msgs.size()
										+ "|"
										+ pageCount
										+ "|mIsLoading:"
										+ IMActivity.this.isLoading);
						// Marks the conversation read only when the fetch returned something.
						if (msgs.size() > 0) {
							conversation.setReadMessage();
						}
						// Fewer messages than requested means history is used up. For example,
						// asking for 40 and getting 33 stops further loads from the top. The first
						// load is exempt.
						if (!firstLoad
								&& msgs.size() < pageCount) {
							hasMoreMessages = false;
						}
						// The whole list is rebuilt, so rows appended live since the last load are
						// replaced by the fetched set.
						msgList.clear();
						for (int k = 0; k < msgs
								.size(); k++) {
							// Walks msgs from the last entry back to the first. sortMessages then
							// orders everything by timestamp anyway.
							TIMMessage msg = msgs.get(msgs.size() - 1 - k);
							// Each element becomes its own row, so a message holding two elements
							// yields two entries that share one TIMMessage.
							for (int j = 0; j < msg
									.getElementCount(); j++) {
								if (msg.getElement(
										j) == null) {
									continue;
								}
								if (msg.status() == TIMMessageStatus.HasDeleted) {
									continue;
								}
								IMChatEntity entity = new IMChatEntity();
								entity.setMessage(msg);
								entity.setElem(msg
										.getElement(j));
								entity.setIsSelf(msg
										.isSelf());
								entity.setTime(msg
										.timestamp());
								entity.setType(msg
										.getConversation()
										.getType());
								entity.setStatus(msg
										.status());
								// Own messages carry the logged-in user's profile; all others
								// carry the chat peer.
								if (msg.isSelf()) {
									entity.setUserEntity(
											HeydoApplication
													.instance
													.getUserInfo()
													.getUser());
								} else {

									entity.setUserEntity(
											peerUser);

								}
								msgList.add(entity);
							}
						}
						sortMessages(msgList);
						chatAdapter
								.notifyDataSetChanged();
						chatList.setVisibility(
								View.VISIBLE);
						// A load started by scrolling keeps the view at the top, where the older
						// rows now sit. Any other load jumps to the newest row.
						if (chatList.getCount() > 1) {
							if (IMActivity.this.isLoading) {
								chatList.setSelection(
										0);
							} else {
								chatList.setSelection(
										chatList.getCount()
												- 1);
							}
						}
						// Cleared only after the list is updated, so a scroll that arrives
						// meanwhile cannot start a second load.
						IMActivity.this.isLoading = false;
					}
				});
	}

	/**
	 * Adds one entity per non-null element to the end of msgList, skipping deleted messages as the
	 * history load does. It neither sorts nor scrolls.
	 */
	private void appendMessage(TIMMessage message) {
		for (int j = 0; j < message
				.getElementCount(); j++) {
			if (message.getElement(j) == null) {
				continue;
			}
			if (message.status() == TIMMessageStatus.HasDeleted) {
				continue;
			}
			IMChatEntity entity = new IMChatEntity();
			entity.setMessage(message);
			entity.setElem(message.getElement(j));
			entity.setIsSelf(message.isSelf());
			entity.setTime(message.timestamp());
			entity.setType(message.getConversation()
					.getType());
			entity.setStatus(message.status());
			if (message.isSelf()) {
				entity.setUserEntity(
						HeydoApplication
								.instance
								.getUserInfo()
								.getUser());
			} else {

				entity.setUserEntity(peerUser);
			}
			msgList.add(entity);
		}
		chatAdapter.notifyDataSetChanged();
	}

	/**
	 * Sorts by ascending timestamp. Collections.sort is stable, so entries with equal times, such
	 * as the elements of one message, keep their order.
	 */
	private void sortMessages(
			List<IMChatEntity> msgs) {
		Collections.sort(msgs,
				new Comparator<IMChatEntity>() {
					@Override
					public int compare(
							IMChatEntity o1,
							IMChatEntity o2) {
						if (o1.getTime() < o2
								.getTime()) {
							return -1;
						} else if (o1.getTime() > o2
								.getTime()) {
							return 1;
						}
						return 0;
					}
				});
	}

	private void sendMessage(TIMMessage message) {
		// 发送消息
		Log.d(logTag, "ready send  msg");
		// With no network the user gets a toast and the message is not sent.
		if (!NetworkUtils.isNetworkAvailable(this)) {
			Toast.makeText(getBaseContext(),
					"网络不可用，请检查网络设置!",
					Toast.LENGTH_LONG).show();
		} else {

			conversation.sendMessage(message,
					new TIMValueCallBack<TIMMessage>() {// 发送消息回调
						@Override
						public void onError(
								int code,
								String desc) {// 发送消息失败
							// 错误码code和错误描述desc，可用于定位请求失败原因
							if (code == 85) {
								desc = "消息太长";
							} else if (code == 6011) {
								desc = "对方账号不存在或未登陆过！";
							}
							Log.e(logTag,
									"send message failed. code: "
											+ code
											+ " errmsg: "
											+ desc);
							Toast.makeText(
									getBaseContext(),
									"发送消息失败",
									Toast.LENGTH_SHORT)
									.show();
						}

						@Override
						public void onSuccess(
								TIMMessage msg) {// 发送消息成功
							Log.e(logTag,
									"Send text Msg ok");
							// The sent message joins the list only here, after onSuccess, and then
							// the keyboard is hidden.
							appendMessage(
									msg);
							hideKeyboard();
							editText.clearFocus();
						}
					});
		}
	}

	private void sendText(String content) {
		// The group type has no conversation to send to.
		if (content.length() == 0 || conversation == null) {
			return;
		}
		try {
			// The limit counts UTF-8 bytes. 400 Chinese characters at 3 bytes each make 1200
			// bytes, so they are rejected.
			if (content.getBytes("utf-8").length > 1024) {
				Toast.makeText(getBaseContext(),
						"消息太长，最多1024个字符",
						Toast.LENGTH_SHORT).show();
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		TIMMessage msg = new TIMMessage();
		TIMTextElem elem = new TIMTextElem();
		elem.setText(content);
		int addResult = msg.addElement(elem);
		// Any non-zero result from addElement is logged, and the send is abandoned.
		if (addResult != 0) {
			Log.d(logTag, "add element error:"
					+ addResult);
			return;
		} else {
			sendMessage(msg);
			// This broadcast of the peer uid and the text goes out right after sendMessage is
			// called, before its result is known.
			Intent intent = new Intent(
					"com.jt.iwala.ACTION_MY_MESSAGE_LISTENER");
			intent.putExtra("userphone",
					peerUser.get_uid());
			intent.putExtra("my_message", content);
			sendBroadcast(intent);
		}

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			// 充值按钮
			case R.id.btn_recharge:
				IntentUtils.openTopUpExchange(this, false);
				break;

			// 关闭软键盘事件
			case R.id.touch_view:
				// Hides the overlay along with the keyboard and the panels. onLayoutChange shows
				// it again when the keyboard next rises.
				touchView.setVisibility(View.GONE);
				hideKeyboard();
				hidePanels();
				break;
			case R.id.btn_back:
				finish();
				break;
			case R.id.im_send_button:
				// Same send path as the keyboard's send action. Empty input does nothing.
				if (TextUtils.isEmpty(
						editText.getText())) {
					return;
				} else {
					sendText(editText.getText()
							.toString());
					editText.setText("");
				}
				break;
			case R.id.send_audio:
			case R.id.send_emoj:
			case R.id.send_pic:
				// onPanelSelected runs first, so handleEmojiSelection sees the button's new
				// selected state. Only a click that opens the emoji panel builds the grid.
				onPanelSelected(v);
				handleEmojiSelection(v);
				break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode,
			KeyEvent event) {
		// Back first closes an open panel. A further back press reaches the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (panelShown) {
				hidePanels();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	private void hidePanels() {
		onPanelSelected(null);
	}

	@Override
	public void onLayoutChange(View v, int left,
			int top, int right, int bottom,
			int oldLeft, int oldTop, int oldRight,
			int oldBottom) {

		/**old是改变前的左上右下坐标点值，没有old的是改变后的左上右下坐标点值**/

		// 现在认为只要控件将Activity向上推的高度超过了100，就认为软键盘弹起
		if (oldBottom - bottom > 100) {
			// Example: if bottom moves from 1800 to 1100, the difference of 700 is over 100, so
			// the list jumps to its last row and the overlay appears.
			chatList.setSelection(
					chatList.getCount() - 1);
			touchView.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * 关闭软键盘事件
	 */
	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(
				editText.getWindowToken(), 0);
	}

	/**
	 * 打开软键盘事件
	 */
	public void showKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(editText, 0);
	}

	@Override
	public void onRequestSuccess(int requestCode, String msg) {
		super.onRequestSuccess(requestCode, msg);
		// Request code 1 only logs the response text.
		switch (requestCode) {
			case 1: {
				Logger.e("devtag", msg);
			}
			break;
		}
	}

	@Override
	public void onRequestFailed(int requestCode,
			FProtocol.NetDataProtocol.ResponseStatus respStatus,
			String msg) {
		super.onRequestFailed(requestCode, respStatus, msg);
	}

	/**
	 * The layout is set in onCreate with setContentView, and the views are set up by the private
	 * initViews, so these base hooks stay empty.
	 */
	@Override protected int getLayoutId() {
		return -1;
	}

	@Override protected String getTitleText() {
		return null;
	}

	@Override protected void initViews(View rootView) {

	}

	@Override protected void initData() {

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
		// Removes the listener added in initViews, including after an early finish for a self
		// chat, and resets AppState.chatPeerUid.
		Logger.d(logTag,
				"IMActivity destroyed"
						+ (peerUser == null ? "" : peerUser.getNickname()));
		TIMManager.getInstance()
				.removeMessageListener(
						messageListener);
		AppState.chatPeerUid = "";
	}

	/**
	 * Passing null, or the button already selected, deselects every button, sets selectedViewId to
	 * 0 and hides all panels. Any other button alone is selected and its panel shown. Example:
	 * tapping emoji twice opens and then closes the emoji panel.
	 */
	private void onPanelSelected(View view) {
		if (view == null
				|| view.getId() == selectedViewId) {
			for (View entry : entryViews) {
				entry.setSelected(false);
			}
			selectedViewId = 0;
			showPanel(NONE_VIEW_KEY);
		} else {
			for (View entry : entryViews) {
				if (entry == view) {
					entry.setSelected(true);
				} else {
					entry.setSelected(false);
				}
			}
			selectedViewId = view.getId();
			String key = viewIdToPanelKey
					.get(view.getId());
			showPanel(key);
		}
	}

	/**
	 * A null key makes the string switch throw NullPointerException, so view must have an id in
	 * viewIdToPanelKey. Unknown non-null keys do nothing.
	 */
	private void showPanel(String key) {
		switch (key) {
			case AUDIO_VIEW_KEY:
				showPanelView(audioPanel);
				break;
			case PHOTO_VIEW_KEY:
				showPanelView(photoPanel);
				break;
			case EMOJ_VIEW_KEY:
				showPanelView(emojiPanel);
				break;
			case NONE_VIEW_KEY:
				showPanelView(null);
				break;
		}
	}

	/**
	 * Shows only the matching panel (none for null) and always hides the keyboard, so a panel and
	 * the keyboard are not shown together.
	 */
	private void showPanelView(View view) {
		for (View panel : panelViews) {
			if (panel == view) {
				panel.setVisibility(View.VISIBLE);
			} else {
				panel.setVisibility(View.GONE);
			}
		}
		panelShown = view != null;
		hideKeyboard();
	}

	private void handleEmojiSelection(View view) {
		// Acts only when the button is selected after onPanelSelected, that is, when its panel has
		// just opened. emojisLoaded keeps the grid from being built twice.
		if (view.isSelected()) {
			switch (view.getId()) {
				case R.id.send_emoj:
					ToastUtils.show(
							HeydoApplication.instance,
							"emoji被点击了");
					if (!emojisLoaded) {
						loadEmojis();
					}
					break;
			}
		}
	}

	/**
	 * Builds 15 rows of 7 image views from the assets emoticon/0.gif through emoticon/104.gif and
	 * adds them to emojiContainer.
	 */
	private void loadEmojis() {
		if (emojiPanel == null) {
			return;
		}

		for (int k = 0; k < 15; k++) {

			LinearLayout
					horizontalLayout = new LinearLayout(
					HeydoApplication.instance);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT,
					1.0f);
			horizontalLayout.setLayoutParams(
					layoutParams);

			for (int i = 0; i < 7; i++) {
				InputStream ims = null;
				Bitmap bmp = null;
				try {
					ims = HeydoApplication
							.instance
							.getAssets()
							.open("emoticon/"
									+ String.format(
											"%d.gif",
											k * 7 + i));
					bmp = BitmapFactory
							.decodeStream(ims);
					int imgWidth = bmp.getWidth();
					int imgHeight = bmp.getHeight();
					Matrix matrix = new Matrix();
					// Scales each image by 3.5 in both directions, so a 20 by 20 bitmap becomes 70
					// by 70.
					matrix.postScale(3.5f, 3.5f);
					final Bitmap scaled_bmp = Bitmap
							.createBitmap(bmp, 0, 0,
									imgWidth,
									imgHeight,
									matrix, true);

					ImageView emojiView = new ImageView(
							HeydoApplication.instance);
					emojiView.setImageBitmap(
							scaled_bmp);

					LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT,
							1.0f);
					emojiView.setLayoutParams(
							llp);
					horizontalLayout
							.addView(emojiView);

					// index equals the asset number. A tap appends that number as text covered by
					// an ImageSpan of the same bitmap, so the field shows the picture while its
					// text holds digits such as "17".
					final int index = i + k * 7;
					emojiView.setOnClickListener(
							new View.OnClickListener() {

								@Override
								public void onClick(
										View v) {
									String text = String
											.valueOf(
													index);
									SpannableString ss = new SpannableString(
											String
													.valueOf(
															index));
									ImageSpan imgSpan = new ImageSpan(
											HeydoApplication
													.instance,
											scaled_bmp,
											DynamicDrawableSpan.ALIGN_BASELINE);
									ss.setSpan(
											imgSpan,
											0,
											text.length(),
											Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
									editText.append(
											ss);
								}
							});
					// If an asset fails to open, open throws IOException and the empty catch
					// absorbs it, so that cell is left out of its row.
					ims.close();
				} catch (IOException e) {
				}
			}
			emojiContainer
					.addView(horizontalLayout);
		}
		// Set after every row is added, so a later emoji click does not build a second grid.
		emojisLoaded = true;
	}
}
