/*
 * Runs a fixed sequence of bridge calls against the launcher and prints each call with the scripts
 * received after it: init with three ad unit ids, caching both full-screen ads, showing each, then
 * showing and hiding the banner. It asserts nothing. The order matters, because a show only
 * succeeds after the matching cache.
 */
package com.telsaro.yandexads;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The README's start command: launches the app and, as its page, calls each plugin method through
 * the bridge, printing what the page receives.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class StartApp {

    private final Page page = new Page();

    @Test
    public void run() {
        step("init", "{\"rewarded\":\"R-M-1-1\",\"interstitial\":\"R-M-1-2\",\"banner\":\"R-M-1-3\"}");
        step("cacheRewarded", null);
        step("cacheInterstitial", null);
        step("show", "{\"name\":\"rewarded\"}");
        step("show", "{\"name\":\"interstitial\"}");
        step("showBanner", null);
        step("hideBanner", null);
    }

    private void step(String method, String args) {
        System.out.println("page calls " + method + (args == null ? "" : " " + args));
        for (String script : page.ask(method, args)) {
            System.out.println("  page receives " + script);
        }
    }
}
