/*
 * Chooses the ChatItem subclass from the type of a message's first element only; later elements
 * never affect the choice.
 */
package com.jt.iwala.message;

import com.tencent.TIMElem;
import com.tencent.TIMMessage;

/**
 * Makes the chat item for a message, by the type of its first element.
 */
public class MessageFactory {

    /** Null for a message without a known element. */
    public static ChatItem createMessage(TIMMessage message) {
        TIMElem elem = message.getElement(0);
        if (elem == null) {
            return null;
        }
        switch (elem.getType()) {
            case Text:
                return new TextMessageItem(message);
            case Image:
                return new ImageMessage(message);
            case Sound:
                return new VoiceMessage(message);
            case Custom:
                return new CustomMessage(message);
            default:
                // Callers must handle null, which is also returned for any element type other than
                // text, image, sound and custom.
                return null;
        }
    }
}
