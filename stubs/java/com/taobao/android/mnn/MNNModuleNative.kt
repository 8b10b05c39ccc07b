// Stand-in for the MNN JNI module wrapper (engine, not served anywhere): opens the model it is given and answers each output with the shape the callers read, computed from the inputs.
package com.taobao.android.mnn

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

object MNNModuleNative {
    private class Module(val inputs: List<String>, val outputs: List<String>)

    private val modules = ConcurrentHashMap<Long, Module>()
    private val nextHandle = AtomicLong(1)

    private fun open(bytes: ByteArray?, ins: Array<String>, outs: Array<String>): Long {
        if (bytes == null || bytes.isEmpty()) return 0L
        val h = nextHandle.getAndIncrement()
        modules[h] = Module(ins.toList(), outs.toList())
        return h
    }

    @JvmStatic
    fun nativeCreateModule(path: String, ins: Array<String>, outs: Array<String>, forwardType: Int, numThread: Int,
                           precision: Int, memory: Int, power: Int): Long =
        open(File(path).takeIf { it.isFile }?.readBytes(), ins, outs)

    @JvmStatic
    fun nativeCreateModuleFromBuffer(buffer: ByteArray, ins: Array<String>, outs: Array<String>, forwardType: Int,
                                     numThread: Int, precision: Int, memory: Int, power: Int): Long =
        open(buffer, ins, outs)

    @JvmStatic
    fun nativeReleaseModule(handle: Long) {
        modules.remove(handle)
    }

    @JvmStatic
    fun nativeForward(handle: Long, data: Array<FloatArray>, dims: Array<IntArray>, intMask: BooleanArray,
                      outDims: IntArray): FloatArray? {
        val m = modules[handle] ?: return null
        val (out, shape) = output(m, 0, data, dims)
        shape.copyInto(outDims)
        return out
    }

    @JvmStatic
    fun nativeForwardMulti(handle: Long, data: Array<FloatArray>, dims: Array<IntArray>, intMask: BooleanArray,
                           outDims: Array<IntArray>): Array<FloatArray>? {
        val m = modules[handle] ?: return null
        return Array(m.outputs.size) { i ->
            val (out, shape) = output(m, i, data, dims)
            shape.copyInto(outDims[i])
            out
        }
    }

    private fun output(m: Module, i: Int, data: Array<FloatArray>, dims: Array<IntArray>): Pair<FloatArray, IntArray> {
        fun input(name: String) = m.inputs.indexOf(name).takeIf { it >= 0 }?.let { data[it] to dims[it] }
        val name = m.outputs[i]
        return when {
            // 版面检测：image 中暗像素的外接框作为一个 text 框（DocLayout 类别 2，PP-DocLayoutV3 类别 22），坐标按 scale_factor 还原到原图
            name == "fetch_name_0" -> detectDark(input("image")!!, input("scale_factor")!!.first, m.inputs.contains("im_shape"))
            // PP-DocLayoutV3 掩码：[N,200,200]，框内为 1
            name == "fetch_name_2" -> maskDark(input("image")!!)
            // UVDoc：恒等采样网格 [1,2,45,31]，取值 [-1,1]
            name == "output" -> FloatArray(2 * 45 * 31) { k ->
                val c = k / (45 * 31); val y = (k / 31) % 45; val x = k % 31
                if (c == 0) x * 2f / 30 - 1 else y * 2f / 44 - 1
            } to intArrayOf(1, 2, 45, 31)
            // 时长：每个有效字符 0.1 秒
            name == "duration" -> {
                val (mask, d) = input("text_mask")!!
                val b = d[0]; val len = mask.size / b
                FloatArray(b) { r -> (0 until len).sumOf { mask[r * len + it].toDouble() }.toFloat() * 0.1f } to intArrayOf(b)
            }
            // 对齐注意力 [1, 16 头, T, L]：各头均按比例单调对齐
            name.startsWith("align_attn") -> {
                val t = input("latent_mask")!!.second.last(); val l = input("text_mask")!!.second.last()
                FloatArray(16 * t * l) { k -> if ((k % l) == (k / l % t) * l / t) 1f else 0f } to intArrayOf(1, 16, t, l)
            }
            name == "hidden512" -> FloatArray(512 * input("latent_mask")!!.second.last()) to
                intArrayOf(1, 512, input("latent_mask")!!.second.last())
            // 声码器：每个潜变量帧 3072 个采样，幅度取该帧均值
            name == "wav_tts" -> {
                val (lat, d) = input("latent")!!
                val t = d[2]
                FloatArray(t * 3072) { k ->
                    val f = k / 3072
                    (0 until d[1]).sumOf { lat[it * t + f].toDouble() }.toFloat() / d[1] * 0.1f
                } to intArrayOf(1, t * 3072)
            }
            // 其余输出（text_emb、denoised_latent）：原样回传第一个输入
            else -> data[0].copyOf() to dims[0].copyOf()
        }
    }

    /** image: [1,3,H,W]（ImageNet 归一化）；亮度低于 0.5 的像素视为内容 */
    private fun darkBox(image: Pair<FloatArray, IntArray>): IntArray? {
        val (px, d) = image
        val h = d[2]; val w = d[3]; val n = h * w
        var x1 = w; var y1 = h; var x2 = -1; var y2 = -1
        for (y in 0 until h) for (x in 0 until w) {
            val i = y * w + x
            val lum = (px[i] * 0.229f + 0.485f + px[n + i] * 0.224f + 0.456f + px[2 * n + i] * 0.225f + 0.406f) / 3
            if (lum < 0.5f) { x1 = minOf(x1, x); y1 = minOf(y1, y); x2 = maxOf(x2, x); y2 = maxOf(y2, y) }
        }
        return if (x2 < 0) null else intArrayOf(x1, y1, x2 + 1, y2 + 1, w, h)
    }

    private fun detectDark(image: Pair<FloatArray, IntArray>, scale: FloatArray, withOrder: Boolean): Pair<FloatArray, IntArray> {
        val stride = if (withOrder) 7 else 6
        val b = darkBox(image) ?: return FloatArray(0) to intArrayOf(0, stride)
        val sy = scale[0]; val sx = scale[1]
        val row = floatArrayOf(if (withOrder) 22f else 2f, 1f, b[0] / sx, b[1] / sy, b[2] / sx, b[3] / sy, 0f)
        return row.copyOf(stride) to intArrayOf(1, stride)
    }

    private fun maskDark(image: Pair<FloatArray, IntArray>): Pair<FloatArray, IntArray> {
        val b = darkBox(image) ?: return FloatArray(0) to intArrayOf(0, 200, 200)
        val w = b[4]; val h = b[5]
        return FloatArray(200 * 200) { k ->
            val x = (k % 200) * w / 200; val y = (k / 200) * h / 200
            if (x >= b[0] && x < b[2] && y >= b[1] && y < b[3]) 1f else 0f
        } to intArrayOf(1, 200, 200)
    }
}
