// Stand-in for Huawei HMS ML Kit's MLModelDownloadStrategy (not served by Maven Central).
package com.huawei.hms.mlsdk.model.download;

public class MLModelDownloadStrategy {
    private final boolean wifiNeeded;

    private MLModelDownloadStrategy(boolean wifiNeeded) { this.wifiNeeded = wifiNeeded; }

    public boolean isWifiNeeded() { return wifiNeeded; }

    public static class Factory {
        private boolean wifiNeeded;

        public Factory needWifi() { wifiNeeded = true; return this; }

        public MLModelDownloadStrategy create() { return new MLModelDownloadStrategy(wifiNeeded); }
    }
}
