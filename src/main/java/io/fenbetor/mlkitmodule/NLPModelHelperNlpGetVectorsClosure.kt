/*
 * Serves embedding requests against the shared model in NLPModelHelper.nlpModel, which a load call
 * must have prepared first. It parses the JSON options, fetches token or sentence vectors, and
 * builds a JSON result with "success", "vectors", "shape" and "type". That result is passed to a
 * block run on Dispatchers.Main together with completionHandler. The same happens when the model
 * is not loaded, when vectors come back null, or when an exception is thrown, with "success" false
 * and a message.
 */
package io.fenbetor.mlkitmodule

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

// 获取向量表示，结果在主线程回调
internal class NLPModelHelperNlpGetVectorsClosure(
    private val optionsString: String,
    private val completionHandler: (String) -> Unit
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // A model instance that exists but reports it is not loaded is refused the same way as a
        // missing one.
        if (NLPModelHelper.nlpModel == null || NLPModelHelper.nlpModel?.isLoaded() != true) {
            val result = JSONObject()
            result.put("success", false)
            result.put("message", "模型未加载")
            withContext(Dispatchers.Main, NLPModelHelperNlpGetVectorsClosure1x1(completionHandler, result))
            return
        }

        try {
            val options = JSONObject(optionsString)
            val model = NLPModelHelper.nlpModel!!
            // getString throws when "text" is absent, which lands in the catch below as a failure
            // result, while a missing "type" defaults to "sentence".
            val text = options.getString("text")
            val type = if (options.has("type")) options.getString("type") else "sentence"

            // 获取向量（可以是 token 向量或句子向量）
            val vectors = if (type == "token") {
                model.getTokenVectors(text)
            } else if (type == "sentence") {
                model.getSentenceVector(text)
            } else {
                // 默认返回句子向量
                model.getSentenceVector(text)
            }

            // Any type other than "token" yields the sentence vector, yet the raw type string is
            // still echoed in the result and the shape stays one-dimensional.
            if (vectors != null) {
                val result = JSONObject()
                result.put("success", true)
                // 返回一维向量数组
                val vectorsArray = JSONArray()
                // Vectors are flattened into one array of doubles whatever the type, and "shape"
                // tells the caller how to split them.
                for (v in vectors) {
                    vectorsArray.put(v.toDouble())
                }
                result.put("vectors", vectorsArray)

                // 对于 token 向量，返回形状 [seqLen, hiddenDim]
                if (type == "token") {
                    // This is integer division, so 3840 values with a hidden dim of 768 give shape
                    // [5, 768], any remainder is dropped, and a hidden dim of 0 throws and is
                    // reported through the catch.
                    val seqLen = vectors.size / model.getHiddenDim()
                    val shapeArray = JSONArray()
                    shapeArray.put(seqLen)
                    shapeArray.put(model.getHiddenDim())
                    result.put("shape", shapeArray)
                } else {
                    // 句子向量返回形状 [向量长度]
                    val shapeArray = JSONArray()
                    shapeArray.put(vectors.size)
                    result.put("shape", shapeArray)
                }
                result.put("type", type)

                withContext(Dispatchers.Main, NLPModelHelperNlpGetVectorsClosure1x2(completionHandler, result))
            } else {
                val result = JSONObject()
                result.put("success", false)
                result.put("message", "获取向量失败")
                withContext(Dispatchers.Main, NLPModelHelperNlpGetVectorsClosure1x3(completionHandler, result))
            }
        } catch (e: Exception) {
            // The exception message is appended to the failure text so the caller sees the cause.
            val result = JSONObject()
            result.put("success", false)
            result.put("message", "获取向量失败: ${e.message}")
            withContext(Dispatchers.Main, NLPModelHelperNlpGetVectorsClosure1x4(completionHandler, result))
        }
    }
}
