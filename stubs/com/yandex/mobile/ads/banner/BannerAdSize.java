// Stand-in for the Yandex Mobile Ads SDK (see README.md).
// A sticky banner keeps the requested width and is STICKY_HEIGHT_DP (50 dp) high.
package com.yandex.mobile.ads.banner;

import android.content.Context;

public class BannerAdSize {

    private static final int STICKY_HEIGHT_DP = 50;

    private final int width;
    private final int height;

    private BannerAdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static BannerAdSize stickySize(Context context, int widthDp) {
        // Always 50 dp high here; the SDK adapts the height to the width.
        return new BannerAdSize(widthDp, STICKY_HEIGHT_DP);
    }

    /** In dp. */
    public int getHeight() {
        return height;
    }
}
