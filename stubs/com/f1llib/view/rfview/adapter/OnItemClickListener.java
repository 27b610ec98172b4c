// Stands in for the f1llib library (com.f1llib), which can't be had: a click on a row of a
// BaseRecyclerAdapter, with the row's adapter position.
package com.f1llib.view.rfview.adapter;

import android.view.View;

public interface OnItemClickListener {

    void onItemClick(View view, int position);
}
