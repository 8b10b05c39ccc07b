package io.fenbetor.recordlib.listener;

import io.fenbetor.recordlib.asr.AsrResult;

/** ASR 识别回调 */
public interface AsrListener {
    void onAsrStateChange(int state);

    void onAsrPartialResult(String text);

    void onAsrFinalResult(AsrResult result);

    void onAsrError(int errorCode, String errorMsg);
}
