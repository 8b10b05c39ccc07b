/*
 * Runs one text-analysis request against the shared NLPModelHelper.nlpModel and reports the
 * outcome as a JSON string. invoke parses optionsString, builds the input text, times the model's
 * process call, converts the result with NLPModelHelper.convertDocumentToJSON, then switches to
 * Dispatchers.Main to call completionHandler. Failures become an object with code "error" and
 * success false.
 */
package io.fenbetor.mlkitmodule

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// Runs one NLP request and hands the JSON answer to completionHandler on the main thread.
internal class NLPModelHelperNlpProcessClosure(
    private val optionsString: String,
    private val completionHandler: (String) -> Unit
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val model = NLPModelHelper.nlpModel
        // A null model and a present but unloaded model both take this early error path.
        if (model == null || !model.isLoaded()) {
            val errorJson = JSONObject().apply {
                put("code", "error")
                put("message", "模型未加载")
                put("success", false)
            }
            // Unlike the later branches, this passes the JSONObject itself, not its string, into
            // the NLPModelHelperNlpProcessClosure1x1 block.
            withContext(Dispatchers.Main, NLPModelHelperNlpProcessClosure1x1(completionHandler, errorJson))
            return
        }

        try {
            val options = JSONObject(optionsString)
            val loadedModel = NLPModelHelper.nlpModel!!
            // The timer starts before the input is built, so elapsedTime covers token joining as
            // well as process.
            val startTime = System.currentTimeMillis()
            
            // "tokens" wins over "text". For example, ["New","York"] becomes "New York". With
            // neither key present, getString throws JSONException, which the catch below reports.
            val tokensJson = if (options.has("tokens")) {
                val tokensArray = options.getJSONArray("tokens")
                (0 until tokensArray.length()).map { tokensArray.getString(it) }
                    .joinToString(" ")
            } else {
                options.getString("text")!!
            }
            
            val document = loadedModel.process(tokensJson)
            val elapsedTime = System.currentTimeMillis() - startTime
            
            if (document != null) {
                val resultJson = NLPModelHelper.convertDocumentToJSON(document, options, elapsedTime)
                
                // 确保返回结果包含必要的字段
                if (!resultJson.has("tokens")) {
                    resultJson.put("tokens", JSONArray())
                }
                // Each key is only added when missing, so values from the converter are kept.
                // success defaults to true.
                if (!resultJson.has("entities")) {
                    resultJson.put("entities", JSONArray())
                }
                if (!resultJson.has("success")) {
                    resultJson.put("success", true)
                }
                
                withContext(Dispatchers.Main) {
                    completionHandler(resultJson.toString())
                }
            } else {
                val errorJson = JSONObject().apply {
                    put("code", "error")
                    put("message", "处理失败")
                    put("success", false)
                }
                withContext(Dispatchers.Main) {
                    completionHandler(errorJson.toString())
                }
            }
        } catch (e: Exception) {
            // Parse, lookup, model and conversion exceptions all end here. A null exception
            // message appears as "null" in the text.
            val errorJson = JSONObject().apply {
                put("code", "error")
                put("message", "处理失败: ${e.message}")
                put("success", false)
            }
            withContext(Dispatchers.Main) {
                completionHandler(errorJson.toString())
            }
        }
    }
}
