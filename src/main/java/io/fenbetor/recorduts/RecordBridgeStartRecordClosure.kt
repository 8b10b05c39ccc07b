/*
 * Turns recording lifecycle events into strings built by JsonHelper.recordState, tagged start,
 * stop or error, and hands each to the callback.
 */
package io.fenbetor.recorduts

import io.fenbetor.recordlib.listener.RecordStateListener

/**
 * 录音状态监听器
 */
class RecordBridgeStartRecordClosure(
    private val callback: (String) -> Unit
) : RecordStateListener {

    override fun onRecordStart() {
        callback(JsonHelper.recordState("start"))
    }

    override fun onRecordStop(filePath: String) {
        callback(JsonHelper.recordState("stop", filePath))
    }

    override fun onRecordError(errorCode: Int, errorMsg: String) {
        // Passes null for the file path, since an error gives none.
        callback(JsonHelper.recordState("error", null, errorCode, errorMsg))
    }
}
