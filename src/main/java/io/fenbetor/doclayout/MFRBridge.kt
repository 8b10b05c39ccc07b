package io.fenbetor.doclayout

import android.content.Context
import android.util.Log

import io.fenbetor.mfrlib.MFRManager

/**
 * ✨ MFR Bridge
 *
 * 数学公式识别模块
 *
 * 提供模型初始化、单张图片识别、批量图片识别、模型释放等功能，
 * 均转交给 MFRManager 处理。
 */
object MFRBridge {
    private const val TAG = "MFRBridge"

    /**
     * 初始化 MFR 模型
     *
     * @param context Android 上下文
     * @param jsonParams 配置参数 JSON 字符串
     * @return 初始化结果 JSON 字符串
     */
    @JvmStatic
    fun initialize(context: Context, jsonParams: String): String {
        Log.i(TAG, "📦 MFR Bridge - 初始化")
        return MFRManager.initialize(context, jsonParams)
    }

    /**
     * 识别单张图片的数学公式
     *
     * @param context Android 上下文
     * @param jsonParams 识别参数 JSON 字符串
     * @return 识别结果 JSON 字符串
     */
    @JvmStatic
    fun recognize(context: Context, jsonParams: String): String {
        Log.i(TAG, "🔍 MFR Bridge - 识别公式")
        return MFRManager.recognize(context, jsonParams)
    }

    /**
     * 批量识别多张图片中的数学公式
     *
     * @param context Android 上下文
     * @param jsonParams 批量识别参数 JSON 字符串
     * @return 批量识别结果 JSON 字符串
     */
    @JvmStatic
    fun recognizeBatch(context: Context, jsonParams: String): String {
        Log.i(TAG, "🔍 MFR Bridge - 批量识别")
        return MFRManager.recognizeBatch(context, jsonParams)
    }

    /**
     * 释放模型资源
     */
    @JvmStatic
    fun releaseModel(): String {
        Log.i(TAG, "🗑️ MFR Bridge - 释放模型")
        return MFRManager.release()
    }

    /**
     * 检查模型是否已初始化
     */
    @JvmStatic
    fun isInitialized(): String {
        return MFRManager.isInitialized()
    }
}
