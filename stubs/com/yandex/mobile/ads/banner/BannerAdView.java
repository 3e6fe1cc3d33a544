// Stand-in for the Yandex Mobile Ads SDK (see README.md).
package com.yandex.mobile.ads.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;

public class BannerAdView extends View {

    private String adUnitId;
    private BannerAdEventListener listener;
    private boolean destroyed;

    public BannerAdView(Context context) {
        super(context);
    }

    /** The view takes the size of its layout params. */
    public void setAdSize(BannerAdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setBannerAdEventListener(BannerAdEventListener listener) {
        this.listener = listener;
    }

    /** Answers from a later main-thread turn, for the ad unit id set then. */
    public void loadAd(AdRequest adRequest) {
        // Any non-empty id loads here, with no network request.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (destroyed) {
                return;
            }
            if (TextUtils.isEmpty(adUnitId)) {
                listener.onAdFailedToLoad(new AdRequestError(AdRequestError.INVALID_REQUEST, "empty ad unit id"));
                return;
            }
            listener.onAdLoaded();
            if (!destroyed) {
                listener.onImpression(new ImpressionData(adUnitId));
            }
        });
    }

    public void destroy() {
        destroyed = true;
    }
}
