/*
 * Property names read from the SnappyContext configuration; prepare uses the "_OLD" URL keys only
 * below Honeycomb.
 */
package com.dalmevik.android.vampirediaries.app;

import com.talbetec.android.core.SnappyConfigKeys;

public interface TVDConfigKeys extends SnappyConfigKeys {

    String VIDEO_PREVIEW_URL = "video_preview_url";
    String VIDEO_PREVIEW_URL_OLD = "video_preview_url_old";
    String REHASH_URL = "rehash_url";
    String REHASH_URL_OLD = "rehash_url_old";
    String SOCIAL_FEED_URL = "social_feed_url";
}
