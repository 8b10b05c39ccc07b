package io.fenbetor.recordlib.listener;

/** Opus 数据回调（逗号分隔的 Base64 帧） */
public interface OpusDataListener {
    void onOpusData(String opusData);
}
