/*
 * Connects a WebView's JavaScript side to the Yandex Mobile Ads SDK for rewarded, interstitial and
 * bottom-anchored banner ads. init must run before the cache methods, because it creates the
 * loaders they use and it also computes the banner height. cacheRewarded and cacheInterstitial
 * request ads, show displays a cached one, and showBanner/hideBanner add and remove a banner view
 * over the page. SDK listener callbacks update the shared loading, running and banner-loaded flags
 * and forward most outcomes to JS as YandexAppAds.* events carrying the ad name. Banner placement
 * is kept in step with the layout by padding the page content by however much the banner overlaps
 * it.
 */
package com.telsaro.yandexads;

import android.graphics.Color;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.telsaro.base.BaseAppActivity;
import com.telsaro.base.Utils;
import com.telsaro.base.plugins.AndroidWebViewPlugin;
import com.telsaro.base.plugins.JsCallContext;
import com.yandex.mobile.ads.banner.BannerAdEventListener;
import com.yandex.mobile.ads.banner.BannerAdSize;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestConfiguration;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.common.MobileAds;
import com.yandex.mobile.ads.interstitial.InterstitialAd;
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener;
import com.yandex.mobile.ads.interstitial.InterstitialAdLoadListener;
import com.yandex.mobile.ads.interstitial.InterstitialAdLoader;
import com.yandex.mobile.ads.rewarded.Reward;
import com.yandex.mobile.ads.rewarded.RewardedAd;
import com.yandex.mobile.ads.rewarded.RewardedAdEventListener;
import com.yandex.mobile.ads.rewarded.RewardedAdLoadListener;
import com.yandex.mobile.ads.rewarded.RewardedAdLoader;

import org.json.JSONException;
import org.json.JSONObject;

public class YandexAdsPlugin extends AndroidWebViewPlugin {

    private static final String TAG = "YandexAdsPlugin";

    /**
     * These strings are the keys read from the init data and the name sent in events to JS, and
     * show matches its name parameter against them.
     */
    private static final String REWARDED = "rewarded";
    private static final String INTERSTITIAL = "interstitial";
    /**
     * Banner events report "sticky", but init reads the banner id from the key "banner", not from
     * this constant.
     */
    private static final String BANNER = "sticky";

    /**
     * A cache call made while its flag is set emits onAdAlreadyLoading instead of a new request.
     * The SDK load callbacks clear these flags.
     */
    private Boolean isRewardedAdLoading = false;
    private Boolean isInterstitialAdLoading = false;
    /**
     * One flag covers both full-screen formats, so a rewarded ad and an interstitial can never be
     * shown at the same time. It is cleared only on failure to show or on dismissal.
     */
    private Boolean isAdRunning = false;
    /**
     * Set false before each banner request and true on load; the delayed failure check reads it.
     */
    private Boolean isBannerLoaded = false;
    /**
     * optString yields an empty string for missing keys, so an absent id is sent as an empty ad
     * unit id.
     */
    private String rewardedId = "", interstitialId = "", bannerId = "";
    /**
     * Pixel height, computed once in init; it stays 0 if a banner is shown before init.
     */
    private int bannerHeight = 0;

    private BannerAdView bannerAd = null;
    private RewardedAdLoader rewardedAdLoader;
    private RewardedAd rewardedAd = null;
    private InterstitialAdLoader interstitialAdLoader;
    private InterstitialAd interstitialAd;

    public YandexAdsPlugin(WebView webView, BaseAppActivity baseAppActivity) {
        super(webView, baseAppActivity);
    }

    /**
     * The display-frame listener is added on every init call, so repeated inits stack listeners.
     * The JS callback is sent only after the loaders exist.
     */
    public void init(JsCallContext jsCall, JSONObject data) throws JSONException {
        Log.d(TAG, "init " + data);
        rewardedId = data.optString(REWARDED);
        interstitialId = data.optString(INTERSTITIAL);
        bannerId = data.optString("banner");

        activity.addDisplayFrameListener(rect -> {
            Log.d(TAG, "onDisplayFrameUpdate - " + rect);
            updateBannerPadding();
        });

        runOnMainThread(() -> {
            rewardedAdLoader = new RewardedAdLoader(activity);
            rewardedAdLoader.setAdLoadListener(rewardedAdLoadListener);
            interstitialAdLoader = new InterstitialAdLoader(activity);
            interstitialAdLoader.setAdLoadListener(interstitialAdLoadListener);
            bannerHeight = getBannerAdHeightPx();
            Log.d(TAG, "SDK initialized");
            callJSCallback(jsCall);
        });
    }

    /**
     * The flag is set on the calling thread before the load is posted, so a second call that
     * arrives before the post runs already sees it. The jsCall is never answered; the result
     * arrives as an onAdLoaded or onAdFailedToLoad event.
     */
    public void cacheRewarded(JsCallContext jsCall) throws JSONException {
        Log.d(TAG, "cacheRewarded");
        if (isRewardedAdLoading) {
            onAdAlreadyLoading(REWARDED);
        } else {
            isRewardedAdLoading = true;
            runOnMainThread(() -> {
                AdRequestConfiguration adRequestConfiguration =
                        new AdRequestConfiguration.Builder(rewardedId).build();
                rewardedAdLoader.loadAd(adRequestConfiguration);
            });
        }
    }

    private final RewardedAdLoadListener rewardedAdLoadListener = new RewardedAdLoadListener() {
        @Override
        public void onAdLoaded(RewardedAd rewardedAd) {
            // Detaching the previous ad's listener keeps its late callbacks from clearing
            // isAdRunning or sending events for an ad that has been replaced.
            if (YandexAdsPlugin.this.rewardedAd != null) {
                YandexAdsPlugin.this.rewardedAd.setAdEventListener(null);
            }
            YandexAdsPlugin.this.rewardedAd = rewardedAd;
            YandexAdsPlugin.this.rewardedAd.setAdEventListener(rewardedAdEventListener);
            isRewardedAdLoading = false;
            YandexAdsPlugin.this.onAdLoaded(REWARDED);
        }

        @Override
        public void onAdFailedToLoad(AdRequestError adRequestError) {
            isRewardedAdLoading = false;
            Log.d(TAG, "onAdFailedToLoad - " + adRequestError.getCode() + " - " + adRequestError.getDescription());
            YandexAdsPlugin.this.onAdFailedToLoad(REWARDED);
        }
    };

    /**
     * Follows the same guarded-load pattern as cacheRewarded, using the interstitial flag and
     * loader.
     */
    public void cacheInterstitial(JsCallContext jsCall) throws JSONException {
        Log.d(TAG, "cacheInterstitial");
        if (isInterstitialAdLoading) {
            onAdAlreadyLoading(INTERSTITIAL);
        } else {
            isInterstitialAdLoading = true;
            runOnMainThread(() -> {
                AdRequestConfiguration adRequestConfiguration = new AdRequestConfiguration.Builder(interstitialId).build();
                interstitialAdLoader.loadAd(adRequestConfiguration);
            });
        }
    }

    private final InterstitialAdLoadListener interstitialAdLoadListener = new InterstitialAdLoadListener() {
        @Override
        public void onAdLoaded(InterstitialAd interstitialAd) {
            if (YandexAdsPlugin.this.interstitialAd != null) {
                YandexAdsPlugin.this.interstitialAd.setAdEventListener(null);
            }
            YandexAdsPlugin.this.interstitialAd = interstitialAd;
            YandexAdsPlugin.this.interstitialAd.setAdEventListener(interstitialAdEventListener);
            isInterstitialAdLoading = false;
            YandexAdsPlugin.this.onAdLoaded(INTERSTITIAL);
        }

        @Override
        public void onAdFailedToLoad(AdRequestError adRequestError) {
            isInterstitialAdLoading = false;
            Log.d(TAG, "onAdFailedToLoad - " + adRequestError.getCode() + " - " + adRequestError.getDescription());
            YandexAdsPlugin.this.onAdFailedToLoad(INTERSTITIAL);
        }
    };

    /**
     * getString throws JSONException when "name" is missing. For example, name "sticky" or an
     * uncached ad falls to the last branch, which resets the flag and reports onAdFailedToShow.
     */
    public void show(JsCallContext jsCall, JSONObject params) throws JSONException {
        String name = params.getString("name");
        Log.d(TAG, "show " + name);
        if (isAdRunning) {
            onAdAlreadyRunning(name);
        } else {
            isAdRunning = true;
            runOnMainThread(() -> {
                if (rewardedAd != null && REWARDED.equals(name)) {
                    rewardedAd.show(activity);
                } else if (interstitialAd != null && INTERSTITIAL.equals(name)) {
                    interstitialAd.show(activity);
                } else {
                    isAdRunning = false;
                    Log.d(TAG, "failed to show " + name);
                    onAdFailedToShow(name);
                }
            });
        }
    }

    /**
     * onAdShown leaves isAdRunning set until dismissal. onRewarded drops the Reward details and
     * reports only the name.
     */
    private final RewardedAdEventListener rewardedAdEventListener = new RewardedAdEventListener() {
        @Override
        public void onAdShown() {
            YandexAdsPlugin.this.onAdShown(REWARDED);
        }

        @Override
        public void onAdFailedToShow(AdError adError) {
            isAdRunning = false;
            Log.d(TAG, "onAdFailedToShow - " + adError.getDescription());
            YandexAdsPlugin.this.onAdFailedToShow(REWARDED);
        }

        @Override
        public void onAdDismissed() {
            isAdRunning = false;
            YandexAdsPlugin.this.onAdDismissed(REWARDED);
        }

        @Override
        public void onAdImpression(ImpressionData impressionData) {
            YandexAdsPlugin.this.onAdImpression(REWARDED, impressionData);
        }

        @Override
        public void onAdClicked() {
            Log.d(TAG, "The ad was clicked.");
        }

        @Override
        public void onRewarded(Reward reward) {
            YandexAdsPlugin.this.onRewarded();
        }
    };

    private InterstitialAdEventListener interstitialAdEventListener = new InterstitialAdEventListener() {
        @Override
        public void onAdShown() {
            YandexAdsPlugin.this.onAdShown(INTERSTITIAL);
        }

        @Override
        public void onAdFailedToShow(AdError adError) {
            isAdRunning = false;
            Log.d(TAG, "onAdFailedToShow - " + adError.getDescription());
            YandexAdsPlugin.this.onAdFailedToShow(INTERSTITIAL);
        }

        @Override
        public void onAdDismissed() {
            isAdRunning = false;
            YandexAdsPlugin.this.onAdDismissed(INTERSTITIAL);
        }

        @Override
        public void onAdClicked() {
            Log.d(TAG, "The ad was clicked.");
        }

        @Override
        public void onAdImpression(ImpressionData impressionData) {
            YandexAdsPlugin.this.onAdImpression(INTERSTITIAL, impressionData);
        }
    };

    /**
     * A banner that already exists is reported as a load failure instead of adding a second
     * banner.
     */
    public void showBanner(JsCallContext jsCall) {
        if (bannerAd != null) {
            onAdFailedToLoad(BANNER);
        } else if (TextUtils.isEmpty(bannerId)) {
            Log.d(TAG, "empty banner id");
            onAdFailedToLoad(BANNER);
        } else {
            runOnMainThread(() -> {
                // Rechecked here because two calls can both pass the outer check before either
                // posted task runs.
                if (bannerAd != null) { onAdFailedToLoad(BANNER); return; }
                ViewGroup view = activity.findViewById(android.R.id.content);
                bannerAd = new BannerAdView(activity);
                bannerAd.setAdSize(getBannerAdSize());
                bannerAd.setAdUnitId(bannerId);
                bannerAd.setBannerAdEventListener(bannerAdEventListener);
                // The banner spans the full width and is pinned to the bottom at the precomputed
                // pixel height.
                bannerAd.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, bannerHeight, Gravity.BOTTOM));
                bannerAd.setBackgroundColor(Color.WHITE);
                view.addView(bannerAd);
                isBannerLoaded = false;
                AdRequest adRequest = new AdRequest.Builder().build();
                bannerAd.loadAd(adRequest);
                // Uses the current view heights right away; the display-frame listener recomputes
                // the padding when the frame changes.
                updateBannerPadding();
            });
        }
    }

    /**
     * JS is answered at once, while the removal is only posted, so the callback can arrive before
     * the view is gone.
     */
    public void hideBanner(JsCallContext jsCall) {
        hideBanner();
        callJSCallback(jsCall);
    }

    private void hideBanner() {
        runOnMainThread(() -> {
            if (bannerAd != null) {
                ViewGroup view = activity.findViewById(android.R.id.content);
                view.removeView(bannerAd);
                bannerAd.destroy();
                bannerAd = null;
                updateBannerPadding();
            }
        });
    }

    /**
     * The padding equals the banner's overlap with the first content child. For example, with a
     * 2000 px content area and a 150 px banner, bannerTop is 1850; a 2000 px layout gets 150 px of
     * padding, and an 1800 px layout gets 0. With no banner, the padding resets to 0.
     */
    private void updateBannerPadding() {
        ViewGroup contentView = activity.findViewById(android.R.id.content);
        // Requires the content view's first child to be a ViewGroup.
        ViewGroup layoutView = (ViewGroup) contentView.getChildAt(0);
        int bottomPadding = 0;
        if (bannerAd != null) {
            int bannerTop = contentView.getHeight() - bannerHeight;
            int layoutBottom = layoutView.getHeight();
            bottomPadding = Math.max(layoutBottom - bannerTop, 0);
            Log.d(TAG, "updateBannerPadding bannerTop - " + bannerTop + ", layoutBottom - " + layoutBottom + ", bannerHeight - " + bannerHeight);
        }
        layoutView.setPadding(0, 0, 0, bottomPadding);
        Log.d(TAG, "updateBannerPadding setPadding bottom - " + bottomPadding);
    }

    private BannerAdEventListener bannerAdEventListener = new BannerAdEventListener() {
        @Override
        public void onAdLoaded() {
            // If the activity was destroyed before the load finished, the banner is destroyed and
            // no event is sent.
            if (activity.isDestroyed() && bannerAd != null) {
                bannerAd.destroy();
                bannerAd = null;
            } else {
                isBannerLoaded = true;
                YandexAdsPlugin.this.onAdLoaded(BANNER);
            }
        }

        @Override
        public void onAdFailedToLoad(final AdRequestError adRequestError) {
            Log.d(TAG, "onAdFailedToLoad banner - " + adRequestError.getCode() + " - " + adRequestError.getDescription());
            // The failure is held back 5000 ms. If a load succeeds in that window, or a newer
            // banner is shown, nothing is reported. Otherwise JS is told and the banner is removed.
            BannerAdView failedBanner = bannerAd;
            webView.postDelayed(() -> {
                // && binds tighter than ||, so this returns when the banner loaded, or when a
                // different non-null banner has replaced it. A banner hidden during the window
                // leaves bannerAd null, so the failure is still reported and hideBanner then does
                // nothing.
                if (isBannerLoaded || bannerAd != failedBanner && bannerAd != null) return;
                YandexAdsPlugin.this.onAdFailedToLoad(BANNER);
                hideBanner();
            }, 5000);
        }

        @Override
        public void onAdClicked() {
            Log.d(TAG, "onAdClicked - " + BANNER);
        }

        @Override
        public void onLeftApplication() {
            Log.d(TAG, "onLeftApplication - " + BANNER);
        }

        @Override
        public void onReturnedToApplication() {
            Log.d(TAG, "onReturnedToApplication - " + BANNER);
        }

        @Override
        public void onImpression(ImpressionData impressionData) {
            onAdImpression(BANNER, impressionData);
        }
    };

    /**
     * Destroys the banner without removing it from the layout or resetting the padding.
     */
    public void onDestroy() {
        if (bannerAd != null) {
            bannerAd.destroy();
            bannerAd = null;
        }
    }

    /**
     * The width is converted to dp and rounded. For example, 1080 px at density 2.75 gives 392.7,
     * so sticky size 393 is requested.
     */
    private BannerAdSize getBannerAdSize() {
        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        float currentDensity = displayMetrics.density;
        int widthInPixels = displayMetrics.widthPixels;
        float widthInDp = widthInPixels / currentDensity;
        return BannerAdSize.stickySize(activity, Math.round(widthInDp));
    }

    private int getBannerAdHeightPx() {
        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        // The height in dp is scaled by density and floored. For example, 50 dp at density 2.75
        // gives 137.5, which becomes 137 px.
        return (int) Math.floor(getBannerAdSize().getHeight() * displayMetrics.density);
    }

    /**
     * Opens the SDK debug panel and sends no callback to JS.
     */
    public void showDebugPanel(JsCallContext jsCall) {
        MobileAds.showDebugPanel(activity);
    }

    /**
     * These helpers send a YandexAppAds.<event> native event whose JSON payload holds the ad name.
     */
    private void onAdAlreadyLoading(String name) {
        onNativeEvent("YandexAppAds.onAdAlreadyLoading", Utils.jsonOf("name", name));
    }

    private void onAdAlreadyRunning(String name) {
        onNativeEvent("YandexAppAds.onAdAlreadyRunning", Utils.jsonOf("name", name));
    }

    private void onAdLoaded(String name) {
        onNativeEvent("YandexAppAds.onAdLoaded", Utils.jsonOf("name", name));
    }

    private void onAdFailedToLoad(String name) {
        onNativeEvent("YandexAppAds.onAdFailedToLoad", Utils.jsonOf("name", name));
    }

    private void onAdFailedToShow(String name) {
        onNativeEvent("YandexAppAds.onAdFailedToShow", Utils.jsonOf("name", name));
    }

    private void onRewarded() {
        onNativeEvent("YandexAppAds.onRewarded", Utils.jsonOf("name", REWARDED));
    }

    private void onAdDismissed(String name) {
        onNativeEvent("YandexAppAds.onAdDismissed", Utils.jsonOf("name", name));
    }

    private void onAdShown(String name) {
        onNativeEvent("YandexAppAds.onAdShown", Utils.jsonOf("name", name));
    }

    /**
     * When no data is present, both the log and the payload carry the string "null", not a JSON
     * null.
     */
    private void onAdImpression(String name, ImpressionData impressionData) {
        Log.d(TAG, "The ad impression was tracked. " + name + " - impressionData - " +
            (impressionData != null ? impressionData.getRawData() : "null"));
        onNativeEvent("YandexAppAds.onAdImpression", Utils.jsonOf(
            "name", name,
            "data", (impressionData != null ? impressionData.getRawData() : "null")));
    }
}
