/*
 * Probes the sherpa-onnx native library from Android and reports the outcome as a JSON string
 * instead of throwing. Every path yields an object with a boolean success flag plus a message,
 * version or error field. testAvailability only loads the JNI library. getVersion first tries a
 * reflective version call and falls back to loading the library.
 */
package io.fenbetor.doclayout

import android.content.Context
import org.json.JSONObject

/**
 * sherpa-onnx 桥接
 *
 * 通过 JNI 加载 sherpa-onnx 原生库
 */
object SherpaOnnxBridge {
    /**
     * 测试 sherpa-onnx 可用性
     *
     * @param context Android 上下文
     * @return 测试结果 JSON 字符串
     */
    @JvmStatic
    fun testAvailability(context: Context): String {
        // runCatching also traps errors such as UnsatisfiedLinkError, so a library that fails to
        // load becomes an error JSON.
        return runCatching {
            System.loadLibrary("sherpa-onnx-jni")
            JSONObject().apply {
                put("success", true)
                put("message", "sherpa-onnx JNI 库加载成功")
                put("platform", "android")
            }.toString()
        }.getOrElse { e ->
            buildError("sherpa-onnx 加载失败: ${e.message}")
        }
    }

    /**
     * 获取 sherpa-onnx 版本号
     */
    @JvmStatic
    fun getVersion(context: Context): String {
        return runCatching {
            val clazz = Class.forName("com.k2fsa.sherpa.onnx.Onnx")
            val method = clazz.getMethod("getVersion")
            // A null or non-String return becomes "unknown".
            val version = method.invoke(null) as? String ?: "unknown"

            JSONObject().apply {
                put("success", true)
                put("version", version)
                put("platform", "android")
            }.toString()
        }.getOrElse { e ->
            // 如果上面的方法失败，尝试直接通过 JNI
            runCatching {
                System.loadLibrary("sherpa-onnx-jni")
                JSONObject().apply {
                    put("success", true)
                    put("message", "JNI 库已加载，但无法获取版本号")
                    put("platform", "android")
                }.toString()
            }.getOrElse { ex ->
                buildError("获取版本失败: ${e.message}")
            }
        }
    }

    /**
     * Failure objects carry success false and the text under an error key, with no platform field.
     */
    private fun buildError(message: String): String {
        return JSONObject().apply {
            put("success", false)
            put("error", message)
        }.toString()
    }
}
