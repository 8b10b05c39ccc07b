package uts.sdk.modules.fenbetorOstools

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

/**
 * Method parameters options
 */
open class MyApiOptionsJSONObject : UTSJSONObject() {
    
    /**
     * JSON string callback
     */
    var callback: UTSCallback? = null
    
    /**
     * JSON string params
     */
    lateinit var params: String
    
}
