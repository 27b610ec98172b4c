// Stands in for the f1llib library (com.f1llib), which can't be had: a ListView adapter over a
// list, whose subclasses name the row layout and fill the row.
package com.f1llib.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseListAdapter<T> extends BaseAdapter {

    private final Context context;
    private final List<T> data;
    /** Pages of data held: the list given to the constructor is page 1, each addData one more. */
    private int currentPage;

    public BaseListAdapter(Context context, List<T> data) {
        this.context = context;
        this.data = data == null ? new ArrayList<T>() : data;
        this.currentPage = this.data.isEmpty() ? 0 : 1;
    }

    protected abstract int getItemLayoutId(int position);

    protected abstract void bindView(View view, int position);

    public Context getContext() {
        return context;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public T getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(getItemLayoutId(position), parent, false);
        }
        bindView(convertView, position);
        return convertView;
    }

    public void addData(List<T> more) {
        if (more != null && !more.isEmpty()) {
            data.addAll(more);
            currentPage++;
        }
        notifyDataSetChanged();
    }

    public int getCurrentPage() {
        return currentPage;
    }
}
