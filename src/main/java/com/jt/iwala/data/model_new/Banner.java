/*
 * A plain holder for one banner. Being Serializable, it can be put into Intents or Bundles as it
 * is.
 */
package com.jt.iwala.data.model_new;

import java.io.Serializable;

/**
 * A list header banner: image URL, title, and what a tap opens by advType
 * (0 web page advInfo, 1 outside URL advInfo, 3 user page of uid advInfo, 4 advert page).
 */
public class Banner implements Serializable {
    public String image;
    public String title;
    public int advType;
    /**
     * Its meaning depends on advType: a URL for 0 and 1, a uid for 3. For 4,
     * IntentUtils.startAdvertPage opens ApiUrls.advertUrl and takes no advInfo.
     */
    public String advInfo;

    public String getImage() {
        return image;
    }

    public String getTitle() {
        return title;
    }

    public int getAdvType() {
        return advType;
    }

    public String getAdvInfo() {
        return advInfo;
    }
}
