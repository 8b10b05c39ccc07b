/*
 * Exposes native image routines as a process-wide singleton. Most calls take image file paths, and
 * the analysis calls return JSON text. Every method except init checks one shared flag. Before
 * init succeeds, each analysis call returns a fixed failure JSON without reaching native code, and
 * setMinAreaRatio does nothing. Because there is one instance, init, release and
 * resetFrameProcessor affect all callers, and after release, init must succeed again before the
 * routines run.
 */
package io.fenbetor.ocrncnnlib

/**
 * 图像算法工具类
 * 提供帧差计算、模糊检测、页面检测、透视裁剪等功能
 * 所有方法同步阻塞
 */
object ImageAlgorithms {

    init {
        try {
            System.loadLibrary("ocrncnnlib")
        } catch (e: UnsatisfiedLinkError) {
            // The failure is only printed, so the object still initializes and the missing native
            // code shows up as UnsatisfiedLinkError at the first native call.
            e.printStackTrace()
        }
    }

    /**
     * One flag for the whole singleton: only init sets it to true and only release clears it.
     */
    private var isInitialized = false

    fun init(): Boolean {
        if (isInitialized) return true
        isInitialized = nativeInit()
        return isInitialized
    }

    fun release() {
        if (isInitialized) {
            nativeRelease()
            isInitialized = false
        }
    }

    fun resetFrameProcessor() {
        if (isInitialized) {
            nativeResetFrameProcessor()
        }
    }

    /**
     * 计算帧差
     * @param imagePath 图像文件路径
     * @return JSON 结果
     */
    fun calcFrameDiff(imagePath: String): String {
        if (!isInitialized) return "{\"success\":false,\"message\":\"未初始化\"}"
        return nativeCalcFrameDiff(imagePath)
    }

    /**
     * 计算图像模糊度（模糊检测）
     * @param imagePath 图像文件路径
     * @return JSON 结果
     */
    fun calcBlurScore(imagePath: String): String {
        if (!isInitialized) return "{\"success\":false,\"message\":\"未初始化\"}"
        return nativeCalcBlurScore(imagePath)
    }

    /**
     * 检测图像中的页面
     * @param imagePath 图像文件路径
     * @return JSON 结果
     */
    fun detectPage(imagePath: String): String {
        // This failure reply also has detected set to false, so callers that only read that key
        // still see no page.
        if (!isInitialized) return "{\"success\":false,\"detected\":false,\"message\":\"未初始化\"}"
        return nativeDetectPage(imagePath)
    }

    /**
     * 计算图像的感知哈希值（pHash）
     * @param imagePath 图像文件路径
     * @return JSON 结果
     */
    fun computePHash(imagePath: String): String {
        if (!isInitialized) return "{\"success\":false,\"message\":\"未初始化\"}"
        return nativeComputePHash(imagePath)
    }

    /**
     * 比较两个哈希值
     * @param hash1 第一个哈希值
     * @param hash2 第二个哈希值
     * @param threshold 判定阈值
     * @return JSON 结果
     */
    fun comparePHash(hash1: String, hash2: String, threshold: Int = 10): String {
        // When omitted, threshold defaults to 10 and is passed unchanged to the native comparison.
        if (!isInitialized) return "{\"success\":false,\"message\":\"未初始化\"}"
        return nativeComparePHash(hash1, hash2, threshold)
    }

    /**
     * 透视变换裁剪
     * @param imagePath 输入图像路径
     * @param outputPath 输出图像路径
     * @param quadPoints 四边形顶点坐标 [x1,y1,x2,y2,x3,y3,x4,y4]
     * @return JSON 结果
     */
    fun perspectiveCrop(imagePath: String, outputPath: String, quadPoints: FloatArray): String {
        if (!isInitialized) return "{\"success\":false,\"message\":\"未初始化\"}"
        // Four x,y pairs are required, so an array of 6 floats, for example, returns this error
        // before native code runs.
        if (quadPoints.size != 8) return "{\"success\":false,\"message\":\"quadPoints 必须是8个浮点数\"}"
        return nativePerspectiveCrop(imagePath, outputPath, quadPoints)
    }

    /**
     * 设置最小面积比例阈值
     */
    fun setMinAreaRatio(ratio: Float) {
        if (isInitialized) nativeSetMinAreaRatio(ratio)
    }

    /**
     * 修补文字区域
     * @param imagePath 输入图像路径
     * @param outputPath 输出图像路径
     * @param textBoxes 文字框坐标数组
     * @return 修复结果
     */
    fun inpaintTextRegions(
        imagePath: String,
        outputPath: String,
        textBoxes: Array<IntArray>
    ): String {
        if (!isInitialized) return "{\"success\":false,\"message\":\"未初始化\"}"
        // An empty array returns an error here, but the length of each inner box array is not
        // checked on this side.
        if (textBoxes.isEmpty()) return "{\"success\":false,\"message\":\"textBoxes 为空\"}"
        return nativeInpaintTextRegions(imagePath, outputPath, textBoxes)
    }

    // ==================== JNI ====================
    private external fun nativeInit(): Boolean
    private external fun nativeRelease()
    private external fun nativeResetFrameProcessor()
    private external fun nativeCalcFrameDiff(imagePath: String): String
    private external fun nativeCalcBlurScore(imagePath: String): String
    private external fun nativeDetectPage(imagePath: String): String
    private external fun nativeComputePHash(imagePath: String): String
    private external fun nativeComparePHash(hash1: String, hash2: String, threshold: Int): String
    private external fun nativePerspectiveCrop(imagePath: String, outputPath: String, quadPoints: FloatArray): String
    private external fun nativeSetMinAreaRatio(ratio: Float)
    private external fun nativeInpaintTextRegions(imagePath: String, outputPath: String, textBoxes: Array<IntArray>): String
}
