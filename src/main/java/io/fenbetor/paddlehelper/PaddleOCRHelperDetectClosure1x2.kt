/*
 * Coroutine block that, when invoked, serializes its JSONObject with toString and passes the
 * resulting string to the callback.
 */
package io.fenbetor.paddlehelper

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * 回调传入 JSONObject，转为 String 后回调
 */
internal class PaddleOCRHelperDetectClosure1x2(
    private val callback: (String) -> Unit,
    private val result: JSONObject
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        callback(result.toString())
    }
}
