package io.fenbetor.mlkitmodule

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Delivers the batch error JSON to the completion handler.
internal class NLPModelHelperNlpProcessBatchClosure1x3(
    private val completionHandler: (String) -> Unit,
    private val errorJson: JSONObject
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        completionHandler(errorJson.toString())
    }
}
