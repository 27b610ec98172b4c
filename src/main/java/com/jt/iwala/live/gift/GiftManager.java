/*
 * Keeps one shared copy of the gift catalogue. loadGifts empties the three lists, sends a signed
 * GET for the gift list, and on success parses the reply into allGifts and sorts each gift into
 * flowerGifts or otherGifts by is_flower. The lists stay empty until that reply arrives, and stay
 * empty if it fails. The getters hand out the live lists rather than copies.
 */
package com.jt.iwala.live.gift;

import android.content.Context;

import com.f1llib.callback.RequestCallback;
import com.f1llib.utils.Logger;
import com.f1llib.requestdata.FProtocol;
import com.f1llib.requestdata.HttpRequestBuilder;
import com.jt.iwala.HeydoApplication;
import com.jt.iwala.core.api.Constants;
import com.jt.iwala.core.utils.DeviceUtils;
import com.jt.iwala.data.parser.ResponseParser;
import com.jt.iwala.live.gift.enity.GiftEntity;
import com.jt.iwala.util.SignUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 礼物管理类， 存放礼物数据
 */
public class GiftManager {

    private static GiftManager instance;

    /**
     * Public and also returned by the getters, so callers share these exact list objects with
     * loadGifts.
     */
    public List<GiftEntity> allGifts = new ArrayList<>();
    public List<GiftEntity> flowerGifts = new ArrayList<>();
    public List<GiftEntity> otherGifts = new ArrayList<>();

    private GiftManager() {
    }

    public static GiftManager getInstance() {
        if (instance == null) {
            instance = new GiftManager();
        }
        return instance;
    }

    public void loadGifts(Context context) {
        // Clearing first means a reload never appends to an earlier result, and readers see empty
        // lists while the request is in flight.
        allGifts.clear();
        flowerGifts.clear();
        otherGifts.clear();
        // Estimates the server's current time as the stored server timestamp plus the local
        // wall-clock seconds since getLastLaunchTime; e.g. server 1000, launch 500 and now 530
        // give "1030".
        String timestamp = String.valueOf(HeydoApplication.instance
                .getServerTimestamp()
                + (System.currentTimeMillis() / 1000 - HeydoApplication.instance
                .getLastLaunchTime()));
        HashMap<String, String> _param = new HashMap<>();
        _param.put(Constants.ParamKeys.GUID, DeviceUtils.getGuid());
        // The signature covers the method, the unformatted GIFT_LIST template, the GUID parameter
        // and the timestamp, and is then written into the URL as the third format argument.
        final String sign = SignUtils.sign("GET",
                Constants.ApiUrls.GIFT_LIST, _param,
                timestamp);
        new HttpRequestBuilder(context, new RequestCallback() {

            @Override
            public void onRequestSuccess(int requestCode, String response) {
                // allGifts is replaced by the parsed list, while flowerGifts and otherGifts are
                // refilled in place; a caller still holding the old allGifts list keeps the
                // emptied one.
                allGifts = ResponseParser.parseGifts(response);
                for (int i = 0; i < allGifts.size(); i++) {
                    // Each gift goes into exactly one of the two sub-lists, so their sizes add up
                    // to allGifts.size().
                    if (allGifts.get(i).is_flower()) {
                        flowerGifts.add(allGifts.get(i));
                    } else {
                        otherGifts.add(allGifts.get(i));
                    }
                }
            }

            @Override
            public void onRequestFailed(int requestCode,
                          FProtocol.NetDataProtocol.ResponseStatus statusCode,
                          String response) {
                // On failure the request is only logged, and all three lists remain empty from the
                // clearing above.
                Logger.e("biwei", "gift fail");
            }
        })

                .url(String.format(
                        Constants.ApiUrls.GIFT_LIST,
                        DeviceUtils.getGuid(), timestamp, sign))
                .method(FProtocol.HttpMethod.GET).build().execute();
    }


    public List<GiftEntity> getAllGifts() {
        return allGifts;
    }

    public List<GiftEntity> getFlowerGifts() {
        return flowerGifts;
    }

    public List<GiftEntity> getOtherGifts() {
        return otherGifts;
    }
}
