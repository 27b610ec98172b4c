// Stand-in for the Tencent IM SDK (TIM, com.tencent), which no registry serves: an in-process replacement.
package com.tencent;

/** An image message part: the local file path of the picture (shown from that path in this process). */
public class TIMImageElem extends TIMElem {
    private String path;
    private int level;

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    /** 0 sends the original picture, 1 a compressed one. */
    public void setLevel(int level) {
        // Only stored here; no picture is compressed.
        this.level = level;
    }

    public int getLevel() {
        return level;
    }

    @Override
    public TIMElemType getType() {
        return TIMElemType.Image;
    }
}
