package uts.sdk.modules.fenbetorDoclayout

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

@Suppress("UNCHECKED_CAST")
open class MFRInitOptions (
    @JsonNotNull
    var params: String,
    var success: ((result: String) -> Unit)? = null
): UTSObject() {
}
