/*
 * Reports changes to the window's visible display frame. onCreate hooks a global layout listener
 * on the decor view; on every layout pass it measures the frame and compares it with the one kept
 * in displayFrame. Only when the frame differs does it pass the frame to each listener, so
 * subclasses must call super.onCreate for any listener to hear anything.
 */
package com.telsaro.base;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's base activity. It tells its display-frame listeners whenever the window's visible
 * display frame changes.
 */
public class BaseAppActivity extends Activity {

    public interface DisplayFrameListener {
        void onDisplayFrameUpdate(Rect displayFrame);
    }

    // Plugins add listeners from the JavaScript bridge's thread.
    private final List<DisplayFrameListener> displayFrameListeners = new CopyOnWriteArrayList<>();
    private final Rect displayFrame = new Rect();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View decorView = getWindow().getDecorView();
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            Rect frame = new Rect();
            decorView.getWindowVisibleDisplayFrame(frame);
            // Layout passes repeat often, and this check drops those that leave the frame
            // unchanged. A non-empty first frame always differs from the initial empty Rect, so it
            // is always reported.
            if (!frame.equals(displayFrame)) {
                displayFrame.set(frame);
                for (DisplayFrameListener listener : displayFrameListeners) {
                    listener.onDisplayFrameUpdate(frame);
                }
            }
        });
    }

    public void addDisplayFrameListener(DisplayFrameListener listener) {
        displayFrameListeners.add(listener);
    }
}
