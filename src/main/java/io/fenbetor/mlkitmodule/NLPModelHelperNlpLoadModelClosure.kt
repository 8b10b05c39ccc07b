/*
 * Loads an NLP model into the shared NLPModelHelper.nlpModel inside a coroutine and reports the
 * outcome as a JSON string through a callback run on the main dispatcher. The options JSON selects
 * one source: the embedded model, a named asset, or a file path. The model object is created on
 * first use and reused by later calls. On success it adds precision and hidden dimension, and on
 * load failure or an exception the handler gets an error code instead.
 */
package io.fenbetor.mlkitmodule

import android.content.Context

import io.dcloud.uts.toString
import io.fenbetor.nlpmodellib.NLPModel

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

// 加载模型，结果在主线程回调
internal class NLPModelHelperNlpLoadModelClosure(
    private val optionsString: String,
    private val context: Context,
    private val completionHandler: (String) -> Unit
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val options = JSONObject(optionsString)
            val result = JSONObject()
            var source = ""
            var success = 0

            // 初始化模型
            if (NLPModelHelper.nlpModel == null) {
                NLPModelHelper.nlpModel = NLPModel(context)
            }

            // 优先尝试加载嵌入的模型
            val useEmbedded = options.optBoolean("useEmbedded", true)
            // The embedded model is used only when useEmbedded is true (the default) and neither
            // resource nor path is given; {"useEmbedded":false} with no other key matches no
            // branch, leaving success at 0 and taking the error path.
            if (useEmbedded && !options.has("resource") && !options.has("path")) {
                success = if (NLPModelHelper.nlpModel?.loadEmbedded() == true) 1 else 0
                source = "embedded"
            } else if (options.has("resource")) {
                // 从 asset 资源加载模型
                val resourceName = options.getString("resource")
                val resourceType = if (options.has("type")) options.getString("type") else "bin"
                // For example, resource "model" with no type becomes "model.bin", while an empty
                // type passes the name unchanged.
                val fullResourceName = if (resourceType.isNotEmpty()) "$resourceName.$resourceType" else resourceName
                success = if (NLPModelHelper.nlpModel?.loadFromAsset(fullResourceName) == true) 1 else 0
                source = "asset"
            } else if (options.has("path")) {
                // 从本地路径加载模型
                val modelPath = options.getString("path")
                val file = File(modelPath)
                if (file.exists()) {
                    // 如果文件存在，从该文件加载
                    success = if (NLPModelHelper.nlpModel?.loadFromPath(modelPath) == true) 1 else 0
                }
                // A missing file leaves success at 0, but source is still set; it only appears in
                // success results.
                source = "file"
            }

            // Both the loader's return value and isLoaded() must agree before success is reported.
            if (success == 1 && NLPModelHelper.nlpModel?.isLoaded() == true) {
                result.put("code", "success")
                result.put("message", "模型加载成功")
                result.put("source", source)

                // 获取模型信息（通过反射读取 modelPrecision 字段）
                try {
                    val modelField = NLPModelHelper.nlpModel!!.javaClass.getDeclaredField("modelPrecision")
                    modelField.isAccessible = true
                    // A missing field, a reflection failure or a null value all report "unknown".
                    val precision = modelField.get(NLPModelHelper.nlpModel)?.toString(10) ?: "unknown"
                    result.put("precision", precision)
                } catch (e: Exception) {
                    result.put("precision", "unknown")
                }

                try {
                    // A null model or a throwing getHiddenDim both report 0.
                    val hiddenDim = NLPModelHelper.nlpModel?.getHiddenDim() ?: 0
                    result.put("hiddenDim", hiddenDim)
                } catch (e: Exception) {
                    result.put("hiddenDim", 0)
                }
            } else {
                result.put("code", "error")
                val errorMsg = NLPModelHelper.nlpModel?.getErrorMessage() ?: "未知错误"
                result.put("message", "模型加载失败: $errorMsg")
            }

            withContext(Dispatchers.Main) {
                completionHandler(result.toString())
            }
        } catch (e: Exception) {
            // Reached mainly when optionsString is not valid JSON; the exception message is
            // appended so the caller still gets an error result.
            val result = JSONObject()
            result.put("code", "error")
            result.put("message", "参数解析失败: ${e.message}")
            withContext(Dispatchers.Main) {
                completionHandler(result.toString())
            }
        }
    }
}
