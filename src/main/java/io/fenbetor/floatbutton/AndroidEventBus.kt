/*
 * Process-wide singleton that holds one optional Bitmap and a table of string callbacks keyed by
 * event name. Callers register one handler per name with subscribe, and publish looks that handler
 * up and runs it synchronously on the caller's thread. The bitmap slot is filled by saveBitmap,
 * read by getBitmap and released by clearBitmap, while clearAll empties both.
 */
package io.fenbetor.floatbutton

import android.graphics.Bitmap

import io.dcloud.uts.console

/**
 * Android 端原生事件总线
 * 
 * 功能：
 * - 缓存和获取 Bitmap 数据
 * - 提供按名称订阅/发布的字符串事件频道
 */
object AndroidEventBus {

    private const val TAG = "AndroidEventBus"

    /**
     * 字符串事件回调接口
     */
    fun interface StringEventHandler {
        fun handle(data: String)
    }

    /**
     * 内存中缓存最新获取到的 Bitmap
     */
    var cachedBitmap: Bitmap? = null
        private set

    /**
     * Holds at most one handler per event name, so registering a name again replaces its handler.
     */
    private val eventHandlers: MutableMap<String, StringEventHandler> = mutableMapOf()

    var screenFlag:Boolean = true
    /**
     * 缓存新的截图
     */
    fun saveBitmap(bitmap: Bitmap?) {
        this.cachedBitmap = bitmap
    }

    /**
     * 获取最新缓存的 Bitmap
     */
    fun getBitmap(): Bitmap? {
        return this.cachedBitmap
    }

    /**
     * 回收并清除缓存的 Bitmap
     */
    fun clearBitmap() {
        // Frees the pixel memory before the reference is dropped.
        cachedBitmap?.recycle()
        cachedBitmap = null
    }

    fun hasSubscriber(event: String): Boolean {
        return eventHandlers.containsKey(event)
    }

    /**
     * 订阅字符串事件（同名事件只保留最后一个处理器）
     */
    fun subscribe(event: String, handler: StringEventHandler) {
        this.eventHandlers[event] = handler
    }

    /**
     * 取消订阅
     */
    fun unsubscribe(event: String) {
        this.eventHandlers.remove(event)
    }

    /**
     * 发布字符串事件
     */
    fun publish(event: String, data: String) {
        val handler = this.eventHandlers[event]
        if (handler != null) {
            try {
                // Handler exceptions are logged and swallowed so publish returns normally, and an
                // event with no handler is dropped silently.
                handler.handle(data)
            } catch (e: java.lang.Exception) {
                console.log("AndroidEventBus: 事件处理异常: $event, ${e.message}")
                e.printStackTrace()
            }
        }
    }

    /**
     * 清理所有资源
     */
    fun clearAll() {
        eventHandlers.clear()
        clearBitmap()
    }
}
