package uts.sdk.modules.fenbetorPdfImage

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

// HTML内容转换为图片参数
open class HtmlToImageOptions (
    /**
     * HTML内容
     */
    @JsonNotNull var htmlContent: String,
    
    /**
     * 输出图片路径
     */
    @JsonNotNull var outputPath: String,
    
    /**
     * 转换选项（JSON字符串格式）
     */
    var options: String? = null,
    
    /**
     * JSON string callback
     */
    var success: ((result: String) -> Unit)? = null
    
) : UTSObject()
