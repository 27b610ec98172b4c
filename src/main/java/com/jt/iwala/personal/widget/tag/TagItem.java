/*
 * Plain data for one tag, read through public fields when TagView draws; the one-argument
 * constructor leaves id at 0, and a field changed later shows only after TagView.refresh.
 */
package com.jt.iwala.personal.widget.tag;

/**
 * One tag of a TagView: its text and colours (ARGB), and the text size in sp.
 */
public class TagItem {
    public int id;
    public String text;
    public int backgroundColor = 0xFFFFFFFF;
    public int borderColor = 0xFFEAEAEA;
    public int textColor = 0xFF444444;
    /** Laid over the tag while it is pressed. */
    public int maskColor = 0x0FFFFFFF;
    /** The background while pressed when no mask is set. */
    public int pressedBackgroundColor = 0xFFEAEAEA;
    public float textSize = 13;

    public TagItem(String text) {
        this(0, text);
    }

    public TagItem(int id, String text) {
        this.id = id;
        this.text = text;
    }
}
