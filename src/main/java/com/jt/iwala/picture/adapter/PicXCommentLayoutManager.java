package com.jt.iwala.picture.adapter;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * A plain vertical LinearLayoutManager with no extra settings.
 */
public class PicXCommentLayoutManager extends LinearLayoutManager{

    public PicXCommentLayoutManager(Context context){
        super(context);
    }
}
