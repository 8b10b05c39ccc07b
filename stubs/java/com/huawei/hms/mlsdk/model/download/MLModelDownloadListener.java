// Stand-in for Huawei HMS ML Kit's MLModelDownloadListener (not served by Maven Central).
package com.huawei.hms.mlsdk.model.download;

public interface MLModelDownloadListener {
    void onProcess(long alreadyDownLength, long totalLength);
}
