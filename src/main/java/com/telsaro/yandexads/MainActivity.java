/*
 * Creates a JavaScript-enabled WebView as the whole content view and then the ads plugin, which
 * registers itself on that WebView. On destroy the plugin's onDestroy runs before the activity's
 * own teardown.
 */
package com.telsaro.yandexads;

import android.os.Bundle;
import android.webkit.WebView;

import com.telsaro.base.BaseAppActivity;

/**
 * The launcher: hosts the page's WebView and the ads plugin.
 */
public class MainActivity extends BaseAppActivity {

    private YandexAdsPlugin yandexAdsPlugin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        yandexAdsPlugin = new YandexAdsPlugin(webView, this);
    }

    @Override
    protected void onDestroy() {
        yandexAdsPlugin.onDestroy();
        super.onDestroy();
    }
}
