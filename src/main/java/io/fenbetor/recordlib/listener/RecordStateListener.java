package io.fenbetor.recordlib.listener;

/** 录音状态回调 */
public interface RecordStateListener {
    void onRecordStart();

    void onRecordStop(String filePath);

    void onRecordError(int errorCode, String errorMsg);
}
