/*
 * Adapts a list of ChatItem objects into chat rows. getView inflates the row layout once and
 * caches its views in a ChatViewHolder stored as the row's tag. It then lets the item bind itself
 * into that holder, and finally wires the avatars and long-press handlers on the shared row views.
 * A long press opens a popup that either copies a text message to the clipboard or deletes a
 * message. Deleting calls the item's deleteMessage, then removes the item from the same list
 * handed to the ArrayAdapter constructor, then refreshes the list.
 */
package com.jt.iwala.message.adapter;

import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jt.iwala.HeydoApplication;
import com.jt.iwala.R;
import com.jt.iwala.core.utils.ToastUtils;
import com.jt.iwala.data.model_new.UserEntity;
import com.jt.iwala.message.ChatItem;
import com.jt.iwala.message.TextMessageItem;
import com.tencent.TIMTextElem;

import java.util.List;

public class ChatAdapter extends ArrayAdapter<ChatItem> {

    private final String TAG = "ChatAdapter";
    /**
     * holder and rowView are overwritten on every getView call, so they are only meaningful during
     * that call.
     */
    private ChatViewHolder holder;
    private View rowView;
    private int itemLayout;
    /**
     * This is the list passed to super, so removing from it also changes what the adapter displays
     * and counts.
     */
    private List<ChatItem> messages;
    /**
     * Holds the most recently shown popup. The menu buttons dismiss through this field.
     */
    private PopupWindow popupWindow;
    /**
     * The chat peer whose logo fills the left avatar. It stays null when the three-argument
     * constructor is used.
     */
    private UserEntity user;

    private View.OnClickListener avatarClickListener;


    /**
     * Only the other constructor sets user and the avatar click listener.
     */
    public ChatAdapter(Context context, int resource, List<ChatItem> objects) {
        super(context, resource, objects);
        this.messages = objects;
        itemLayout = resource;
    }

    /**
     * clickListener is attached to the left avatar, and also to the right avatar when the
     * logged-in user has a logo.
     */
    public ChatAdapter(Context context, int resource, List<ChatItem> objects, UserEntity user, View.OnClickListener clickListener) {
        super(context, resource, objects);
        this.messages = objects;
        itemLayout = resource;
        this.user = user;
        avatarClickListener = clickListener;
    }

    /**
     * Any of these fields stays null if the row layout lacks the matching id. That is why getView
     * null-checks the avatars and the message views before using them.
     */
    public class ChatViewHolder{
        public RelativeLayout leftMessageView;
        public RelativeLayout rightMessageView;
        public RelativeLayout leftPanel;
        public RelativeLayout rightPanel;

        public ProgressBar sendingProgress;
        public ImageView sendErrorIcon;
        public ImageView leftAvatar;
        public ImageView rightAvatar;

        public TextView rightDesc;
        public TextView senderName;
        public TextView systemMessage;
       }
    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup){
        // A recycled row carries the holder that was stored as its tag when it was first inflated
        // below.
        if(convertView != null){
            rowView = convertView;
            holder = (ChatViewHolder)rowView.getTag();
        }
        else{
            rowView = LayoutInflater.from(getContext()).inflate(itemLayout,null);

            holder = new ChatViewHolder();
            holder.leftMessageView = (RelativeLayout) rowView.findViewById(R.id.leftMessage);
            holder.leftAvatar = (ImageView) rowView.findViewById(R.id.leftAvatar);
            holder.rightAvatar = (ImageView) rowView.findViewById(R.id.rightAvatar);
            holder.rightMessageView = (RelativeLayout) rowView.findViewById(R.id.rightMessage);
            holder.leftPanel = (RelativeLayout) rowView.findViewById(R.id.leftPanel);
            holder.rightPanel = (RelativeLayout) rowView.findViewById(R.id.rightPanel);
            holder.sendingProgress = (ProgressBar) rowView.findViewById(R.id.sending);
            holder.sendErrorIcon = (ImageView) rowView.findViewById(R.id.sendError);
            holder.senderName = (TextView) rowView.findViewById(R.id.sender);
            holder.rightDesc = (TextView) rowView.findViewById(R.id.rightDesc);
            holder.systemMessage = (TextView) rowView.findViewById(R.id.systemMessage);
            rowView.setTag(holder);
        }

        // The guard skips binding for a position past the end of the data, but the avatars and
        // menus below are still wired.
        if(position < getCount())
        {
            getItem(position).bind(holder, getContext());
        }

        // The left avatar shows the chat peer passed to the constructor, if any, and the right
        // avatar the logged-in user's logo.
        if(holder.leftAvatar != null){
            if(user != null && user.getLogo_big() != null){
                holder.leftAvatar.setImageURI(Uri.parse(user.getLogo_big()));
            }
            holder.leftAvatar.setOnClickListener(avatarClickListener);
        }
        if(holder.leftMessageView != null){
            holder.leftMessageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    showPopupMenu(view, position);
                    // Returning false leaves the long press unconsumed.
                    return false;
                }
            });
        }
        if(holder.rightMessageView != null){
            holder.rightMessageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    showPopupMenu(view, position);
                    return false;
                }
            });
        }
        // The logged-in user's logo is read again on every bind. If it is null, the right avatar
        // gets neither an image nor a click listener.
        if(holder.rightAvatar != null && HeydoApplication.instance.getUserInfo().getUser().getLogo_big() != null){
            holder.rightAvatar.setImageURI(Uri.parse(HeydoApplication.instance.getUserInfo().getUser().getLogo_big()));
            holder.rightAvatar.setOnClickListener(avatarClickListener);
        }
        return rowView;
    }
    private void showPopupMenu(View view, final int position){
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.popupwindow, null);
        // A new focusable popup is created on every long press and replaces the one in the field.
        popupWindow = new PopupWindow(contentView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
        contentView.findViewById(R.id.copy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClipboardManager clipboardManager = (ClipboardManager)getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                try {
                    // Copying assumes the item is a TextMessageItem whose element 0 is a
                    // TIMTextElem. For any other item the cast throws, and the catch shows the
                    // failure toast instead.
                    clipboardManager.setText(((TIMTextElem) ((TextMessageItem)messages.get(position)).getMessage().getElement(0)).getText());
                    Toast.makeText(getContext(),"复制成功", Toast.LENGTH_LONG).show();
                    popupWindow.dismiss();
                } catch (Exception e){
                    ToastUtils.show(getContext(), "复制失败");
                }
            }
        });
        contentView.findViewById(R.id.del).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position was captured when the row was bound. notifyDataSetChanged rebinds
                // every visible row, so the remaining rows pick up their shifted positions.
                ToastUtils.show(getContext(), "删除成功");
                messages.get(position).deleteMessage();
                messages.remove(position);
                ChatAdapter.this.notifyDataSetChanged();
                popupWindow.dismiss();
            }
        });
        // The vertical offset of -222 px pulls the popup up from the bottom edge of the pressed
        // view, where it would otherwise drop down.
        popupWindow.showAsDropDown(view,0, -222);
    }
}
