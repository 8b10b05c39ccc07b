/*
 * Builds the JSON reply strings that go back across the bridge, and reads typed fields out of the
 * option JSON that comes in. Each builder makes a new JSONObject, sets its fixed keys, and adds
 * optional keys only when they carry a value. It then serializes the object with toString. The
 * reader helpers return the caller's default, or an empty array, when a key is missing, so
 * optional options need no try/catch.
 */
package io.fenbetor.recorduts

import org.json.JSONArray
import org.json.JSONObject

/**
 * JSON 响应构建助手
 */
object JsonHelper {

  // ==================== 基础响应 ====================

  fun success(message: String = "成功", data: Map<String, Any>? = null): String {
    // code 0 plus message; the data entries are merged at the top level rather than nested, e.g.
    // success("ok", mapOf("id" to 5)) gives {"code":0,"message":"ok","id":5}; a data key named
    // "code" or "message" replaces the fixed value because put overwrites.
    return JSONObject().apply {
      put("code", 0)
      put("message", message)
      data?.forEach { (k, v) -> put(k, v) }
    }.toString()
  }

  /**
   * Same flat layout as success, but the code comes from the caller and defaults to -1.
   */
  fun error(code: Int = -1, message: String = "失败", data: Map<String, Any>? = null): String {
    return JSONObject().apply {
      put("code", code)
      put("message", message)
      data?.forEach { (k, v) -> put(k, v) }
    }.toString()
  }

  // ==================== 录音响应 ====================

  fun recordState(
    state: String,
    filePath: String? = null,
    errorCode: Int = 0,
    errorMsg: String? = null
  ): String {
    return JSONObject().apply {
      put("type", "recordState")
      put("state", state)
      filePath?.let { put("filePath", it) }
      // An errorCode of 0 means no error, so the key is left out; errorMsg is added whenever it is
      // non-null, whatever the code.
      if (errorCode != 0) put("errorCode", errorCode)
      errorMsg?.let { put("errorMsg", it) }
    }.toString()
  }

  /**
   * The payload string is stored unchanged under "data"; opusData and vadResult below use the same
   * shape with a different type tag.
   */
  fun pcmData(data: String): String {
    return JSONObject().apply {
      put("type", "pcmData")
      put("data", data)
    }.toString()
  }

  fun opusData(data: String): String {
    return JSONObject().apply {
      put("type", "opusData")
      put("data", data)
    }.toString()
  }

  // ==================== VAD/ASR 响应 ====================

  fun vadResult(data: String): String {
    return JSONObject().apply {
      put("type", "vad")
      put("data", data)
    }.toString()
  }

  fun asrResult(
    subType: String,
    text: String? = null,
    state: Int? = null,
    errorCode: Int? = null,
    errorMessage: String? = null
  ): String {
    // Every nullable argument is written only when it is non-null, so a reader must test for each
    // key; note that errorMessage is emitted under the key "errorMsg".
    return JSONObject().apply {
      put("type", "asr")
      put("subType", subType)
      text?.let { put("text", it) }
      state?.let { put("state", it) }
      errorCode?.let { put("errorCode", it) }
      errorMessage?.let { put("errorMsg", it) }
    }.toString()
  }

  // ==================== 文件处理响应 ====================

  fun audioProcess(
    success: Boolean,
    outputPath: String? = null,
    duration: String? = null,
    errorCode: Int = 0,
    errorMessage: String? = null
  ): String {
    return JSONObject().apply {
      put("type", "audioProcess")
      put("success", success)
      outputPath?.let { put("outputPath", it) }
      duration?.let { put("duration", it) }
      // Follows the same rule as recordState: a zero errorCode is left out, while success is
      // always written.
      if (errorCode != 0) put("errorCode", errorCode)
      errorMessage?.let { put("errorMsg", it) }
    }.toString()
  }

  // ==================== 解析请求 JSON ====================

  fun parseJson(jsonStr: String): JSONObject {
    // Malformed text makes the JSONObject constructor throw JSONException; the bridge methods
    // catch it and turn it into an error callback.
    return JSONObject(jsonStr)
  }

  fun getString(json: JSONObject, key: String, default: String = ""): String {
    // Only presence is checked, so a key that exists but cannot be converted to the requested type
    // still makes the org.json getter throw.
    return if (json.has(key)) json.getString(key) else default
  }

  fun getBoolean(json: JSONObject, key: String, default: Boolean = false): Boolean {
    return if (json.has(key)) json.getBoolean(key) else default
  }

  fun getInt(json: JSONObject, key: String, default: Int = 0): Int {
    return if (json.has(key)) json.getInt(key) else default
  }

  /**
   * A missing key gives an empty array; elements are copied in order, and each one is read with
   * getString.
   */
  fun getStringArray(json: JSONObject, key: String): Array<String> {
    if (!json.has(key)) return emptyArray<String>()
    val arr = json.getJSONArray(key)
    val list = mutableListOf<String>()
    for (i in 0 until arr.length()) list.add(arr.getString(i))
    return list.toTypedArray()
  }

  fun getIntArray(json: JSONObject, key: String): IntArray {
    if (!json.has(key)) return intArrayOf()
    val arr = json.getJSONArray(key)
    return IntArray(arr.length()) { arr.getInt(it) }
  }

  fun has(json: JSONObject, key: String): Boolean {
    // Unlike the getters above, this treats a key whose value is JSON null as missing.
    return json.has(key) && !json.isNull(key)
  }
}
