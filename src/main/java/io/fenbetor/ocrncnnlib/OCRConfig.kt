package io.fenbetor.ocrncnnlib

/**
 * OCR 配置参数
 *
 * 提供配置默认值和预设配置。
 *
 * @property detModelPath 检测模型 bundle 相对路径
 * @property recModelPath 识别模型 bundle 相对路径
 * @property clsModelPath 方向分类模型 bundle 相对路径（可选）
 * @property dictPath 字典文件路径
 * @property useAngleClassifier 是否启用方向分类，默认 false
 * @property detThreshold 检测阈值，默认 0.3
 * @property detUnclipRatio 检测框扩展比例，默认 2.0
 * @property maxSideLen 最大边长，默认 960
 * @property modelEncryption 模型加密配置
 * @property sortResults 识别结果排序方式，默认不排序，用于适应不同使用场景
 * @property minConfidence 置信度阈值，默认 0.0
 */
data class OCRConfig(
    val detModelPath: String = "models/det",
    val recModelPath: String = "models/rec",
    val clsModelPath: String? = null,
    val dictPath: String = "models/keys.txt",
    /** 是否启用方向分类，默认关闭 */
    val useAngleClassifier: Boolean = false,
    val detThreshold: Float = 0.3f,
    val detUnclipRatio: Float = 2.0f,
    val maxSideLen: Int = 960,
    val modelEncryption: ModelEncryption = ModelEncryption(),
    val sortResults: SortMode = SortMode.NONE,
    val minConfidence: Float = 0.0f,
    /**
     * 模型 bundle 打包文件路径（可选）。
     */
    val modelBundlePath: String? = null,
) {
    companion object {
        /** 快速模式 - 精度较低但速度快 */
        fun fast() = OCRConfig(useAngleClassifier = false, detThreshold = 0.5f, maxSideLen = 640)

        /** 高精度模式 */
        fun accurate() = OCRConfig(useAngleClassifier = false, detThreshold = 0.2f, detUnclipRatio = 2.5f, maxSideLen = 1920)

        /** 平衡模式 - 默认配置 */
        fun balanced() = OCRConfig()
    }
}
