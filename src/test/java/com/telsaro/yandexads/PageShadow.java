/*
 * Robolectric shadow for WebView. It records every script passed to evaluateJavascript, in order,
 * before handing it on, and lets setFrame run View's own code so the WebView gets a real laid-out
 * size. Page reads the recorded list.
 */
package com.telsaro.yandexads;

import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps every script the WebView is given, in order: what the page receives. Takes its laid-out
 * size, as a real WebView does (Robolectric's stays 0 x 0).
 */
@Implements(WebView.class)
public class PageShadow extends ShadowWebView {

    final List<String> received = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        received.add(script);
        super.evaluateJavascript(script, callback);
    }

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        // This calls View.setFrame directly, skipping ShadowWebView, so the bounds are actually
        // stored and padding and size checks see real numbers.
        return Shadow.directlyOn(realView, View.class, "setFrame", ClassParameter.from(int.class, left),
                ClassParameter.from(int.class, top), ClassParameter.from(int.class, right), ClassParameter.from(int.class, bottom));
    }
}
