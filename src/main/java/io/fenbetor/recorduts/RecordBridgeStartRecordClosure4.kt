/*
 * Forwards each non-null VAD result to the callback as a JsonHelper-built string, and drops null
 * results silently.
 */
package io.fenbetor.recorduts

import io.fenbetor.recordlib.listener.VadListener

/**
 * VAD 监听器
 */
class RecordBridgeStartRecordClosure4(
    private val callback: (String) -> Unit
) : VadListener {

    override fun onVadResult(vadData: String?) {
        if (vadData != null) {
            callback(JsonHelper.vadResult(vadData))
        }
    }
}
