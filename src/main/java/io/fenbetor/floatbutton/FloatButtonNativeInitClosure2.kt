/*
 * Forwards string events from ScreenStartActivity's listener to the "activity_to_native" bus
 * topic, passing JSON strings through and wrapping other strings in an action/data object.
 */
package io.fenbetor.floatbutton

import io.dcloud.uts.console

import org.json.JSONObject

/**
 * Activity → Native 事件转发器（旧方式）
 * 将旧的 EventListener 事件转发到 EventBus
 */
class FloatButtonNativeInitClosure2 : ScreenStartActivity.Companion.EventListener {
    
    override fun onEvent(event: String) {
        console.log("FloatButtonNative: 收到 Activity 事件 (旧方式): $event")
        // 直接发送到 EventBus，格式为 JSON
        val eventData = if (event.startsWith("{")) {
            event
        } else {
            // 如果是旧格式，包装为 JSON
            val action = when (event) {
                "hidebtn" -> "hide_button"
                "showbtn" -> "show_button"
                "" -> "activity_closed"
                else -> "unknown"
            }
            JSONObject().apply {
                put("action", action)
                put("data", event)
            }.toString()
        }
        AndroidEventBus.publish("activity_to_native", eventData)
    }
}
