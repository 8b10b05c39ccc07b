package uts.sdk.modules.fenbetorPdfImage

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

/**
 * HTML内容批量转换为图片参数
 */
open class HtmlBatchToImagesOptionsJSONObject : UTSJSONObject() {
    
    /**
     * HTML内容数组
     */
    lateinit var htmlContents: UTSArray<String>
    
    /**
     * 转换选项（JSON字符串格式）
     */
    var options: String? = null
    
    /**
     * 输出目录路径
     */
    lateinit var outputDir: String
    
    /**
     * JSON string callback
     */
    var success: UTSCallback? = null
    
}
