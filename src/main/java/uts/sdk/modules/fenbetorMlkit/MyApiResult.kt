package uts.sdk.modules.fenbetorMlkit

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

// Method return result, callback
open class MyApiResult (
    @JsonNotNull var code: Number,
    @JsonNotNull var data: String
) : UTSObject()
