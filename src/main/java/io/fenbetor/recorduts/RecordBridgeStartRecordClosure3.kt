/*
 * Wraps each non-null Opus chunk with JsonHelper.opusData and passes it to the callback; null
 * chunks are dropped silently.
 */
package io.fenbetor.recorduts

import io.fenbetor.recordlib.listener.OpusDataListener

/**
 * Opus 数据监听器
 */
class RecordBridgeStartRecordClosure3(
    private val callback: (String) -> Unit
) : OpusDataListener {

    override fun onOpusData(opusData: String?) {
        if (opusData != null) {
            callback(JsonHelper.opusData(opusData))
        }
    }
}
