package uts.sdk.modules.fenbetorPdfImage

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
    var success: ((result: String) -> Unit)? = null
    
) : UTSObject()
