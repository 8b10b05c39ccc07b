/*
 * Reports the outcome of WAV to MP3 conversion to the callback as a string from
 * JsonHelper.audioProcess, with the same mapping as RecordBridgeCutAudioClosure.
 */
package io.fenbetor.recorduts

import io.fenbetor.recordlib.listener.AudioProcessListener

/**
 * WAV 转 MP3 监听器
 */
class RecordBridgeWavToMp3Closure(
    private val callback: (String) -> Unit
) : AudioProcessListener {

    override fun onProcessSuccess(outputPath: String, duration: String) {
        callback(JsonHelper.audioProcess(success = true, outputPath = outputPath, duration = duration))
    }

    override fun onProcessError(errorCode: Int, errorMsg: String) {
        // A failure sends only the code and message, with no path or duration.
        callback(JsonHelper.audioProcess(success = false, errorCode = errorCode, errorMessage = errorMsg))
    }
}
