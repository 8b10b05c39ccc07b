/*
 * JSON-object options with a late-initialized params string, readable only once assigned, and an
 * optional success UTSCallback.
 */
package uts.sdk.modules.fenbetorRecord

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class PiperTtsOptionsJSONObject : UTSJSONObject() {
    open lateinit var params: String
    open var success: UTSCallback? = null
}
