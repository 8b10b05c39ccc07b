/*
 * Reports the outcome of audio trimming to the callback as a string built by
 * JsonHelper.audioProcess, at once and on every event.
 */
package io.fenbetor.recorduts

import io.fenbetor.recordlib.listener.AudioProcessListener

/**
 * 裁剪监听器
 */
class RecordBridgeCutAudioClosure(
    private val callback: (String) -> Unit
) : AudioProcessListener {

    override fun onProcessSuccess(outputPath: String, duration: String) {
        callback(JsonHelper.audioProcess(success = true, outputPath = outputPath, duration = duration))
    }

    override fun onProcessError(errorCode: Int, errorMsg: String) {
        // A failure passes only the code and message, with no output path or duration.
        callback(JsonHelper.audioProcess(success = false, errorCode = errorCode, errorMessage = errorMsg))
    }
}
