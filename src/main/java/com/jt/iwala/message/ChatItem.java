/*
 * Base of every chat row: a subclass holds one TIMMessage and, in bind, calls prepareLayout, adds
 * its own view to getMessageContainer and ends with finishBind. Whether the row shows its time
 * line is decided earlier by setPreviousMessage, and the description is set from outside; both are
 * kept in fields and only read while binding.
 */
package com.jt.iwala.message;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;

import com.jt.iwala.message.adapter.ChatAdapter;
import com.tencent.TIMMessage;
import com.tencent.TIMMessageStatus;

/**
 * One message of a chat as the chat list shows it. Subclasses put their content into the bubble
 * of the side the message belongs to (own messages right, the peer's left).
 */
public abstract class ChatItem {
    /** A time line is shown above a message that comes more than this many seconds after the one before. */
    private static final long TIME_GAP = 300;

    /**
     * Each subclass constructor sets this, either to a received message or to a new one it builds;
     * every method here reads it, so it must not stay null.
     */
    protected TIMMessage message;
    /**
     * True until setPreviousMessage runs, so a row that is never told about the message before it
     * shows its time.
     */
    private boolean hasTime = true;
    private String description;

    public TIMMessage getMessage() {
        return message;
    }

    public abstract void bind(ChatAdapter.ChatViewHolder holder, Context context);

    public abstract void recycle();

    public abstract String getSummary();

    /** The time line is shown when there is no previous message or it is older than the gap. */
    public void setPreviousMessage(TIMMessage previous) {
        // Timestamps are in seconds: with 1000 before 1301 the gap is 301 and the time shows; with
        // 1000 before 1300 it is exactly 300 and stays hidden.
        hasTime = previous == null || message.timestamp() - previous.timestamp() > TIME_GAP;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void deleteMessage() {
        message.remove();
    }

    /** Shows the bubble of the message's side, empties it and sets the time line. */
    protected void prepareLayout(ChatAdapter.ChatViewHolder holder) {
        boolean self = message.isSelf();
        holder.leftPanel.setVisibility(self ? View.GONE : View.VISIBLE);
        holder.rightPanel.setVisibility(self ? View.VISIBLE : View.GONE);
        // Holders are reused, so the views and click listener of the message bound before are
        // taken out first.
        getMessageContainer(holder).removeAllViews();
        getMessageContainer(holder).setOnClickListener(null);
        holder.systemMessage.setVisibility(hasTime ? View.VISIBLE : View.GONE);
        // Seconds times 1000 gives the milliseconds the formatter expects; the text is set even
        // while the line is hidden.
        holder.systemMessage.setText(DateFormat.format("yyyy-MM-dd HH:mm", message.timestamp() * 1000));
    }

    protected ViewGroup getMessageContainer(ChatAdapter.ChatViewHolder holder) {
        return message.isSelf() ? holder.rightMessageView : holder.leftMessageView;
    }

    /** Shows the sending state of own messages and the description under them. */
    protected void finishBind(ChatAdapter.ChatViewHolder holder) {
        TIMMessageStatus status = message.status();
        holder.sendingProgress.setVisibility(status == TIMMessageStatus.Sending ? View.VISIBLE : View.GONE);
        holder.sendErrorIcon.setVisibility(status == TIMMessageStatus.SendFail ? View.VISIBLE : View.GONE);
        holder.rightDesc.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);
        holder.rightDesc.setText(description);
    }
}
