/*
 * Turns an image of a math formula into a LaTeX string using an ONNX Runtime encoder and decoder
 * plus a vocabulary read from a tokenizer JSON. Construction loads both sessions and the
 * vocabulary, from files or from in-memory data, and does so only after MfrAuthNative.enforce()
 * passes. recognize runs four steps in order: preprocessImage, encode, a greedy decode loop that
 * feeds the encoder output to the decoder at every step, and decodeTokens. It packs the timings
 * and per-token confidences into an MFRResult. recognize owns the encoder output tensor and closes
 * it when decoding ends, while close releases both sessions.
 */
package io.fenbetor.mfrlib

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONObject

/**
 * Math Formula Recognition Engine (数学公式识别引擎)
 *
 * 将图片中的数学公式转换为 LaTeX 代码。
 *
 * 使用示例：
 * ```kotlin
 * val engine = MFREngine(
 *     context,
 *     encoderPath = "/sdcard/encoder_model.onnx",
 *     decoderPath = "/sdcard/decoder_model.onnx",
 *     tokenizerPath = "/sdcard/tokenizer.json"
 * )
 *
 * val result = engine.recognize("/sdcard/formula.jpg")
 * println("LaTeX: ${result.latex}")
 * println("置信度: ${result.confidence}")
 *
 * engine.close()
 * ```
 */
class MFREngine(
    private val context: Context,
    private val encoderPath: String? = null,
    private val decoderPath: String? = null,
    private val tokenizerPath: String? = null,
    private val encoderBytes: ByteArray? = null,
    private val decoderBytes: ByteArray? = null,
    private val tokenizerJson: String? = null,
    private val maxLength: Int = 1024,
    private val threshold: Float = 0.88f
) {
    /**
     * Shared ONNX Runtime environment, used both to create the two sessions and to build every
     * input tensor.
     */
    private val env: OrtEnvironment = OrtEnvironment.getEnvironment()
    private val encoder: OrtSession
    private val decoder: OrtSession
    /**
     * Read once at construction; decode matches these names by substring to decide which tensor
     * each decoder input receives.
     */
    private val decoderInputNames: Set<String>
    /**
     * Maps token text to id; its size also serves as the width of one logits row in decode.
     */
    private val vocab: Map<String, Long>
    private val idToToken: Map<Long, String>

    /**
     * Filled from the vocabulary when the special token string is present, otherwise from fixed
     * fallback ids.
     */
    private val bosTokenId: Long
    private val eosTokenId: Long
    private val padTokenId: Long
    private val unkTokenId: Long

    companion object {
        private const val TAG = "MFREngine"
        private const val IMAGE_SIZE = 384
        private const val IMAGE_CHANNELS = 3
    }

    /**
     * 使用文件路径创建引擎
     */
    constructor(
        context: Context,
        encoderPath: String,
        decoderPath: String,
        tokenizerPath: String,
        maxLength: Int = 1024,
        threshold: Float = 0.88f
    ) : this(
        context = context,
        encoderPath = encoderPath,
        decoderPath = decoderPath,
        tokenizerPath = tokenizerPath,
        encoderBytes = null,
        decoderBytes = null,
        tokenizerJson = null,
        maxLength = maxLength,
        threshold = threshold
    )

    /**
     * 使用内存数据创建引擎
     */
    constructor(
        context: Context,
        encoderBytes: ByteArray,
        decoderBytes: ByteArray,
        tokenizerJson: String,
        maxLength: Int = 1024,
        threshold: Float = 0.88f
    ) : this(
        context = context,
        encoderPath = null,
        decoderPath = null,
        tokenizerPath = null,
        encoderBytes = encoderBytes,
        decoderBytes = decoderBytes,
        tokenizerJson = tokenizerJson,
        maxLength = maxLength,
        threshold = threshold
    )

    init {
        // Construction fails with SecurityException unless MfrAuthNative.enforce() returns true;
        // recognize repeats the same check.
        if (!MfrAuthNative.enforce()) {
            throw SecurityException("Unauthorized app")
        }
        Log.i(TAG, "📦 初始化 MFR 引擎...")
        Log.i(TAG, "   MaxLength: $maxLength")
        Log.i(TAG, "   Threshold: $threshold")

        // Memory mode needs all three in-memory values. If any is null, all three paths must be
        // non-null, or require throws IllegalArgumentException. When both sets are given, the
        // in-memory data wins.
        val useBytes = encoderBytes != null && decoderBytes != null && tokenizerJson != null
        require(useBytes || (encoderPath != null && decoderPath != null && tokenizerPath != null)) {
            "必须提供文件路径或内存数据（encoderBytes/decoderBytes/tokenizerJson）"
        }

        // One options object serves both sessions: 4 threads within an operator, 2 across
        // operators, and all graph optimizations.
        val sessionOptions = OrtSession.SessionOptions().apply {
            setIntraOpNumThreads(4)
            setInterOpNumThreads(2)
            setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
        }

        Log.i(TAG, "   加载 Encoder...")
        encoder = if (useBytes) {
            Log.i(TAG, "   从内存加载 Encoder (${encoderBytes!!.size} bytes)")
            env.createSession(encoderBytes, sessionOptions)
        } else {
            Log.i(TAG, "   从文件加载 Encoder: $encoderPath")
            // Checking existence first makes a missing file raise IllegalArgumentException naming
            // the path.
            require(File(encoderPath!!).exists()) { "Encoder 模型不存在: $encoderPath" }
            env.createSession(encoderPath, sessionOptions)
        }
        Log.i(TAG, "   ✅ Encoder 加载成功")

        Log.i(TAG, "   加载 Decoder...")
        decoder = if (useBytes) {
            Log.i(TAG, "   从内存加载 Decoder (${decoderBytes!!.size} bytes)")
            env.createSession(decoderBytes, sessionOptions)
        } else {
            Log.i(TAG, "   从文件加载 Decoder: $decoderPath")
            require(File(decoderPath!!).exists()) { "Decoder 模型不存在: $decoderPath" }
            env.createSession(decoderPath, sessionOptions)
        }
        Log.i(TAG, "   ✅ Decoder 加载成功")

        decoderInputNames = decoder.inputNames
        Log.i(TAG, "   Decoder 输入名称: $decoderInputNames")

        Log.i(TAG, "   加载 Tokenizer...")
        val json = if (useBytes) {
            Log.i(TAG, "   从内存加载 Tokenizer (${tokenizerJson!!.length} chars)")
            tokenizerJson
        } else {
            Log.i(TAG, "   从文件加载 Tokenizer: $tokenizerPath")
            require(File(tokenizerPath!!).exists()) { "Tokenizer 不存在: $tokenizerPath" }
            File(tokenizerPath).readText()
        }

        val tokenizerData = JSONObject(json)
        // Expects the Hugging Face tokenizer.json layout, where model.vocab maps each token string
        // to its id; getJSONObject throws JSONException if either key is absent.
        val vocabData = tokenizerData.getJSONObject("model").getJSONObject("vocab")
        val vocabMap = mutableMapOf<String, Long>()
        val idToTokenMap = mutableMapOf<Long, String>()
        // If two tokens share an id, the one iterated last wins in idToToken, while both stay in
        // vocab.
        vocabData.keys().forEach { token ->
            val id = vocabData.getLong(token)
            vocabMap[token] = id
            idToTokenMap[id] = token
        }
        vocab = vocabMap
        idToToken = idToTokenMap
        bosTokenId = vocab["<s>"] ?: 2L
        eosTokenId = vocab["</s>"] ?: 1L
        padTokenId = vocab["<pad>"] ?: 0L
        unkTokenId = vocab["<unk>"] ?: 3L
        Log.i(TAG, "   ✅ Tokenizer 加载成功")
        Log.i(TAG, "   词汇表大小: ${vocab.size}")
        Log.i(TAG, "   BOS: $bosTokenId, EOS: $eosTokenId")
        Log.i(TAG, "✅ MFR 引擎初始化完成")
    }

    /**
     * 识别单张图片中的数学公式
     *
     * @param imagePath 图片路径
     * @return 识别结果 MFRResult
     */
    fun recognize(imagePath: String): MFRResult {
        if (!MfrAuthNative.enforce()) {
            throw SecurityException("Unauthorized app")
        }
        val startTime = System.currentTimeMillis()
        Log.i(TAG, "🔍 识别图片: $imagePath")

        val pixelValues = preprocessImage(imagePath)
        Log.d(TAG, "   预处理完成, shape: [1, 3, $IMAGE_SIZE, $IMAGE_SIZE]")

        val encoderStartTime = System.currentTimeMillis()
        val encoderOutput = encode(pixelValues)
        // Durations are milliseconds divided by 1000, so 1250 ms logs as 1.250 s.
        val encoderDuration = (System.currentTimeMillis() - encoderStartTime) / 1000f
        Log.d(TAG, "   Encoder 完成, 耗时: ${String.format("%.3f", encoderDuration)}s")

        val decoderStartTime = System.currentTimeMillis()
        // The finally block closes the encoder tensor even when decode throws, because encode
        // hands ownership of that tensor to this caller.
        val (tokenIds, confidenceScores) = try {
            decode(encoderOutput)
        } finally {
            encoderOutput.close()
        }
        val decoderDuration = (System.currentTimeMillis() - decoderStartTime) / 1000f
        Log.d(TAG, "   Decoder 完成, tokens: ${tokenIds.size}, 耗时: ${String.format("%.3f", decoderDuration)}s")

        val latex = decodeTokens(tokenIds)
        // Mean of the chosen tokens' probabilities; it is 0 when the very first prediction is EOS
        // or BOS, since no confidence is then recorded.
        val avgConfidence = if (confidenceScores.isNotEmpty()) confidenceScores.average().toFloat() else 0f

        val totalDuration = (System.currentTimeMillis() - startTime) / 1000f
        // tokenCount subtracts one because tokenIds still begins with the BOS id that decode
        // seeded, so scores[i] belongs to tokenIds[i+1].
        val result = MFRResult(
            latex = latex,
            confidence = avgConfidence,
            tokenCount = tokenIds.size - 1,
            inferenceTime = totalDuration,
            scores = confidenceScores.toFloatArray(),
            tokenIds = tokenIds.toLongArray()
        )

        Log.i(TAG, "✅ 识别完成: $latex")
        Log.i(TAG, "   置信度: ${String.format("%.2f%%", avgConfidence * 100)}")
        Log.i(TAG, "   总耗时: ${String.format("%.2f", totalDuration)}s")

        // The threshold only triggers a warning; the result is returned either way.
        if (avgConfidence < threshold) {
            Log.w(TAG, "⚠️  置信度 ${String.format("%.2f%%", avgConfidence * 100)} 低于阈值 ${String.format("%.2f%%", threshold * 100)}")
        }

        return result
    }

    /**
     * 批量识别多张图片
     *
     * @param imagePaths 图片路径列表
     * @return 识别结果列表
     */
    fun recognizeBatch(imagePaths: List<String>): List<MFRResult> {
        Log.i(TAG, "🔍 批量识别: ${imagePaths.size} 张图片")
        val results = mutableListOf<MFRResult>()
        imagePaths.forEachIndexed { index, imagePath ->
            Log.i(TAG, "   处理 ${index + 1}/${imagePaths.size}: $imagePath")
            // Any failure, including a SecurityException from recognize, becomes an empty
            // zero-confidence result, so the output matches imagePaths in size and order.
            try {
                results.add(recognize(imagePath))
            } catch (e: Exception) {
                Log.e(TAG, "   ❌ 识别失败: ${e.message}", e)
                results.add(
                    MFRResult(
                        latex = "",
                        confidence = 0f,
                        tokenCount = 0,
                        inferenceTime = 0f,
                        scores = floatArrayOf(),
                        tokenIds = longArrayOf()
                    )
                )
            }
        }
        return results
    }

    /**
     * 图片预处理
     */
    private fun preprocessImage(imagePath: String): FloatArray {
        // decodeFile returns null for unreadable or non-image files, and that null becomes an
        // IllegalArgumentException.
        val bitmap = BitmapFactory.decodeFile(imagePath)
            ?: throw IllegalArgumentException("无法读取图像: $imagePath")

        // The image is stretched to 384×384 with bilinear filtering, so its aspect ratio is not
        // kept.
        val resized = Bitmap.createScaledBitmap(bitmap, IMAGE_SIZE, IMAGE_SIZE, true)
        val pixelCount = IMAGE_SIZE * IMAGE_SIZE
        val pixelValues = FloatArray(IMAGE_CHANNELS * pixelCount)

        val pixels = IntArray(pixelCount)
        resized.getPixels(pixels, 0, IMAGE_SIZE, 0, 0, IMAGE_SIZE, IMAGE_SIZE)

        // Mean and std of 0.5 map channel values from [0,1] to [-1,1]: 255 gives 1.0, 0 gives
        // -1.0, and 128 gives about 0.004.
        val mean = 0.5f
        val std = 0.5f

        // Writes planar CHW order: the red plane first, green at offset pixelCount (147456), then
        // blue at 2*pixelCount. For example, pixel y=1, x=2 lands at indices 386, 147842 and
        // 295298.
        for (y in 0 until IMAGE_SIZE) {
            for (x in 0 until IMAGE_SIZE) {
                val pixel = pixels[y * IMAGE_SIZE + x]
                // getPixels yields packed ARGB ints; the alpha byte is dropped.
                val r = ((pixel shr 16) and 0xFF) / 255f
                val g = ((pixel shr 8) and 0xFF) / 255f
                val b = (pixel and 0xFF) / 255f

                pixelValues[y * IMAGE_SIZE + x] = ((r - mean) / std)
                pixelValues[pixelCount + y * IMAGE_SIZE + x] = ((g - mean) / std)
                pixelValues[2 * pixelCount + y * IMAGE_SIZE + x] = ((b - mean) / std)
            }
        }

        // createScaledBitmap may return the source bitmap itself when the size already matches,
        // and this identity check keeps that bitmap from being recycled twice.
        if (bitmap !== resized) {
            bitmap.recycle()
        }
        resized.recycle()

        return pixelValues
    }

    /**
     * Encoder 推理
     */
    private fun encode(pixelValues: FloatArray): OnnxTensor {
        // Direct buffer in native byte order, 4 bytes per float, rewound so the tensor reads from
        // position 0.
        val buffer = ByteBuffer.allocateDirect(pixelValues.size * 4).order(ByteOrder.nativeOrder())
        val floatBuffer = buffer.asFloatBuffer()
        floatBuffer.put(pixelValues)
        floatBuffer.rewind()

        val tensorShape = longArrayOf(1, IMAGE_CHANNELS.toLong(), IMAGE_SIZE.toLong(), IMAGE_SIZE.toLong())
        val tensor = OnnxTensor.createTensor(env, floatBuffer, tensorShape)
        // Only the encoder's first input and first output are used.
        val inputName = encoder.inputNames.first()
        val outputs = encoder.run(mapOf(inputName to tensor))
        val encoderHiddenStates = outputs[encoder.outputNames.first()].get() as OnnxTensor
        // Every other output is closed here; the kept tensor stays open for the caller to close.
        outputs.forEach { if (it.value !== encoderHiddenStates) it.value.close() }

        tensor.close()
        return encoderHiddenStates
    }

    /**
     * Decoder 推理（自回归生成）
     */
    private fun decode(encoderHiddenStates: OnnxTensor): Pair<List<Long>, List<Float>> {
        // Starts from BOS alone and appends one token per step. The whole prefix is re-run each
        // time with no cache, for at most maxLength decoder runs.
        var inputIds = mutableListOf(bosTokenId)
        var attentionMask = mutableListOf(1L)
        val confidences = mutableListOf<Float>()

        for (step in 0 until maxLength) {
            val inputIdsArray = inputIds.toLongArray()
            val attentionMaskArray = attentionMask.toLongArray()
            val inputIdsShape = longArrayOf(1, inputIds.size.toLong())
            val attentionMaskShape = longArrayOf(1, attentionMask.size.toLong())

            // 8 bytes per long, rewound to position 0 like the pixel buffer.
            val inputIdsBuffer = ByteBuffer.allocateDirect(inputIdsArray.size * 8).order(ByteOrder.nativeOrder())
            val inputIdsLongBuffer = inputIdsBuffer.asLongBuffer()
            inputIdsLongBuffer.put(inputIdsArray)
            inputIdsLongBuffer.rewind()

            val attentionMaskBuffer = ByteBuffer.allocateDirect(attentionMaskArray.size * 8).order(ByteOrder.nativeOrder())
            val attentionMaskLongBuffer = attentionMaskBuffer.asLongBuffer()
            attentionMaskLongBuffer.put(attentionMaskArray)
            attentionMaskLongBuffer.rewind()

            val inputIdsTensor = OnnxTensor.createTensor(env, inputIdsLongBuffer, inputIdsShape)
            val attentionMaskTensor = OnnxTensor.createTensor(env, attentionMaskLongBuffer, attentionMaskShape)

            val decoderInputs = mutableMapOf<String, OnnxTensor>()
            // The order of the checks matters. A name containing input_ids, in any case, gets the
            // ids. Otherwise attention or mask (case-sensitive) gets the mask, so
            // encoder_attention_mask receives the mask. Otherwise encoder or hidden gets the
            // encoder output. Names matching none are left out.
            decoderInputNames.forEach { name ->
                when {
                    name.contains("input_ids", ignoreCase = true) -> decoderInputs[name] = inputIdsTensor
                    name.contains("attention") || name.contains("mask") -> decoderInputs[name] = attentionMaskTensor
                    name.contains("encoder") || name.contains("hidden") -> decoderInputs[name] = encoderHiddenStates
                }
            }

            val decoderOutputs = decoder.run(decoderInputs)
            // The decoder must expose an output named logits.
            val logits = (decoderOutputs["logits"]?.get() as? OnnxTensor)
                ?: throw IllegalStateException("Decoder 输出为空")

            val logitsBuffer = logits.floatBuffer
            val logitsArray = FloatArray(logitsBuffer.remaining())
            logitsBuffer.get(logitsArray)

            val vocabSize = vocab.size
            // Logits are read as a flat [1, seq, vocabSize] array, and only the last position
            // predicts the next token. With 3 ids and 1000 vocabulary entries, the slice runs from
            // 2000 until 3000.
            val lastLogitsStart = (inputIds.size - 1) * vocabSize
            val lastLogits = logitsArray.sliceArray(lastLogitsStart until (lastLogitsStart + vocabSize))
            val probs = softmax(lastLogits)
            // Greedy choice: the index of the highest probability is taken as the token id, and
            // ties go to the lowest index.
            val nextTokenId = probs.indices.maxByOrNull { probs[it] } ?: break
            val confidence = probs[nextTokenId]

            // Per-step inputs and outputs are closed here, while encoderHiddenStates is reused
            // across steps and left open.
            inputIdsTensor.close()
            attentionMaskTensor.close()
            decoderOutputs.close()

            // Predicting EOS or BOS ends generation without appending that token or its
            // confidence.
            when (nextTokenId.toLong()) {
                eosTokenId, bosTokenId -> break
                else -> {
                    inputIds.add(nextTokenId.toLong())
                    attentionMask.add(1)
                    confidences.add(confidence)
                }
            }
        }

        // inputIds still begins with BOS, so it holds one more entry than confidences.
        return Pair(inputIds, confidences)
    }

    private fun softmax(logits: FloatArray): FloatArray {
        // Subtracting the max keeps exp from overflowing and leaves the result unchanged. For
        // example, logits [2,1,0] give exp [1,0.368,0.135], a sum of 1.503, and probabilities
        // [0.665,0.245,0.090].
        val max = logits.maxOrNull() ?: 0f
        val exp = logits.map { kotlin.math.exp((it - max).toDouble()).toFloat() }
        val sum = exp.sum()
        return exp.map { it / sum }.toFloatArray()
    }

    private fun decodeTokens(tokenIds: List<Long>): String {
        val tokens = mutableListOf<String>()
        for (id in tokenIds) {
            when (id) {
                // Special ids and ids missing from idToToken are dropped, while the unknown id is
                // kept as its token text.
                bosTokenId, eosTokenId, padTokenId -> continue
                else -> {
                    val token = idToToken[id] ?: continue
                    // Ġ is the byte-level BPE marker for a leading space; the cleaned tokens are
                    // then joined with no separator.
                    val cleanedToken = token.replace("Ġ", " ")
                    tokens.add(cleanedToken)
                }
            }
        }
        return tokens.joinToString("")
    }

    /**
     * 释放资源
     */
    fun close() {
        Log.i(TAG, "🗑️ 释放 MFR 引擎...")
        // Both sessions are closed inside one try; any error is logged, not rethrown.
        try {
            encoder.close()
            decoder.close()
        } catch (e: Exception) {
            Log.e(TAG, "释放资源时出错", e)
        }
        Log.i(TAG, "✅ MFR 引擎已释放")
    }
}
