/*
 * Releases the shared model and clears NLPModelHelper.nlpModel, so later batch calls report the
 * model as not loaded. It then passes a success JSON string to completionHandler on the main
 * dispatcher, and it reports success even when no model was loaded.
 */
package io.fenbetor.mlkitmodule

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class NLPModelHelperNlpUnloadModelClosure(
    private val completionHandler: (String) -> Unit
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        NLPModelHelper.nlpModel?.release()
        NLPModelHelper.nlpModel = null

        val response = JSONObject().apply {
            put("code", "success")
            put("message", "模型已卸载")
        }

        withContext(Dispatchers.Main) {
            completionHandler(response.toString())
        }
    }
}
