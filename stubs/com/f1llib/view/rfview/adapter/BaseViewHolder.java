// Stands in for the f1llib library (com.f1llib), which can't be had: a RecyclerView row that finds
// its child views once and, set as a view's click listener, reports the click with the row's
// position.
package com.f1llib.view.rfview.adapter;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;

public class BaseViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final SparseArray<View> views = new SparseArray<View>();
    private OnItemClickListener itemClickListener;
    private OnItemChildClickListener itemChildClickListener;

    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    public View getView(int id) {
        View view = views.get(id);
        if (view == null) {
            view = itemView.findViewById(id);
            views.put(id, view);
        }
        return view;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setOnItemChildClickListener(OnItemChildClickListener listener) {
        this.itemChildClickListener = listener;
    }

    @Override
    public void onClick(View v) {
        if (itemClickListener != null) {
            itemClickListener.onItemClick(v, getAdapterPosition());
        }
        if (itemChildClickListener != null) {
            itemChildClickListener.onItemChildClick(v, getAdapterPosition());
        }
    }
}
