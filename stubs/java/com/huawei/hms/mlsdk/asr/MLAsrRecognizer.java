// Stand-in for HMS ML Kit's MLAsrRecognizer: the cloud service is not reachable here, so every session reports it unavailable.
package com.huawei.hms.mlsdk.asr;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class MLAsrRecognizer {

    public static final int ERR_SERVICE_UNAVAILABLE = 11203;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private MLAsrListener listener;
    private boolean destroyed;

    private MLAsrRecognizer() {
    }

    public static MLAsrRecognizer createAsrRecognizer(Context context) {
        return new MLAsrRecognizer();
    }

    public void setAsrListener(MLAsrListener listener) {
        this.listener = listener;
    }

    public void startRecognizing(Intent intent) {
        handler.post(() -> {
            if (destroyed || listener == null) {
                return;
            }
            listener.onStartListening();
            listener.onError(ERR_SERVICE_UNAVAILABLE, "ASR service unavailable");
        });
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }
}
