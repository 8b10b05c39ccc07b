package io.fenbetor.mlkitmodule

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Hands the serialized bundle ID check result to the caller.
internal class NLPModelHelperNlpCheckBundleIDClosure1x1(
    private val completionHandler: (String) -> Unit,
    private val retJson: JSONObject
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val result = retJson.toString()
        completionHandler(result)
    }
}
