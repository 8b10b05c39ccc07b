package uts.sdk.modules.fenbetorMlkit

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

/**
 * Method parameters options
 */
open class MyApiOptionsJSONObject : UTSJSONObject() {
    
    /**
     * JSON string parameters
     */
    lateinit var params: String
    
    /**
     * JSON string callback, MyApiResult
     */
    var success: UTSCallback? = null
    
}
