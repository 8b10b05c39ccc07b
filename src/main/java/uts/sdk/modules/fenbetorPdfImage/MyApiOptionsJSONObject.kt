package uts.sdk.modules.fenbetorPdfImage

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

/**
 * Method parameters options
 */
open class MyApiOptionsJSONObject : UTSJSONObject() {
    
    /**
     * JSON string params
     */
    lateinit var params: String
    
    /**
     * JSON string callback
     */
    var success: UTSCallback? = null
    
}
