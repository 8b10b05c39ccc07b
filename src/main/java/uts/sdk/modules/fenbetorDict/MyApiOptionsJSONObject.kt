/*
 * Holds the same options as a UTSJSONObject; params must be set before it is read, and callback
 * may stay null.
 */
package uts.sdk.modules.fenbetorDict

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class MyApiOptionsJSONObject : UTSJSONObject() {
    open lateinit var params: String
    open var callback: UTSCallback? = null
}
