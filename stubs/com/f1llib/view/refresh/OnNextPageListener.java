// Stands in for the f1llib library (com.f1llib), which can't be had: asked for the next page when
// a RefreshRecyclerView is scrolled to its end.
package com.f1llib.view.refresh;

public interface OnNextPageListener {

    void onNextPage();
}
