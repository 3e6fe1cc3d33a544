/*
 * Carries the page's callback id from call to callJSCallback for one bridge call.
 */
package com.telsaro.base.plugins;

/**
 * One call from the page: the id of the page's callback for it.
 */
public class JsCallContext {

    public final String callbackId;

    public JsCallContext(String callbackId) {
        this.callbackId = callbackId;
    }
}
