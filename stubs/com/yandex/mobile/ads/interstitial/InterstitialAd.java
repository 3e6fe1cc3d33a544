// Stand-in for the Yandex Mobile Ads SDK (see README.md).
package com.yandex.mobile.ads.interstitial;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.common.ImpressionData;

public class InterstitialAd {

    private final String adUnitId;
    private InterstitialAdEventListener listener;
    private boolean shown;

    InterstitialAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** May be null: the ad then reports nothing. */
    public void setAdEventListener(InterstitialAdEventListener listener) {
        this.listener = listener;
    }

    /** Shows once; the person closes it on a later main-thread turn. */
    public void show(Activity activity) {
        if (listener == null) {
            return;
        }
        if (shown) {
            listener.onAdFailedToShow(new AdError("the ad was already shown"));
            return;
        }
        shown = true;
        listener.onAdShown();
        listener.onAdImpression(new ImpressionData(adUnitId));
        // Closes itself on the next turn here; in the SDK it closes only when the user dismisses
        // it.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onAdDismissed();
            }
        });
    }
}
