/*
 * Sends an already built error JSON object, as a string, to the completion handler when this block
 * runs as a coroutine.
 */
package io.fenbetor.mlkitmodule

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

// 回调错误结果
internal class NLPModelHelperNlpProcessClosure1x1(
    private val completionHandler: (String) -> Unit,
    private val errorJson: JSONObject
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        completionHandler(errorJson.toString())
    }
}
