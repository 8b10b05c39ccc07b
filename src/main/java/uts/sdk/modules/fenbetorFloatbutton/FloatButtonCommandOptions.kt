/*
 * Carries one float button command: a required cmd, optional success and fail callbacks, and an
 * optional enabled flag.
 */
package uts.sdk.modules.fenbetorFloatbutton

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class FloatButtonCommandOptions(
    @JsonNotNull
    var cmd: String,
    var success: ((result: FloatButtonResult) -> Unit)? = null,
    var fail: ((e: Any) -> Unit)? = null,
    var enabled: Boolean? = null,
) : UTSObject()
