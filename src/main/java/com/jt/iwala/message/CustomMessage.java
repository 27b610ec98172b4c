/*
 * Converts between call records and the custom element that carries them: one constructor parses a
 * received element, and the others build a new TIMMessage from a type and a length in
 * milliseconds. getSummary turns the type and length into the text that both the chat bubble and
 * the element's description use.
 */
package com.jt.iwala.message;

import android.content.Context;
import android.widget.TextView;

import com.jt.iwala.message.adapter.ChatAdapter;
import com.tencent.TIMCustomElem;
import com.tencent.TIMMessage;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;
import java.util.Locale;

/**
 * A custom message: the record of a voice call (not answered, cancelled, refused, or held with its
 * length). It travels as JSON {"type": name, "duration": ms} in a custom element.
 */
public class CustomMessage extends ChatItem {
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public enum Type {
        TYPE_NO_RESPONSE, TYPE_CANLE, TYPE_REFUSE, TYPE_SUCCESS
    }

    private Type type;
    private long duration;

    public CustomMessage(TIMMessage message) {
        this.message = message;
        try {
            // Only the first element is read; if the data is not this JSON, names an unknown type
            // or is missing, the type ends up null.
            JSONObject json = new JSONObject(new String(((TIMCustomElem) message.getElement(0)).getData(), UTF_8));
            type = Type.valueOf(json.getString("type"));
            // A missing duration gives 0.
            duration = json.optLong("duration");
        } catch (JSONException | IllegalArgumentException | NullPointerException e) {
            type = null;
        }
    }

    public CustomMessage(Type type) {
        this(type, 0);
    }

    /**
     * The fields are set before the element is built because setDesc reads them through
     * getSummary.
     */
    public CustomMessage(Type type, long duration) {
        this.type = type;
        this.duration = duration;
        JSONObject json = new JSONObject();
        try {
            json.put("type", type.name());
            json.put("duration", duration);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        TIMCustomElem elem = new TIMCustomElem();
        elem.setData(json.toString().getBytes(UTF_8));
        elem.setDesc(getSummary());
        message = new TIMMessage();
        message.addElement(elem);
    }

    /** Null when the element is not a call record (e.g. a gift). */
    public Type getType() {
        return type;
    }

    @Override
    public void bind(ChatAdapter.ChatViewHolder holder, Context context) {
        prepareLayout(holder);
        // A new TextView is made on each bind; prepareLayout has already emptied the container.
        TextView view = new TextView(context);
        view.setTextSize(14);
        view.setTextColor(0xff333333);
        view.setText(getSummary());
        getMessageContainer(holder).addView(view);
        finishBind(holder);
    }

    @Override
    public void recycle() {
    }

    @Override
    public String getSummary() {
        if (type == null) {
            return "[自定义消息]";
        }
        switch (type) {
            case TYPE_NO_RESPONSE:
                return "[语音通话] 对方无应答";
            case TYPE_CANLE:
                return "[语音通话] 已取消";
            case TYPE_REFUSE:
                return "[语音通话] 已拒绝";
            default:
                // Reached only for TYPE_SUCCESS. Milliseconds become minutes and seconds: 125000
                // becomes 125 s and shows as 02:05; past 99 minutes the minutes take three digits.
                long seconds = duration / 1000;
                return String.format(Locale.CHINA, "[语音通话] 通话时长 %02d:%02d", seconds / 60, seconds % 60);
        }
    }
}
