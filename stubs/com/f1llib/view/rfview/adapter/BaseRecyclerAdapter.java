// Stands in for the f1llib library (com.f1llib), which can't be had: a RecyclerView adapter over a
// list that is filled page by page.
package com.f1llib.view.rfview.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseRecyclerAdapter<T, VH extends BaseViewHolder> extends RecyclerView.Adapter<VH> {

    private final List<T> data;
    /** Pages of data held: the list given to the constructor is page 1, each addData one more. */
    private int currentPage;

    public BaseRecyclerAdapter(List<T> data) {
        this.data = data == null ? new ArrayList<T>() : data;
        this.currentPage = this.data.isEmpty() ? 0 : 1;
    }

    @Override
    public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

    @Override
    public abstract void onBindViewHolder(VH holder, int position);

    @Override
    public int getItemCount() {
        return data.size();
    }

    public T getItem(int position) {
        return data.get(position);
    }

    /** Appends a page and redraws the list. */
    public void addData(List<T> more) {
        if (more != null && !more.isEmpty()) {
            data.addAll(more);
            currentPage++;
        }
        notifyDataSetChanged();
    }

    /** Empties the list; the caller redraws it. */
    public void clear() {
        data.clear();
        currentPage = 0;
    }

    public int getCurrentPage() {
        return currentPage;
    }
}
