/*
 * Builds and shows text messages: a new message gets the text as one text element, and binding
 * joins all text elements and swaps known emoji keys for their pictures through elemsToText. The
 * summary is the joined plain text, with the keys left as written.
 */
package com.jt.iwala.message;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.widget.TextView;

import com.jt.iwala.message.adapter.ChatAdapter;
import com.jt.iwala.message.emoj.utils.EmojiUtils;
import com.tencent.TIMElem;
import com.tencent.TIMMessage;
import com.tencent.TIMTextElem;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A text message. Emoji travel as their key text (e.g. "[开心]") and are drawn as pictures.
 */
public class TextMessageItem extends ChatItem {
    /**
     * An opening bracket, one or more characters that are not brackets, then a closing bracket.
     */
    private static final Pattern EMOJI_KEY = Pattern.compile("\\[[^\\[\\]]+\\]");

    public TextMessageItem(TIMMessage message) {
        this.message = message;
    }

    public TextMessageItem(CharSequence text) {
        message = new TIMMessage();
        TIMTextElem elem = new TIMTextElem();
        // Only the characters are sent; any spans on the input are dropped.
        elem.setText(text.toString());
        message.addElement(elem);
    }

    /** The text of the text elements, with the emoji keys drawn as their pictures. */
    public static CharSequence elemsToText(List<TIMElem> elems, Context context) {
        SpannableStringBuilder text = new SpannableStringBuilder();
        for (TIMElem elem : elems) {
            if (elem instanceof TIMTextElem && ((TIMTextElem) elem).getText() != null) {
                text.append(((TIMTextElem) elem).getText());
            }
        }
        // Matching runs on a copy of the same characters, so its offsets fit the builder; keys
        // missing from the map, like "[abc]", stay as text. In "[[开心]]" the match starts at the
        // second bracket.
        Matcher matcher = EMOJI_KEY.matcher(text.toString());
        while (matcher.find()) {
            Integer res = EmojiUtils.emojiResources.get(matcher.group());
            if (res != null) {
                // The span covers the whole key, e.g. chars 2 to 6 of "hi[开心]", which is drawn as
                // one picture.
                text.setSpan(new ImageSpan(context, res), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return text;
    }

    private String getText() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < message.getElementCount(); i++) {
            if (message.getElement(i) instanceof TIMTextElem) {
                text.append(((TIMTextElem) message.getElement(i)).getText());
            }
        }
        return text.toString();
    }

    @Override
    public void bind(ChatAdapter.ChatViewHolder holder, Context context) {
        prepareLayout(holder);
        TextView view = new TextView(context);
        view.setTextSize(16);
        view.setTextColor(0xff333333);
        // All elements are passed; elemsToText skips those that are not text.
        List<TIMElem> elems = new java.util.ArrayList<>();
        for (int i = 0; i < message.getElementCount(); i++) {
            elems.add(message.getElement(i));
        }
        view.setText(elemsToText(elems, context));
        getMessageContainer(holder).addView(view);
        finishBind(holder);
    }

    @Override
    public void recycle() {
    }

    @Override
    public String getSummary() {
        return getText();
    }
}
