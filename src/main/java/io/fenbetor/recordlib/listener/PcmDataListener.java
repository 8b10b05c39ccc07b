package io.fenbetor.recordlib.listener;

/** PCM 数据回调（Base64） */
public interface PcmDataListener {
    void onPcmData(String pcmData);
}
