/*
 * Batch-processes text through the shared NLPModelHelper.nlpModel as a suspend lambda that takes a
 * CoroutineScope. It parses the JSON options string and runs each text or item through
 * model.process. Each resulting document is converted with NLPModelHelper.convertDocumentToJSON
 * and collected into a JSON array. The success or error response is then handed, with
 * completionHandler, to a block run on Dispatchers.Main. The model must already be loaded before
 * this is invoked.
 */
package io.fenbetor.mlkitmodule

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal class NLPModelHelperNlpProcessBatchClosure(
    private val optionsString: String,
    private val completionHandler: (String) -> Unit
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // A model that exists but is not loaded is treated the same as a missing one: it gets the
        // error response, and the options are never parsed.
        if (NLPModelHelper.nlpModel == null || NLPModelHelper.nlpModel?.isLoaded() != true) {
            val errorResponse = JSONObject().apply {
                put("code", "error")
                put("message", "模型未加载")
            }
            withContext(Dispatchers.Main, NLPModelHelperNlpProcessBatchClosure1x1(completionHandler, errorResponse))
            return
        }

        try {
            // A malformed options string throws here, and the catch below turns it into an error
            // response.
            val optionsJson = JSONObject(optionsString)
            val model = NLPModelHelper.nlpModel!!
            val results = JSONArray()

            // 处理文本数组
            if (optionsJson.has("texts")) {
                val textsArray = optionsJson.getJSONArray("texts")
                for (i in 0 until textsArray.length()) {
                    val text = textsArray.getString(i)
                    val doc = model.process(text)
                    // Inputs for which process returns null are skipped, so result positions can
                    // drift from input positions. For example, texts ["a","b"] with null for "a"
                    // yields one result.
                    if (doc != null) {
                        val docJSON = NLPModelHelper.convertDocumentToJSON(doc, JSONObject(), 0L)
                        results.put(docJSON)
                    }
                }
            }
            // 处理项目数组
            else if (optionsJson.has("items")) {
                val itemsArray = optionsJson.getJSONArray("items")
                for (i in 0 until itemsArray.length()) {
                    val item = itemsArray.getJSONObject(i)
                    // Tokens are joined with single spaces, so ["New","York"] becomes "New York".
                    // Without "tokens", "text" is required, and a missing key throws and fails the
                    // whole batch.
                    val doc = if (item.has("tokens")) {
                        val tokensArray = item.getJSONArray("tokens")
                        val tokens = mutableListOf<String>()
                        for (j in 0 until tokensArray.length()) {
                            tokens.add(tokensArray.getString(j))
                        }
                        // 将token合并为文本进行处理
                        model.process(tokens.joinToString(" "))
                    } else {
                        val text = item.getString("text")
                        model.process(text)
                    }

                    if (doc != null) {
                        val docJSON = NLPModelHelper.convertDocumentToJSON(doc, JSONObject(), 0L)
                        results.put(docJSON)
                    }
                }
            }

            val response = JSONObject().apply {
                put("code", "success")
                put("results", results)
            }

            withContext(Dispatchers.Main, NLPModelHelperNlpProcessBatchClosure1x2(completionHandler, response))

        } catch (e: Exception) {
            val errorResponse = JSONObject().apply {
                put("code", "error")
                put("message", "批量处理失败: ${e.message}")
            }

            withContext(Dispatchers.Main, NLPModelHelperNlpProcessBatchClosure1x3(completionHandler, errorResponse))
        }
    }
}
