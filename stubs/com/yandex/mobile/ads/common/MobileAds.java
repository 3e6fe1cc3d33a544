// Stand-in for the Yandex Mobile Ads SDK (see README.md).
package com.yandex.mobile.ads.common;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class MobileAds {

    /** Shows a plain panel on the main thread. */
    public static void showDebugPanel(Context context) {
        // Shows a titled dialog, not the SDK's panel.
        new Handler(Looper.getMainLooper()).post(() -> new AlertDialog.Builder(context)
                .setTitle("Mobile Ads debug panel (stand-in)")
                .show());
    }
}
