// Stand-in for the Yandex Mobile Ads SDK (see README.md).
package com.yandex.mobile.ads.common;

import org.json.JSONObject;

public class ImpressionData {

    private final String rawData;

    /** The raw data is JSON naming the ad unit shown. */
    public ImpressionData(String adUnitId) {
        rawData = "{\"adUnitId\":" + JSONObject.quote(adUnitId) + "}";
    }

    public String getRawData() {
        return rawData;
    }
}
