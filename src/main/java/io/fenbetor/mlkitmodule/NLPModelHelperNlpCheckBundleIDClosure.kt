/*
 * Checks the app's package authorization as a suspend block that takes a coroutine scope. It makes
 * sure the shared NLPModelHelper model exists, then hashes the package name. It then builds a JSON
 * result and hands it over on the main dispatcher, or reports any failure as an error JSON.
 */
package io.fenbetor.mlkitmodule

import android.content.Context
import io.fenbetor.nlpmodellib.NLPModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 检查当前包名授权
 */
internal class NLPModelHelperNlpCheckBundleIDClosure(
    private val context: Context,
    private val completionHandler: (String) -> Unit
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // 初始化NLP模型
            if (NLPModelHelper.nlpModel == null) {
                NLPModelHelper.nlpModel = NLPModel(context)
            }

            // 获取包名并计算哈希
            val packageName = context.packageName
            val packageHash = NLPModel.getPackageHash(packageName!!)

            // 构造成功响应，授权状态固定为未授权
            val resultJson = JSONObject().apply {
                put("code", "success")
                put("authorized", false)
            }

            // Switches to Dispatchers.Main to hand off the result, and invoke suspends until that
            // block finishes.
            withContext(Dispatchers.Main, NLPModelHelperNlpCheckBundleIDClosure1x1(completionHandler, resultJson))
        } catch (e: Exception) {
            // Any Exception from model creation, hashing or JSON building lands here, such as a
            // null package name hitting the !! operator.
            val errorJson = JSONObject().apply {
                put("code", "error")
                put("message", "检查失败: ${e.message}")
            }
            // The error path is delivered on the main dispatcher too, so both outcomes reach the
            // caller there.
            withContext(Dispatchers.Main) {
                completionHandler(errorJson.toString())
            }
        }
    }
}
