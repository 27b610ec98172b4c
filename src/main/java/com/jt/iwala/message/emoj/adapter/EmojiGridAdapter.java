/*
 * Feeds one page of emoji cells to a grid: keys.size() emoji images followed by a delete cell,
 * each a square of cellSize pixels.
 */
package com.jt.iwala.message.emoj.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.jt.iwala.R;
import com.jt.iwala.message.emoj.utils.EmojiUtils;

import java.util.List;

/** The emoji of one page, then the delete key as the last cell. */
public class EmojiGridAdapter extends BaseAdapter {
    private final Context context;
    private final List<String> keys;
    private final int cellSize;

    public EmojiGridAdapter(Context context, List<String> keys, int cellSize, int type) {
        this.context = context;
        this.keys = keys;
        this.cellSize = cellSize;
    }

    @Override
    public int getCount() {
        // The extra cell is the delete key, e.g. 20 keys give 21 cells, with delete at position
        // 20.
        return keys.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        // Null marks the delete cell.
        return position < keys.size() ? keys.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Valid only below keys.size(); the delete position is past the end of the list.
     */
    public String getEmojiKey(int position) {
        return keys.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled view when it is an ImageView and resets everything on it.
        ImageView view = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
        view.setLayoutParams(new AbsListView.LayoutParams(cellSize, cellSize));
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Every key must be in EmojiUtils.emojiResources, since its resource id is unboxed here.
        view.setImageResource(position < keys.size() ? EmojiUtils.emojiResources.get(keys.get(position)) : R.drawable.emoji_delete);
        view.setContentDescription(position < keys.size() ? keys.get(position) : "删除");
        return view;
    }
}
