/*
 * Wraps a picture message and, when bound, decodes the file at the first element's path into a
 * thumbnail about 200 pixels on its longer side.
 */
package com.jt.iwala.message;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.jt.iwala.message.adapter.ChatAdapter;
import com.tencent.TIMImageElem;
import com.tencent.TIMMessage;

/**
 * A picture message. The original is sent when asked for (level 0), else the compressed one (level 1).
 */
public class ImageMessage extends ChatItem {
    private static final int THUMB_SIZE = 200;

    public ImageMessage(TIMMessage message) {
        this.message = message;
    }

    public ImageMessage(String path) {
        this(path, false);
    }

    public ImageMessage(String path, boolean isOriginal) {
        message = new TIMMessage();
        TIMImageElem elem = new TIMImageElem();
        elem.setPath(path);
        elem.setLevel(isOriginal ? 0 : 1);
        message.addElement(elem);
    }

    @Override
    public void bind(ChatAdapter.ChatViewHolder holder, Context context) {
        prepareLayout(holder);
        String path = ((TIMImageElem) message.getElement(0)).getPath();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the size, so no pixels are loaded.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // Example: 1600 by 1200 gives 8, about 200 by 150; a picture smaller than 200 gives 0,
        // raised to 1. The decoder rounds other values down to a power of two, so a width of 1000
        // gives 5, decoded as 4.
        options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / THUMB_SIZE);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        ImageView view = new ImageView(context);
        // A file that can't be decoded leaves an empty ImageView in the bubble.
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
        }
        getMessageContainer(holder).addView(view);
        finishBind(holder);
    }

    @Override
    public void recycle() {
    }

    @Override
    public String getSummary() {
        return "[图片]";
    }
}
