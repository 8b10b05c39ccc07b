// Stand-in for weex (WXBridgeManager), as DCloud's uni-app runtime ships it, written from the callers.
package com.taobao.weex.bridge;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class WXBridgeManager {
    private static final WXBridgeManager INSTANCE = new WXBridgeManager();

    public static WXBridgeManager getInstance() {
        return INSTANCE;
    }

    public void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public void setStyleHeight(String instanceId, String ref, int height) {
        Log.i("WXBridgeManager", "setStyleHeight instance=" + instanceId + " ref=" + ref + " height=" + height);
    }
}
