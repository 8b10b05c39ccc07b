package uts.sdk.modules.fenbetorMlkit

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

// Method parameters options
open class MyApiOptions (
    /**
     * JSON string parameters
     */
    @JsonNotNull var params: String,
    
    /**
     * JSON string callback, MyApiResult
     */
    var success: ((result: MyApiResult) -> Unit)? = null
    
) : UTSObject()
