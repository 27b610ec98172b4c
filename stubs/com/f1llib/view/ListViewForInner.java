// Stands in for the f1llib library (com.f1llib), which can't be had: a ListView that shows all its
// rows at full height, for use inside a scrolling parent.
package com.f1llib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class ListViewForInner extends ListView {

    public ListViewForInner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
