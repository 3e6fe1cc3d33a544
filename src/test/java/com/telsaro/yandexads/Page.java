/*
 * Plays the page against a Robolectric-built MainActivity. call invokes the plugin's bridge entry
 * with a fresh numbered callback id. receive idles the main looper, then returns only the scripts
 * the WebView got since the previous receive; ask does both. Scripts are read from PageShadow, so
 * tests using Page must run with that shadow configured.
 */
package com.telsaro.yandexads;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.telsaro.base.plugins.AndroidWebViewPlugin;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the page in the launcher's WebView: calls the plugin through its JavaScript interface
 * and reads the scripts the WebView was given.
 */
class Page {

    final ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class).setup();
    final ViewGroup content = launcher.get().findViewById(android.R.id.content);
    final WebView webView = (WebView) content.getChildAt(0);
    /**
     * Ids count from 1 for each Page, so a page's third call is answered with
     * onNativeCallback("3").
     */
    private int callbackId = 0;
    private int seen = 0;

    void call(String method, String args) {
        AndroidWebViewPlugin plugin = (AndroidWebViewPlugin) shadowOf(webView).getJavascriptInterface("YandexAdsPlugin");
        plugin.call(method, args, String.valueOf(++callbackId));
    }

    List<String> ask(String method, String args) {
        call(method, args);
        return receive();
    }

    /** Lets the main thread run, then returns what the page received since the last look. */
    List<String> receive() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> received = ((PageShadow) Shadow.extract(webView)).received;
        // The subList is copied, so scripts recorded later cannot change the returned list.
        List<String> fresh = new ArrayList<>(received.subList(seen, received.size()));
        seen = received.size();
        return fresh;
    }
}
