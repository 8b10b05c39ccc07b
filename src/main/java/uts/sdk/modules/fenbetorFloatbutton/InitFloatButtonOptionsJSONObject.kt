/*
 * Script-side init options that carry only the event callback.
 */
package uts.sdk.modules.fenbetorFloatbutton

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class InitFloatButtonOptionsJSONObject : UTSJSONObject() {
    var callback: UTSCallback? = null
}
