package uts.sdk.modules.fenbetorDoclayout

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class MFRBatchOptionsJSONObject: UTSJSONObject() {
    lateinit var params: String
    var success: UTSCallback? = null
}
