/*
 * Shows the user's one-to-one chat conversations as a list. Loading starts in onActivityCreated:
 * the presenter calls back onConversationsLoaded, which keeps the C2C conversations.
 * fetchUserInfos then sends one signed request for all peer profiles, and onRequestSuccess pairs
 * each conversation with its user to build the rows. Three collections must stay in step:
 * conversationEntities, the conversationItems shown by the adapter, and peerIds. Every path that
 * adds or removes a conversation (new messages, deletes, login and logout broadcasts,
 * FriendManager notices) updates all three. After each change the total unread count is pushed to
 * the host activity.
 */
package com.jt.iwala.message.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.f1llib.utils.Logger;
import com.f1llib.requestdata.FProtocol;
import com.jt.iwala.AppState;
import com.jt.iwala.HeydoApplication;
import com.jt.iwala.R;
import com.jt.iwala.core.base.ui.BaseFragment;
import com.jt.iwala.core.api.Constants.ApiUrls;
import com.jt.iwala.core.utils.DeviceUtils;
import com.jt.iwala.data.model_new.UserEntity;
import com.jt.iwala.data.parser.ResponseParser;
import com.jt.iwala.core.base.ui.BaseActivity2;
import com.jt.iwala.message.CustomMessage;
import com.jt.iwala.message.MessageFactory;
import com.jt.iwala.message.adapter.ConversationAdapter;
import com.jt.iwala.message.adapter.PMAdapter;
import com.jt.iwala.message.entity.ConversationEntity;
import com.jt.iwala.message.entity.ConversationItem;
import com.jt.iwala.message.entity.PrivateConversationEntity;
import com.jt.iwala.message.friend.FriendManager;
import com.jt.iwala.message.im.ChatActivity;
import com.jt.iwala.message.presenter.ConversationPresenter;
import com.jt.iwala.message.utils.IdListUtils;
import com.jt.iwala.message.view.ConversationView;
import com.jt.iwala.util.SignUtils;
import com.tencent.TIMConversation;
import com.tencent.TIMConversationType;
import com.tencent.TIMMessage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Implements ConversationView so ConversationPresenter can call back into it, and Observer so
 * FriendManager can push friend-list changes.
 */
public class PrivateMessageFragment extends BaseFragment implements ConversationView, Observer {
    private final String TAG = "PMFragment";

    /**
     * Item id of the only context-menu entry; onContextItemSelected matches on it.
     */
    private static final int DELETE_MENU_ID = 1;
    private View rootView;
    private ListView listView;
    private ConversationAdapter conversationAdapter;
    private ConversationPresenter presenter;
    /**
     * Every C2C conversation known, including those whose user profile has not arrived yet; the
     * unread total is summed from this list.
     */
    private List<ConversationEntity> conversationEntities;
    /**
     * Backs the adapter, so list view positions index this list; it holds only conversations whose
     * user profile is known.
     */
    private List<ConversationItem> conversationItems;
    private HashMap<String, UserEntity> userCache;
    private List<TIMConversation> timConversations;
    /**
     * Peers already present in conversationEntities; onNewMessage checks it to decide whether a
     * profile request is needed.
     */
    private HashSet<String> peerIds;
    private View emptyLayout;
    private TextView noContentHint;

    /**
     * Request codes that tell the two network responses apart in onRequestSuccess.
     */
    private final int REQUEST_USER_LIST = 1;
    private final int REQUEST_USER_INFO = 2;

    public String getTitle() {
        return HeydoApplication.instance.getString(R.string.message);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.e(TAG, "PMFragment created");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable
    Bundle savedInstanceState) {
        // The view is inflated only once and reused when the fragment's view is recreated;
        // onDestroy detaches it from its parent so it can be attached again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_message, null);
            listView = (ListView) rootView.findViewById(R.id.listview);
            // A long press only opens the context menu registered below, so deletion goes through
            // onCreateContextMenu and onContextItemSelected.
            PMAdapter.OnItemLongClickListener longClickListener = new PMAdapter
                .OnItemLongClickListener() {
                @Override public void onItemLongClick(final int position, View v) {
                    getActivity().openContextMenu(v);
                }
            };
            conversationEntities = new ArrayList<>();
            conversationItems = new ArrayList<>();
            timConversations = new ArrayList<>();
            peerIds = new HashSet<>();
            conversationAdapter = new ConversationAdapter(getActivity(), conversationItems,
                longClickListener);
            listView.setAdapter(conversationAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                    // The clicked position indexes conversationItems, the same list the adapter
                    // draws.
                    ConversationItem item = conversationItems.get(position);
                    Intent intent = new Intent(getContext(), ChatActivity.class);
                    intent.putExtra("peer_info", (Serializable) item.user);
                    intent.putExtra("chat_type", IMActivity.CHAT_TYPE_C2C);
                    // Records the peer of the chat being opened; onResume resets it to an empty
                    // string when the list is visible again.
                    AppState.chatPeerUid = item.user.get_uid();
                    // Marking the conversation read before the chat starts, then refreshing,
                    // lowers the pending badge straight away.
                    if (item.conversation.getUnreadNum() > 0) {
                        intent.putExtra("is_unread", true);
                        item.conversation.readAllMessage();
                        onDataRefreshed();
                    }
                    getContext().startActivity(intent);
                }
            });
            registerForContextMenu(listView);
            emptyLayout = rootView.findViewById(R.id.empty_layout);
            noContentHint = (TextView) rootView.findViewById(R.id.no_content_hint);
            presenter = new ConversationPresenter(this);
            listView.setEmptyView(emptyLayout);
        }
        return rootView;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        ConversationEntity entity = conversationEntities.get(info.position);
        // Only private conversations get a delete entry; other entity types get an empty menu.
        if (entity instanceof PrivateConversationEntity) {
            menu.add(0, DELETE_MENU_ID, 0, getString(R.string.delete));
        }
    }

    @Override public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // The menu position comes from the list view, so the entity is taken from
        // conversationItems.
        PrivateConversationEntity entity = conversationItems.get(info.position).conversation;
        switch (item.getItemId()) {
            case DELETE_MENU_ID: {
                // The collections change only if the presenter reports that the deletion
                // succeeded. The entity is then removed from all three collections, so the unread
                // badge is recounted without it.
                if (entity != null && presenter.deleteConversation(
                    entity.getType(), entity.getPeer())) {
                    conversationEntities.remove(entity);
                    conversationItems.remove(info.position);
                    peerIds.remove(entity.getPeer());
                    if (getActivity() instanceof BaseActivity2) ((BaseActivity2) getActivity()).setPendingCount(getUnreadCount());
                    conversationAdapter.notifyDataSetChanged();
                }
            }
            break;
        }
        // Returns the superclass result whether or not the delete ran.
        return super.onContextItemSelected(item);
    }

    /**
     * Deletes by index into conversationEntities and finds the matching row by peer id. The entity
     * is removed last because the earlier lines still read it at that position.
     */
    private void removeItem(int position) {
        presenter.deleteConversation(((PrivateConversationEntity) conversationEntities.get(position)).getType(),
                conversationEntities.get(position).getPeer());
        conversationItems.remove(findConversationItem(conversationEntities.get(position).getPeer()));
        peerIds.remove(conversationEntities.get(position).getPeer());
        conversationEntities.remove(position);
        conversationAdapter.notifyDataSetChanged();
    }

    @Override public void onRequestSuccess(int requestId, String data) {
        super.onRequestSuccess(requestId, data);
        switch (requestId) {
            case REQUEST_USER_LIST:
                // An empty or unparsable profile list leaves the current rows unchanged.
                List<UserEntity> userEntities = ResponseParser.parseUserList(data);
                if (userEntities == null || userEntities.size() == 0) {
                    return;
                }
                // Rows are rebuilt from scratch in entity order, leaving out any conversation
                // whose peer is missing from the response. For example, three conversations with
                // two returned profiles give two rows.
                conversationItems.clear();
                for (int i = 0; i < conversationEntities.size(); i++) {
                    ConversationItem conversationItem = new ConversationItem();
                    conversationItem.conversation = (PrivateConversationEntity) conversationEntities.get(i);
                    conversationItem.user = findUser(userEntities, conversationEntities.get(i).getPeer());
                    if (conversationItem.user != null) {
                        conversationItems.add(conversationItem);
                    }
                }
                conversationAdapter.notifyDataSetChanged();
                // Once the rows exist, the collected TIM conversations are handed to the presenter
                // to load their messages.
                presenter.loadMessages(timConversations);
                break;
            case REQUEST_USER_INFO:
                // A single-profile response from fetchUser. The profile is paired with the
                // conversation whose peer equals its uid, and a row is added only if that
                // conversation exists.
                UserEntity entity = ResponseParser.parseUserEntity(data);
                ConversationItem item = new ConversationItem();
                item.user = entity;
                item.conversation = (PrivateConversationEntity) findEntity(conversationEntities, entity
                        .get_uid());
                if (item.conversation != null) {
                    conversationItems.add(item);
                }
                onDataRefreshed();
                break;
        }
    }

    /**
     * Linear search by uid; returns null when no profile matches.
     */
    private UserEntity findUser(List<UserEntity> entities, String userId) {
        for (UserEntity entity : entities) {
            if (entity.get_uid().equals(userId)) {
                return entity;
            }
        }
        return null;
    }

    /**
     * Linear search by peer id; returns null when no conversation matches.
     */
    private ConversationEntity findEntity(List<ConversationEntity> entities, String peerId) {
        for (ConversationEntity entity : entities) {
            if (entity.getPeer().equals(peerId)) {
                return entity;
            }
        }
        return null;
    }

    @Override
    public void onRequestFailed(int requestId, FProtocol.NetDataProtocol.ResponseStatus status,
            String message) {
        super.onRequestFailed(requestId, status, message);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loading begins here, after onCreateView has created the presenter and the collections it
        // fills.
        presenter.loadConversations();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.jt.iwala.ACTION_MY_MESSAGE_LISTENER");
        FriendManager.getInstance().addObserver(this);
        registerLoginReceiver();

    }

    /**
     * Registered on the host activity as not exported and unregistered in onDestroy.
     */
    private void registerLoginReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.jt.iwala.LOGIN");
        filter.addAction("com.jt.iwala.LOGOUT");
        getActivity().registerReceiver(loginReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    private BroadcastReceiver loginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOGIN reloads the conversations. LOGOUT empties all three collections and sets the
            // pending badge to zero. The null checks cover broadcasts arriving before onCreateView
            // has created the collections.
            if (intent.getAction().equals("com.jt.iwala.LOGIN")) {
                if (presenter != null) {
                    presenter.loadConversations();
                }
            } else if (intent.getAction().equals("com.jt.iwala.LOGOUT")) {
                if (peerIds != null) {
                    peerIds.clear();
                }
                if (conversationEntities != null) {
                    conversationEntities.clear();
                }
                if (conversationItems != null) {
                    conversationItems.clear();
                    conversationAdapter.notifyDataSetChanged();
                }
                if (getActivity() instanceof BaseActivity2) ((BaseActivity2) getActivity()).setPendingCount(0L);
            }
        }
    };

    @Override public void onPause() {
        super.onPause();
    }

    @Override public void onStop() {
        super.onStop();
    }

    @Override public void onDestroy() {
        super.onDestroy();
        // The cached rootView is detached so a later onCreateView can return it to a new parent;
        // the observer and receiver registrations from onActivityCreated are undone as well.
        if (rootView != null && rootView.getParent() != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        FriendManager.getInstance().deleteObserver(this);
        getActivity().unregisterReceiver(loginReceiver);

    }

    @Override public void onResume() {
        super.onResume();
        // Back on the list, so no chat peer is marked as open.
        AppState.chatPeerUid = "";
    }

    @Override
    public void onConversationsLoaded(List<TIMConversation> conversations) {
        // conversationEntities and peerIds are rebuilt from each load; only C2C conversations are
        // kept, and every other type is skipped.
        conversationEntities.clear();
        peerIds.clear();
        for (TIMConversation conversation : conversations) {
            switch (conversation.getType()) {
                case C2C:
                    timConversations.add(conversation);
                    conversationEntities.add(new PrivateConversationEntity(conversation));
                    peerIds.add(conversation.getPeer());
                    break;
                default:
                    break;
            }
        }
        Logger.e(TAG, "msg_list length is " + conversationEntities.size());
        // Rows appear only after the profile response, in onRequestSuccess.
        fetchUserInfos();
    }

    private void fetchUserInfos() {
        // Collects the peer of every conversation into one comma-joined id list; a request is sent
        // only when the joined string is non-empty.
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < conversationEntities.size(); i++) {
            ids.add(conversationEntities.get(i).getPeer());
        }
        String idsString = IdListUtils.joinIds(ids);
        if (idsString.length() != 0) {
            // server time adjusted by the local time elapsed since it was recorded
            String timestamp = String.valueOf(
                HeydoApplication.instance.getServerTimestamp() + (System.currentTimeMillis() / 1000
                    - HeydoApplication.instance.getLastLaunchTime()));
            HashMap<String, String> keyValue = new HashMap<>();
            keyValue.put("guid", DeviceUtils.getGuid());
            keyValue.put("uids", idsString);
            // The signature covers the method, the URL template, guid, uids and the timestamp. The
            // URL is then formatted with the ids, guid, timestamp and signature in that order.
            String sign = SignUtils.sign("GET", ApiUrls.USER_LIST_URL, keyValue, timestamp);

            newRequest().url(String.format(ApiUrls.USER_LIST_URL, idsString,
                    DeviceUtils.getGuid(), timestamp, sign)).method(FProtocol.HttpMethod.GET).requestCode(REQUEST_USER_LIST)
                    .build().execute();
        }
    }

    @Override public void onNewMessage(TIMMessage data) {
        // A null message only redraws the list, and messages from non-C2C conversations are
        // ignored.
        if (data == null) {
            conversationAdapter.notifyDataSetChanged();
            return;
        } else if (data.getConversation().getType() != TIMConversationType.C2C) {
            return;
        }
        Logger.e("biewi", "is Custom " + (MessageFactory.createMessage(data) instanceof CustomMessage));
        // An existing entity equal to the new one is replaced. It is removed from the list and its
        // row is pointed at the new entity, so each conversation keeps a single entity.
        PrivateConversationEntity entity = new PrivateConversationEntity(data.getConversation());
        for (Iterator<ConversationEntity> iterator = conversationEntities.iterator();
            iterator.hasNext(); ) {
            ConversationEntity prevEntity = iterator.next();
            if (entity.equals(prevEntity)) {
                ConversationItem item = findConversationItem(prevEntity.getPeer());
                Logger.e("biwei", "entity is null?" + (item == null));
                if (item != null) {
                    item.conversation = entity;
                }
                iterator.remove();
                break;
            }
        }
        // Appended at the end; the sort in onDataRefreshed restores the order.
        conversationEntities.add(entity);
        entity.setLastMessage(MessageFactory.createMessage(data));
        // For an unknown peer, the profile request's response adds the row and refreshes; a known
        // peer is refreshed now. The peer is recorded only after this check, so the check sees the
        // earlier state.
        if (!peerIds.contains(entity.getPeer())) {
            fetchUser(entity.getPeer());
        } else {
            onDataRefreshed();
        }
        peerIds.add(data.getConversation().getPeer());
    }

    /**
     * Matches rows by the user's uid; returns null when no row has that peer.
     */
    public ConversationItem findConversationItem(String peerId) {
        for (ConversationItem entity : conversationItems) {
            if (entity.user.get_uid().equals(peerId)) {
                return entity;
            }
        }
        return null;
    }

    /**
     * Requests one profile, signed over uid, guid, need_follow and the adjusted timestamp; an
     * empty peer sends nothing.
     */
    private void fetchUser(String peer) {
        if (!TextUtils.isEmpty(peer)) {
            // server time adjusted by the local time elapsed since it was recorded
            String timestamp = String.valueOf(
                HeydoApplication.instance.getServerTimestamp() + (System.currentTimeMillis() / 1000
                    - HeydoApplication.instance.getLastLaunchTime()));
            HashMap<String, String> keyValue = new HashMap<>();
            keyValue.put("uid", peer);
            keyValue.put("guid", DeviceUtils.getGuid());
            keyValue.put("need_follow", "0");
            String signedUrl = SignUtils.sign(ApiUrls.USER_INFO_URL, keyValue, timestamp);
            newRequest().url(signedUrl).requestCode(REQUEST_USER_INFO).build().execute();
        }
    }

    @Override public void onAlert(String message) {

    }

    @Override public void onDataRefreshed() {
        // Both lists are sorted by their natural order, then the adapter and the host activity's
        // pending count are updated.
        Collections.sort(conversationEntities);
        Collections.sort(conversationItems);
        conversationAdapter.notifyDataSetChanged();
        if (getActivity() instanceof BaseActivity2) ((BaseActivity2) getActivity()).setPendingCount(getUnreadCount());
    }

    /**
     * Sums unread messages over all entities, including those still waiting for a profile and so
     * without a row.
     */
    private long getUnreadCount() {
        long count = 0;
        for (ConversationEntity entity : conversationEntities) {
            count += entity.getUnreadNum();
        }
        return count;
    }

    /**
     * A FriendManager bundle describes the change. Removed friends, when is_initiative is set,
     * have their conversations deleted; a refresh notice re-sorts and redraws.
     */
    @Override public void update(Observable o, Object arg) {
        if (o instanceof FriendManager) {
            Bundle bundle = (Bundle) arg;
            if (bundle.getInt("type_message") == FriendManager.TYPE_REMOVED
					&& bundle.getBoolean("is_initiative")) {
				
				List<String> ids = bundle.getStringArrayList("key_friends_ids");
                for (String p : ids) {
                    // The index is looked up again for each id because removeItem shifts the
                    // positions of later entities.
                    if (ids.contains(p) && findEntity(conversationEntities, p) != null) {
                        removeItem(conversationEntities.indexOf(findEntity(conversationEntities, p)));
                    }
                }
            } else if (bundle.getInt("type_message") == FriendManager.TYPE_REFRESH) {
                onDataRefreshed();
            }
        }
    }
}
