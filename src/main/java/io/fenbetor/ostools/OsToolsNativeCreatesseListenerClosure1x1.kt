/*
 * Turns OkHttp server-sent-event callbacks into JSON strings for one string callback, marking each
 * with "event" set to "event", "closed" or "error". Calls are forwarded directly on the thread
 * OkHttp uses, without posting to the main thread.
 */
package io.fenbetor.ostools

import io.dcloud.uts.console
import okhttp3.Response
import okhttp3.sse.EventSource
import okhttp3.sse.EventSourceListener
import org.json.JSONObject

class OsToolsNativeCreatesseListenerClosure1x1(private val callback: (String) -> Unit) : EventSourceListener() {

    override fun onEvent(eventSource: EventSource, id: String?, type: String?, data: String) {
        val parts = JSONObject()
        parts.put("event", "event")
        // A null type or id becomes an empty string, so both keys are always present.
        parts.put("type", type ?: "")
        parts.put("id", id ?: "")
        parts.put("data", data)
        callback(parts.toString())
    }

    override fun onClosed(eventSource: EventSource) {
        console.log("EventSource closed")
        val parts = JSONObject()
        parts.put("event", "closed")
        callback(parts.toString())
    }

    override fun onFailure(eventSource: EventSource, t: Throwable?, response: Response?) {
        console.error("EventSource failed", t)
        val parts = JSONObject()
        parts.put("event", "error")
        // The HTTP response is not reported; if there is no throwable or message, fallback text is
        // used.
        parts.put("message", t?.message ?: "未知错误")
        callback(parts.toString())
    }
}
