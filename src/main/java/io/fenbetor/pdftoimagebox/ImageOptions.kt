package io.fenbetor.pdftoimagebox

/**
 * 转换选项配置
 */
data class ImageOptions(
    var width: Int = 595,          // A4 宽度
    var height: Int = 842,         // A4 高度
    var scale: Double = 2.0,       // 渲染比例
    var quality: Double = 0.9      // JPEG 质量
)
