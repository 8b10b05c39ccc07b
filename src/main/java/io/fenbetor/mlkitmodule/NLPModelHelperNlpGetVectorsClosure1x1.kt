/*
 * Passes a prepared error JSON object, serialized to a string, to completionHandler when run as a
 * suspend block; the scope argument goes unused.
 */
package io.fenbetor.mlkitmodule

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// 将错误信息通过 completionHandler 回调返回给调用方
internal class NLPModelHelperNlpGetVectorsClosure1x1(
    private val completionHandler: (String) -> Unit,
    private val errorJson: JSONObject
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        completionHandler(errorJson.toString())
    }
}
