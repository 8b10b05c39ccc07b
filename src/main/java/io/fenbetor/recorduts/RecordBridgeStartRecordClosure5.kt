/*
 * Forwards each ASR listener event to one string callback as JSON from JsonHelper.asrResult,
 * tagged state, partial, final or error; a null final result is passed on as null text.
 */
package io.fenbetor.recorduts

import io.fenbetor.recordlib.asr.AsrResult
import io.fenbetor.recordlib.listener.AsrListener

/**
 * ASR 监听器
 */
class RecordBridgeStartRecordClosure5(
    private val callback: (String) -> Unit
) : AsrListener {

    override fun onAsrStateChange(state: Int) {
        callback(JsonHelper.asrResult("state", state = state))
    }

    override fun onAsrPartialResult(text: String) {
        callback(JsonHelper.asrResult("partial", text))
    }

    override fun onAsrFinalResult(result: AsrResult?) {
        callback(JsonHelper.asrResult("final", result?.text))
    }

    override fun onAsrError(errorCode: Int, errorMsg: String) {
        callback(JsonHelper.asrResult("error", errorCode = errorCode, errorMessage = errorMsg))
    }
}
