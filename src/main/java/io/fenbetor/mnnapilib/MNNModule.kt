/*
 * Wraps a native MNN module handle for tensor-in, tensor-out inference. Callers pass inputs keyed
 * by name; forward and forwardMulti lay them out in the order of inputNames, flag the names listed
 * in intInputs, and call the native side while holding one lock shared by every instance.
 * Instances come only from fromFile or fromBuffer, and both reject a zero handle. close releases
 * the handle under the same lock and sets it to zero, so any later forward call fails its check.
 */
package io.fenbetor.mnnapilib

import com.taobao.android.mnn.MNNModuleNative
import kotlin.jvm.JvmStatic

/**
 * 通用 MNN 模块封装。
 *
 * 可用于加载和运行任意 MNN 模型，适用于纯张量输入输出的推理场景。
 */
class MNNModule private constructor(
    private var handle: Long,
    private val inputNames: List<String>,
    private val outputNames: List<String>,
    private val intInputs: Set<String>,
) : AutoCloseable {

    /**
     * 前向推理
     * @param inputs 输入名 → (FloatArray, shape IntArray)
     * @return (FloatArray, outputShape IntArray)
     */
    fun forward(inputs: Map<String, Pair<FloatArray, IntArray>>): Pair<FloatArray, IntArray> {
        // Fails fast before any arrays are built; the check is repeated inside the lock because
        // close may run in between.
        check(handle != 0L) { "Module released" }
        MNNSecureLoader.enforce()

        // Slot i of these parallel arrays always matches inputNames[i], and keys in inputs that
        // are not in inputNames are ignored.
        val n = inputNames.size
        val inputDataArr = Array(n) { FloatArray(0) }
        val inputDims = Array(n) { IntArray(0) }
        val intMask = BooleanArray(n)

        for (i in inputNames.indices) {
            val name = inputNames[i]
            // A missing input throws here, before the native call.
            val (data, shape) = inputs[name] ?: throw IllegalArgumentException("Missing input: $name")
            inputDataArr[i] = data
            inputDims[i] = shape
            // Only names listed in intInputs are flagged; their data is still handed over as a
            // FloatArray.
            intMask[i] = intInputs.contains(name)
        }

        // Slots still at -1 are dropped afterwards, so [1, 80, 200] followed by five -1 gives
        // shape [1, 80, 200].
        val outDims = IntArray(MAX_OUT_DIMS) { -1 }
        // The lock lives in the companion object, so inference runs one call at a time across all
        // modules, and this check catches a close that happened after the first check.
        val result = synchronized(INFER_LOCK) {
            check(handle != 0L) { "Module released" }
            MNNModuleNative.nativeForward(handle, inputDataArr, inputDims, intMask, outDims)
        } ?: throw RuntimeException("MNN forward failed")

        // Only -1 placeholders are dropped; a real dimension of 0 is kept, since 0 >= 0.
        val outShape = outDims.filter { it >= 0 }.toIntArray()
        return result to outShape
    }

    fun forwardMulti(inputs: Map<String, Pair<FloatArray, IntArray>>): List<Pair<FloatArray, IntArray>> {
        check(handle != 0L) { "Module released" }
        MNNSecureLoader.enforce()

        val n = inputNames.size
        val inputDataArr = Array(n) { FloatArray(0) }
        val inputDims = Array(n) { IntArray(0) }
        val intMask = BooleanArray(n)

        for (i in inputNames.indices) {
            val name = inputNames[i]
            val (data, shape) = inputs[name] ?: throw IllegalArgumentException("Missing input: $name")
            inputDataArr[i] = data
            inputDims[i] = shape
            intMask[i] = intInputs.contains(name)
        }

        // Each output name gets its own eight-slot shape array, filled with -1 in the same way as
        // forward.
        val outDims = Array(outputNames.size) { IntArray(MAX_OUT_DIMS) { -1 } }
        val results = synchronized(INFER_LOCK) {
            check(handle != 0L) { "Module released" }
            MNNModuleNative.nativeForwardMulti(handle, inputDataArr, inputDims, intMask, outDims)
        } ?: throw RuntimeException("MNN forwardMulti failed")

        // The i-th returned array is paired with outDims[i], following the order of outputNames.
        return results.mapIndexed { i, data ->
            data to outDims[i].filter { it >= 0 }.toIntArray()
        }
    }

    /**
     * Calling close again does nothing, and the shared lock keeps the release from running during
     * a forward call.
     */
    override fun close() {
        synchronized(INFER_LOCK) {
            if (handle != 0L) {
                MNNModuleNative.nativeReleaseModule(handle)
                handle = 0
            }
        }
    }

    companion object {
        /** 推理加锁 */
        val INFER_LOCK = Object()

        /**
         * Output rank is limited to this many dimension slots.
         */
        private const val MAX_OUT_DIMS = 8
        /** 默认前向类型：CPU */
        const val FORWARD_CPU = 0
        /** 前向类型：OpenCL */
        const val FORWARD_OPENCL = 3
        /** 前向类型：Vulkan */
        const val FORWARD_VULKAN = 7
        /** 默认内存模式 */
        const val MEMORY_NORMAL = 0
        /** 高内存模式 */
        const val MEMORY_HIGH = 1
        /** 低内存模式 */
        const val MEMORY_LOW = 2
        /** 默认精度模式 */
        const val PRECISION_NORMAL = 0
        /** 高精度模式 */
        const val PRECISION_HIGH = 1
        /** 低精度模式 */
        const val PRECISION_LOW = 2
        /** 默认功耗模式 */
        const val POWER_NORMAL = 0
        /** 高功耗模式 */
        const val POWER_HIGH = 1
        /** 低功耗模式 */
        const val POWER_LOW = 2

        /**
         * 从文件路径加载 MNN 模型
         */
        @JvmStatic
        fun fromFile(
            modelPath: String,
            inputNames: List<String>,
            outputNames: List<String>,
            forwardType: Int = FORWARD_CPU,
            numThread: Int = 4,
            precision: Int = PRECISION_LOW,
            memory: Int = MEMORY_LOW,
            power: Int = POWER_NORMAL,
            intInputs: Set<String> = emptySet(),
        ): MNNModule {
            // The name lists are passed in order, and the same lists decide input order in
            // forward.
            val h = MNNModuleNative.nativeCreateModule(
                modelPath,
                inputNames.toTypedArray(),
                outputNames.toTypedArray(),
                forwardType, numThread, precision, memory, power
            )
            // A zero handle means loading failed, so no instance is ever built around it.
            if (h == 0L) throw RuntimeException("Failed to load MNN module: $modelPath")
            return MNNModule(h, inputNames, outputNames, intInputs)
        }

        /**
         * 从字节数组加载 MNN 模型
         */
        @JvmStatic
        fun fromBuffer(
            buffer: ByteArray,
            inputNames: List<String>,
            outputNames: List<String>,
            forwardType: Int = FORWARD_CPU,
            numThread: Int = 4,
            precision: Int = PRECISION_LOW,
            memory: Int = MEMORY_LOW,
            power: Int = POWER_NORMAL,
            intInputs: Set<String> = emptySet(),
        ): MNNModule {
            // Works like fromFile, but loads from the bytes in buffer instead of a path.
            val h = MNNModuleNative.nativeCreateModuleFromBuffer(
                buffer,
                inputNames.toTypedArray(),
                outputNames.toTypedArray(),
                forwardType, numThread, precision, memory, power
            )
            if (h == 0L) throw RuntimeException("Failed to load MNN module from buffer")
            return MNNModule(h, inputNames, outputNames, intInputs)
        }
    }
}
