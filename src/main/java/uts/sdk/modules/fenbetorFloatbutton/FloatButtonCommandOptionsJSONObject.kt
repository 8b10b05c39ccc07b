/*
 * JSON-object form of the command options, with callbacks typed as UTSCallback; reading the
 * lateinit cmd before it is assigned throws.
 */
package uts.sdk.modules.fenbetorFloatbutton

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class FloatButtonCommandOptionsJSONObject : UTSJSONObject() {
    lateinit var cmd: String
    var success: UTSCallback? = null
    var fail: UTSCallback? = null
    var enabled: Boolean? = null
}
