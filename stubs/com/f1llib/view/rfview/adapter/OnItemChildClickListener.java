// Stands in for the f1llib library (com.f1llib), which can't be had: a click on a view inside a
// row of a BaseRecyclerAdapter, with the row's adapter position.
package com.f1llib.view.rfview.adapter;

import android.view.View;

public interface OnItemChildClickListener {

    void onItemChildClick(View view, int position);
}
