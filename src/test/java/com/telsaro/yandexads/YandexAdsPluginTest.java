/*
 * Checks each bridge call end to end. Every test builds a fresh launcher through Page, calls the
 * plugin as the page would, and compares the exact scripts received, in order. The main looper is
 * driven by hand, so whether an answer shows up depends on how many main-thread turns a test lets
 * run. The 440 dpi qualifier fixes the banner's pixel height that the layout checks expect.
 */
package com.telsaro.yandexads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.List;

/**
 * Each job through the launcher and the bridge, as the page calls them. At 440 dpi (density
 * 2.75) the stand-in's 50 dp sticky banner is 137 px high.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class, qualifiers = "440dpi")
public class YandexAdsPluginTest {

    private static final String IDS = "{\"rewarded\":\"R-M-1-1\",\"interstitial\":\"R-M-1-2\",\"banner\":\"R-M-1-3\"}";
    private static final String REWARDED = "{\"name\":\"rewarded\"}";
    private static final String INTERSTITIAL = "{\"name\":\"interstitial\"}";

    private final Page page = new Page();

    private static String event(String event, String name) {
        // For example, event("onAdLoaded", "rewarded") gives
        // onNativeEvent("YandexAppAds.onAdLoaded", {"name":"rewarded"}).
        return "onNativeEvent(\"YandexAppAds." + event + "\", {\"name\":\"" + name + "\"})";
    }

    private static String impression(String name, String adUnitId) {
        // The impression's raw data is a JSON string nested inside the event's JSON, so its quotes
        // are escaped once more. For R-M-1-1 the data field reads "{\"adUnitId\":\"R-M-1-1\"}".
        return "onNativeEvent(\"YandexAppAds.onAdImpression\", {\"name\":\"" + name
                + "\",\"data\":\"{\\\"adUnitId\\\":\\\"" + adUnitId + "\\\"}\"})";
    }

    private static void idleFor(long millis) {
        // Advances the looper's clock, running only the tasks that fall due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void startShowsAWebViewWithThePluginOnIt() {
        assertTrue(page.webView.getSettings().getJavaScriptEnabled());
        assertTrue(shadowOf(page.webView).getJavascriptInterface("YandexAdsPlugin") instanceof YandexAdsPlugin);
    }

    @Test
    public void initCallsThePageBack() {
        // init is the page's first call, so it is answered with callback 1 and nothing else.
        assertEquals(List.of("onNativeCallback(\"1\")"), page.ask("init", IDS));
    }

    @Test
    public void cacheLoadsEachAd() {
        page.ask("init", IDS);
        assertEquals(List.of(event("onAdLoaded", "rewarded")), page.ask("cacheRewarded", null));
        assertEquals(List.of(event("onAdLoaded", "interstitial")), page.ask("cacheInterstitial", null));
    }

    @Test
    public void cacheReportsASecondLoadAndAFailedOne() {
        page.ask("init", "{\"interstitial\":\"R-M-1-2\"}");
        // Both caches go out before the looper runs, so the second reports onAdAlreadyLoading
        // ahead of the first load's onAdLoaded. Rewarded got no id from init and fails to load.
        page.call("cacheInterstitial", null);
        page.call("cacheInterstitial", null);
        assertEquals(List.of(event("onAdAlreadyLoading", "interstitial"), event("onAdLoaded", "interstitial"),
                event("onAdFailedToLoad", "rewarded")), page.ask("cacheRewarded", null));
        // Once a load has finished, caching again loads anew instead of reporting a load in
        // progress.
        page.call("cacheInterstitial", null);
        assertEquals(List.of(event("onAdLoaded", "interstitial"), event("onAdFailedToLoad", "rewarded")),
                page.ask("cacheRewarded", null));
    }

    @Test
    public void showRunsEachLoadedAd() {
        page.ask("init", IDS);
        // Without idling here, the rewarded load's answer arrives among the next ask's scripts,
        // which go unchecked.
        page.call("cacheRewarded", null);
        page.ask("cacheInterstitial", null);
        // A rewarded show reports shown, impression and reward at once; dismissed follows once the
        // looper runs the closing turn.
        assertEquals(List.of(event("onAdShown", "rewarded"), impression("rewarded", "R-M-1-1"),
                event("onRewarded", "rewarded"), event("onAdDismissed", "rewarded")), page.ask("show", REWARDED));
        assertEquals(List.of(event("onAdShown", "interstitial"), impression("interstitial", "R-M-1-2"),
                event("onAdDismissed", "interstitial")), page.ask("show", INTERSTITIAL));
    }

    @Test
    public void showFailsWithoutALoadedAdOfThatNameOrTwiceAndReportsARunningOne() {
        page.ask("init", IDS);
        page.ask("cacheRewarded", null);
        // Only rewarded was cached, so interstitial fails to show, and an unknown name such as
        // video fails the same way.
        assertEquals(List.of(event("onAdFailedToShow", "interstitial")), page.ask("show", INTERSTITIAL));
        assertEquals(List.of(event("onAdFailedToShow", "video")), page.ask("show", "{\"name\":\"video\"}"));
        // The second show, made before the looper runs, reports onAdAlreadyRunning ahead of the
        // first show's onAdShown. subList drops the rest of the first show.
        page.call("show", REWARDED);
        assertEquals(List.of(event("onAdAlreadyRunning", "rewarded"), event("onAdShown", "rewarded")),
                page.ask("show", REWARDED).subList(0, 2));
        // After its dismissal the ad is spent, so each further show fails.
        assertEquals(List.of(event("onAdFailedToShow", "rewarded")), page.ask("show", REWARDED));
        assertEquals(List.of(event("onAdFailedToShow", "rewarded")), page.ask("show", REWARDED));
    }

    @Test
    public void showBannerPinsItBelowThePageAndHideBannerTakesItAway() {
        page.ask("init", IDS);
        assertEquals(List.of(event("onAdLoaded", "sticky"), impression("sticky", "R-M-1-3")), page.ask("showBanner", null));
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) page.content.getChildAt(1).getLayoutParams();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, params.width);
        // 50 dp at density 2.75 is 137.5 px, which comes out as 137. The WebView's bottom padding
        // matches, so the page ends above the banner.
        assertEquals(137, params.height);
        assertEquals(Gravity.BOTTOM, params.gravity);
        assertEquals(137, page.webView.getPaddingBottom());

        // This is the third call, hence callback 3; the banner view goes and the padding returns
        // to 0.
        assertEquals(List.of("onNativeCallback(\"3\")"), page.ask("hideBanner", null));
        assertEquals(1, page.content.getChildCount());
        assertEquals(0, page.webView.getPaddingBottom());
    }

    @Test
    public void showBannerFailsForASecondBannerOrAnEmptyId() {
        page.ask("init", IDS);
        page.call("showBanner", null);
        page.ask("showBanner", null);
        // Two showBanner calls before the looper runs still leave one banner beside the WebView,
        // and a third, while one shows, fails without adding a view.
        assertEquals(2, page.content.getChildCount());
        assertEquals(List.of(event("onAdFailedToLoad", "sticky")), page.ask("showBanner", null));
        assertEquals(2, page.content.getChildCount());

        // A separate Page gets its own launcher. With no banner id from init, showBanner fails and
        // adds no view.
        Page noBanner = new Page();
        noBanner.ask("init", "{}");
        assertEquals(List.of(event("onAdFailedToLoad", "sticky")), noBanner.ask("showBanner", null));
        assertEquals(1, noBanner.content.getChildCount());
    }

    @Test
    public void aBannerTheSdkFailsIsTakenAwayAfterFiveSecondsUnlessALoadSucceeds() {
        page.ask("init", IDS);
        BannerAdView banner = showFailingBanner();
        banner.setAdUnitId("R-M-1-3");
        banner.loadAd(new AdRequest.Builder().build());
        // The reload succeeds within five seconds, so running those five seconds removes nothing
        // and only the load and impression arrive.
        idleFor(5000);
        assertEquals(List.of(event("onAdLoaded", "sticky"), impression("sticky", "R-M-1-3")), page.receive());

        page.ask("hideBanner", null);
        showFailingBanner();
        // A failed banner stays exactly 5000 ms: nothing arrives at 4999, then onAdFailedToLoad at
        // 5000, with the view removed and the padding reset.
        idleFor(4999);
        assertEquals(List.of(), page.receive());
        idleFor(1);
        assertEquals(List.of(event("onAdFailedToLoad", "sticky")), page.receive());
        assertEquals(1, page.content.getChildCount());
        assertEquals(0, page.webView.getPaddingBottom());
    }

    /** Shows a banner whose load the SDK then fails. */
    private BannerAdView showFailingBanner() {
        page.call("showBanner", null);
        // One task is enough to add the banner and post its load, so the id can be emptied before
        // the load's own turn fails it.
        shadowOf(Looper.getMainLooper()).runOneTask();
        BannerAdView banner = (BannerAdView) page.content.getChildAt(1);
        banner.setAdUnitId("");
        // receive runs the failing load, but the failure is held back, so the page hears nothing
        // yet.
        assertEquals(List.of(), page.receive());
        return banner;
    }

    @Test
    public void aNewDisplayFrameRecomputesThePadding() {
        page.ask("init", IDS);
        page.ask("showBanner", null);
        page.webView.setPadding(0, 0, 0, 0);
        // A new screen height gives the window a different visible display frame on the next
        // layout pass, whose listener is expected to restore the 137 px padding.
        RuntimeEnvironment.setQualifiers("+h400dp");
        page.launcher.get().getWindow().getDecorView().requestLayout();
        page.receive();
        assertEquals(137, page.webView.getPaddingBottom());
    }

    @Test
    public void showDebugPanelShowsThePanel() {
        page.ask("showDebugPanel", null);
        // The dialog is posted to the main thread, which ask has idled.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void destroyingTheLauncherDestroysAndDropsTheBanner() {
        page.ask("init", IDS);
        page.ask("showBanner", null);
        BannerAdView banner = (BannerAdView) page.content.getChildAt(1);
        // After destruction the banner is dropped: hideBanner leaves its view in place, and the
        // destroyed banner ignores a new load.
        page.launcher.pause().stop().destroy();
        page.ask("hideBanner", null);
        assertEquals(2, page.content.getChildCount());
        banner.loadAd(new AdRequest.Builder().build());
        assertEquals(List.of(), page.receive());
    }

    @Test
    public void aCallThatFailsIsLoggedAndAnswersNothing() {
        page.call("noSuchMethod", null);
        assertEquals(List.of(), page.ask("show", "not json"));
        // The unknown method and the unparsable args each log one error under the plugin's tag and
        // send the page nothing.
        assertEquals(2, ShadowLog.getLogsForTag("AndroidWebViewPlugin").size());
    }
}
