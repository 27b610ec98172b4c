/*
 * Shows one flower gift from three intent string extras: a logo URI, a name, and a count displayed
 * after an "x". The logo is loaded only when its extra is present. Closing is handled by
 * FlowerCloseClickListener, which is given this activity.
 */
package com.jt.iwala.im.ui;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.jt.iwala.R;

public class OpenFlowerActitivy extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_flower);

        SimpleDraweeView flowerLogo = (SimpleDraweeView) findViewById(R.id.img_flower_logo);
        TextView flowerName = (TextView) findViewById(R.id.tv_flower_name);
        TextView flowerPrice = (TextView) findViewById(R.id.tv_flower_price);

        // Uri.parse throws on null, so the image is set only when the extra exists.
        if (getIntent().getStringExtra("flowerlog") != null) {
            flowerLogo.setImageURI(Uri
                    .parse(getIntent().getStringExtra("flowerlog")));
        }
        flowerName.setText(getIntent().getStringExtra("flowername"));
        flowerPrice.setText("x" + getIntent().getStringExtra("flowerticket"));

        ImageView closeBtn = (ImageView) findViewById(R.id.img_close_btn);
        closeBtn.setOnClickListener(new FlowerCloseClickListener(this));
    }
}
