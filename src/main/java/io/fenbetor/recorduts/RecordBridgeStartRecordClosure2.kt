/*
 * Forwards each non-null PCM chunk to the callback as a JsonHelper-built string, and drops null
 * chunks silently.
 */
package io.fenbetor.recorduts

import io.fenbetor.recordlib.listener.PcmDataListener

/**
 * PCM 数据监听器
 */
class RecordBridgeStartRecordClosure2(
    private val callback: (String) -> Unit
) : PcmDataListener {

    override fun onPcmData(pcmData: String?) {
        if (pcmData != null) {
            callback(JsonHelper.pcmData(pcmData))
        }
    }
}
