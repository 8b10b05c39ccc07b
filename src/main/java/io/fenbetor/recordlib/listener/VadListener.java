package io.fenbetor.recordlib.listener;

/** VAD 结果回调 */
public interface VadListener {
    void onVadResult(String vadData);
}
