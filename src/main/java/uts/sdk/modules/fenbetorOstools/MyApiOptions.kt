package uts.sdk.modules.fenbetorOstools

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

// Method parameters options
open class MyApiOptions (
    /**
     * JSON string parameters
     */
    @JsonNotNull var params: String,
    
    /**
     * JSON string callback
     */
    var callback: ((result: String) -> Unit)? = null
    
) : UTSObject()
