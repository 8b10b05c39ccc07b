package uts.sdk.modules.fenbetorPdfImage

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

/**
 * HTML内容转换为图片参数
 */
open class HtmlToImageOptionsJSONObject : UTSJSONObject() {
    
    /**
     * HTML内容
     */
    lateinit var htmlContent: String
    
    /**
     * 转换选项（JSON字符串格式）
     */
    var options: String? = null
    
    /**
     * 输出图片路径
     */
    lateinit var outputPath: String
    
    /**
     * JSON string callback
     */
    var success: UTSCallback? = null
    
}
