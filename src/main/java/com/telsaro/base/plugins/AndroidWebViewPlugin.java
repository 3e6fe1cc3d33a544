/*
 * Lets the page drive a plugin through one bridge entry, call, which finds a public method by name
 * whose first parameter is JsCallContext and invokes it by reflection. When that method takes two
 * parameters it also gets the args parsed as a JSONObject. Methods answer later through
 * callJSCallback with the same context, or push events with onNativeEvent. Both build a script and
 * post it to the main looper, because bridge calls arrive on a background thread and the WebView
 * must be driven from the main one.
 */
package com.telsaro.base.plugins;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.telsaro.base.BaseAppActivity;

import org.json.JSONObject;

import java.lang.reflect.Method;

/**
 * A plugin the page calls through a JavaScript interface named after the plugin's class.
 */
public abstract class AndroidWebViewPlugin {

    private static final String TAG = "AndroidWebViewPlugin";

    protected final WebView webView;
    protected final BaseAppActivity activity;

    public AndroidWebViewPlugin(WebView webView, BaseAppActivity activity) {
        this.webView = webView;
        this.activity = activity;
        webView.addJavascriptInterface(this, getClass().getSimpleName());
    }

    /**
     * Calls the plugin's public method {@code method(JsCallContext[, JSONObject args])}.
     */
    @JavascriptInterface
    public void call(String method, String args, String callbackId) {
        try {
            for (Method candidate : getClass().getMethods()) {
                Class<?>[] types = candidate.getParameterTypes();
                // Methods are scanned in getMethods order, so among overloads the first match
                // wins. A matching method with more than two parameters makes invoke throw, and
                // that is only logged.
                if (candidate.getName().equals(method) && types.length > 0 && types[0] == JsCallContext.class) {
                    JsCallContext jsCall = new JsCallContext(callbackId);
                    candidate.invoke(this, types.length == 1 ? new Object[]{jsCall} : new Object[]{jsCall, new JSONObject(args)});
                    return;
                }
            }
            Log.e(TAG, "no method " + method);
        } catch (Exception e) {
            // This also catches exceptions thrown inside the invoked method and JSON that fails to
            // parse; the page then gets no callback.
            Log.e(TAG, method + " failed", e);
        }
    }

    protected void runOnMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    protected void callJSCallback(JsCallContext jsCall) {
        evaluate("onNativeCallback(" + JSONObject.quote(jsCall.callbackId) + ")");
    }

    protected void onNativeEvent(String event, JSONObject data) {
        // The event name is quoted as a string, while data goes in as raw JSON text, so it becomes
        // an object literal in the script.
        evaluate("onNativeEvent(" + JSONObject.quote(event) + ", " + data + ")");
    }

    private void evaluate(String script) {
        runOnMainThread(() -> webView.evaluateJavascript(script, null));
    }
}
