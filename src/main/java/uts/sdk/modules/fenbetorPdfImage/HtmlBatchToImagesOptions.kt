package uts.sdk.modules.fenbetorPdfImage

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

// HTML内容批量转换为图片参数
open class HtmlBatchToImagesOptions (
    /**
     * HTML内容数组
     */
    @JsonNotNull var htmlContents: UTSArray<String>,
    
    /**
     * 输出目录路径
     */
    @JsonNotNull var outputDir: String,
    
    /**
     * 转换选项（JSON字符串格式）
     */
    var options: String? = null,
    
    /**
     * JSON string callback
     */
    var success: ((result: String) -> Unit)? = null
    
) : UTSObject()
