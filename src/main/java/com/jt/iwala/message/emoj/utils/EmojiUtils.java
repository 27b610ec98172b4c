/*
 * Holds the fixed table from key to drawable; text rendering and the emoji grid both read it.
 */
package com.jt.iwala.message.emoj.utils;

import com.jt.iwala.R;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The emoji: key text (sent in text messages) and the picture that stands for it, in panel order.
 */
public class EmojiUtils {
    public static final int TYPE_CHAT = 1;

    public static final Map<String, Integer> emojiResources;

    static {
        // LinkedHashMap keeps insertion order, so these lines set the order of the panel; a key
        // added here is also drawn in received text when it fits the bracket pattern in
        // TextMessageItem.
        Map<String, Integer> map = new LinkedHashMap<>();
        map.put("[开心]", R.drawable.emoji_happy);
        map.put("[大笑]", R.drawable.emoji_laugh);
        map.put("[微笑]", R.drawable.emoji_smile);
        map.put("[害羞]", R.drawable.emoji_shy);
        map.put("[难过]", R.drawable.emoji_sad);
        map.put("[生气]", R.drawable.emoji_angry);
        map.put("[惊讶]", R.drawable.emoji_surprise);
        map.put("[爱心]", R.drawable.emoji_heart);
        // A read-only view, so callers can't change the table.
        emojiResources = Collections.unmodifiableMap(map);
    }

    /** The emoji of a panel; the chat panel (type 1) holds them all. */
    public static Map<String, Integer> getEmojiMap(int type) {
        return emojiResources;
    }
}
