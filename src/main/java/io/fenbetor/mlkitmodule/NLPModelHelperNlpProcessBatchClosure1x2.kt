package io.fenbetor.mlkitmodule

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Delivers the batch result JSON to the completion handler.
internal class NLPModelHelperNlpProcessBatchClosure1x2(
    private val completionHandler: (String) -> Unit,
    private val retJson: JSONObject
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        completionHandler(retJson.toString())
    }
}
