package io.fenbetor.recordlib.listener;

/** 音频处理（合并、裁剪、转换）回调 */
public interface AudioProcessListener {
    void onProcessSuccess(String outputPath, String duration);

    void onProcessError(int errorCode, String errorMsg);
}
