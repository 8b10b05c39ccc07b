/*
 * Transcribes a 16-bit, 16 kHz PCM WAV file offline. It parses the RIFF header, then streams the
 * data chunk in one-second reads through a VAD engine. For each speech segment the VAD reports, it
 * re-reads that span from the file with padding and hands it to the ASR engine. Engines are
 * created lazily by ensureModelsLoaded and freed by release. A running flag allows one transcribe
 * per instance at a time, and a cancelled flag is polled between reads and between segments.
 */
package io.fenbetor.recordlib.asr.sherpa

import android.content.Context
import android.util.Log
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 真离线 — 文件转写引擎
 *
 * ASR 模型与 VAD 模型可配置（通过 setModelConfig / setVadModel 设置），
 * 同一时间只允许一个 transcribe() 运行。
 * WAV 要求：16-bit PCM，Sample rate = 16000 Hz
 *
 * 用法：
 * ```
 * val t = SherpaFileTranscriber(context)
 * t.setModelConfig(paraformerZhConfig)
 * val result = t.transcribe("audio.wav")
 * ```
 */
class SherpaFileTranscriber(
    private val context: Context
) {
    companion object {
        private const val TAG = "SherpaFileTranscriber"
        private const val SAMPLE_RATE = 16000
        /**
         * Frames per streaming read, so each read covers one second at 16000 Hz; the byte buffer
         * is this times channels times 2.
         */
        private const val READ_CHUNK_SAMPLES = 16000
        /**
         * 30 s at 16000 Hz is 480000 samples; recognizeSegment keeps only the first 480000 samples
         * of anything longer.
         */
        private const val MAX_SEGMENT_SAMPLES = 30 * SAMPLE_RATE
    }

    /**
     * Stays null until setModelConfig is called; ensureModelsLoaded throws if it is still null.
     */
    private var modelConfig: OfflineRecognizerConfig? = null

    /**
     * Read only when the VAD engine is created, so a change has no effect on an already loaded
     * engine until release drops it.
     */
    private var vadAssetPath: String = "silero_vad.onnx"
    private var vadFromAsset: Boolean = true

    private var vadMinSilenceMs: Int = 900
    private var vadMinSpeechMs: Int = 250
    private var vadMaxSpeechSec: Float = 20.0f

    /**
     * Both engines are built on demand in ensureModelsLoaded and set back to null by release.
     */
    private var asr: SherpaAsrEngine? = null
    private var vad: SherpaVadEngine? = null

    /**
     * Cleared at the start of every transcribe, so a cancel issued before the call starts does not
     * abort it.
     */
    private val cancelled = AtomicBoolean(false)
    private val running = AtomicBoolean(false)
    private val lifecycleLock = Any()

    fun setModelConfig(config: OfflineRecognizerConfig) {
        // Only the ASR engine is dropped, and only when the new config is unequal to the old one,
        // so the next ensureModelsLoaded rebuilds it; the VAD engine is kept.
        if (modelConfig != config) {
            asr?.release()
            asr = null
        }
        modelConfig = config
    }

    /** 设置 VAD 模型路径（默认 silero_vad.onnx asset）。 */
    fun setVadModel(
        path: String,
        fromAsset: Boolean = true,
    ) {
        vadAssetPath = path
        vadFromAsset = fromAsset
    }

    /**
     * 设置 VAD 静音/语音参数。
     * 下次加载 VAD 模型时生效。
     */
    fun setVadParams(
        minSilenceMs: Int = 900,
        minSpeechMs: Int = 250,
        maxSpeechSec: Float = 20.0f
    ) {
        vadMinSilenceMs = minSilenceMs
        vadMinSpeechMs = minSpeechMs
        vadMaxSpeechSec = maxSpeechSec
    }

    /** 标记取消，后台转写循环会在下个分片处退出，最终返回取消态结果。 */
    fun cancel() {
        cancelled.set(true)
    }

    /**
     * 执行文件转写。
     *
     * @param wavPath WAV 文件绝对路径
     * @param startMs 跳过前多少毫秒
     * @param onSegment 每识别出一段文字时的回调（在调用线程中触发）
     * @param onProgress 进度回调 0.0 ~ 1.0（在调用线程中触发）
     * @return [TranscribeResult]
     */
    fun transcribe(
        wavPath: String,
        startMs: Long = 0L,
        onSegment: ((TranscribeSegment) -> Unit)? = null,
        onProgress: ((Float) -> Unit)? = null,
    ): TranscribeResult {
        // A second concurrent call throws IllegalStateException instead of waiting.
        if (!running.compareAndSet(false, true)) {
            error("transcribe() already running on this instance")
        }
        cancelled.set(false)
        val beginTime = System.currentTimeMillis()
        try {
            return doTranscribe(wavPath, startMs, onSegment, onProgress, beginTime)
        } finally {
            // Cleared in finally, even when doTranscribe throws, so the wait loop in release can
            // finish.
            running.set(false)
        }
    }

    private fun doTranscribe(
        wavPath: String,
        startMs: Long,
        onSegment: ((TranscribeSegment) -> Unit)?,
        onProgress: ((Float) -> Unit)?,
        beginTime: Long,
    ): TranscribeResult {
        ensureModelsLoaded()

        val wavInfo = readWavHeader(wavPath)
        Log.i(TAG, "WAV: ${wavInfo.sampleRate}Hz, ${wavInfo.numChannels}ch, ${wavInfo.bitsPerSample}-bit, ${wavInfo.durationMs}ms")

        // The channel count is not checked here; any number of channels is averaged down to mono
        // by parsePcmChunk.
        require(wavInfo.bitsPerSample == 16) { "Only 16-bit PCM supported, got ${wavInfo.bitsPerSample}" }
        require(wavInfo.sampleRate == SAMPLE_RATE) { "WAV sample rate must be 16000 Hz, got ${wavInfo.sampleRate} Hz. Please resample first." }

        val totalDurationMs = wavInfo.durationMs
        // Clamped to the file length, for example startMs -5 becomes 0, and 90000 on a 60000 ms
        // file becomes 60000.
        val skipMs = startMs.coerceAtLeast(0).coerceAtMost(totalDurationMs)
        val segments = mutableListOf<TranscribeSegment>()

        val checkedVad = vad!!
        // Clears state left from the previous run; segment.start is treated as a frame offset from
        // the skip point.
        checkedVad.reset()

        // Counted in frames, for example 64000 data bytes in stereo gives 16000.
        val totalSamples = wavInfo.dataSize / (wavInfo.numChannels * 2L)
        // For example, 1500 ms gives 24000 frames.
        val skipSamples = (skipMs * SAMPLE_RATE) / 1000

        RandomAccessFile(wavPath, "r").use { raf ->
            val skipBytes = skipSamples.toLong() * 2L * wavInfo.numChannels
            raf.seek(wavInfo.dataOffset + skipBytes)
            // Used only as the progress denominator.
            val remainingBytes = wavInfo.dataSize - skipBytes
            var totalRead = 0L

            val buffer = ByteArray(READ_CHUNK_SAMPLES * wavInfo.numChannels * 2)
            while (!cancelled.get()) {
                val n = raf.read(buffer)
                if (n <= 0) break
                totalRead += n

                val samples = parsePcmChunk(buffer, n, wavInfo.numChannels)
                // Returns the speech segments the VAD has completed so far, possibly none.
                val streamingSegments = checkedVad.acceptStreaming(samples)
                for (segment in streamingSegments) {
                    if (cancelled.get()) break
                    val segStartSample = skipSamples + segment.start
                    val segEndSample = segStartSample + segment.samples.size

                    // The margin is 1600 frames (100 ms). The start is padded by 100 ms and the
                    // end by 500 ms, clamped to the file. A segment at 32000..48000 is read as
                    // 30400..56000, which is 25600 frames.
                    val marginSamples = (SAMPLE_RATE * 0.1).toLong()
                    val segStartWithMargin = (segStartSample - marginSamples).coerceAtLeast(0)
                    val segEndWithMargin = (segEndSample + marginSamples * 5).coerceAtMost(totalSamples)
                    // readWavSamples restores the file pointer, so the next streaming read
                    // continues where it stopped.
                    val segSamples = readWavSamples(raf, wavInfo, segStartWithMargin, (segEndWithMargin - segStartWithMargin).toInt())

                    // Reported times use the unpadded bounds, for example 32000 frames becomes
                    // 2000 ms.
                    val segStartMs = (segStartSample * 1000L) / SAMPLE_RATE
                    val segEndMs = (segEndSample * 1000L) / SAMPLE_RATE

                    val text = recognizeSegment(segSamples)

                    // recognizeSegment returns an empty string on failure, so failed segments are
                    // dropped here.
                    if (text.isNotEmpty()) {
                        val seg = TranscribeSegment(
                            startMs = segStartMs,
                            endMs = segEndMs,
                            text = text.trim()
                        )
                        segments.add(seg)
                        onSegment?.invoke(seg)
                    }
                }

                if (remainingBytes > 0) {
                    // This is the fraction of bytes read since the skip point, for example 32000
                    // of 64000 gives 0.5.
                    val progress = totalRead.toFloat() / remainingBytes
                    onProgress?.invoke(progress.coerceIn(0f, 1f))
                }
            }

            // Runs only when not cancelled. It emits speech still buffered in the VAD at end of
            // file, using the same padding and timing as above.
            if (!cancelled.get()) {
                val tailSegments = checkedVad.flush()
                for (segment in tailSegments) {
                    if (cancelled.get()) break
                    val segStartSample = skipSamples + segment.start
                    val segEndSample = segStartSample + segment.samples.size

                    val marginSamples = (SAMPLE_RATE * 0.1).toLong()
                    val segStartWithMargin = (segStartSample - marginSamples).coerceAtLeast(0)
                    val segEndWithMargin = (segEndSample + marginSamples * 5).coerceAtMost(totalSamples)
                    val segSamples = readWavSamples(raf, wavInfo, segStartWithMargin, (segEndWithMargin - segStartWithMargin).toInt())

                    val segStartMs = (segStartSample * 1000L) / SAMPLE_RATE
                    val segEndMs = (segEndSample * 1000L) / SAMPLE_RATE

                    val text = recognizeSegment(segSamples)

                    if (text.isNotEmpty()) {
                        val seg = TranscribeSegment(
                            startMs = segStartMs,
                            endMs = segEndMs,
                            text = text.trim()
                        )
                        segments.add(seg)
                        onSegment?.invoke(seg)
                    }
                }
            }
        }

        val elapsed = System.currentTimeMillis() - beginTime
        // durationMs excludes the skipped part. wasCancelled is read at return, so a cancel that
        // arrives after the loop still marks the result.
        return TranscribeResult(
            segments = segments,
            fullText = segments.joinToString(" ") { it.text },
            durationMs = totalDurationMs - skipMs,
            elapsedMs = elapsed,
            wasCancelled = cancelled.get(),
        )
    }

    /**
     * Sets cancelled, then polls running every 50 ms for up to 30 s, stopping early on interrupt.
     * After that it frees both engines under lifecycleLock.
     */
    fun release() {
        // Set cancelled first so running transcribe exits, then wait for it to finish
        cancelled.set(true)
        // Spin-wait until running transcribe exits (max 30s)
        val deadline = System.currentTimeMillis() + 30_000
        while (running.get() && System.currentTimeMillis() < deadline) {
            try { Thread.sleep(50) } catch (_: InterruptedException) { break }
        }
        synchronized(lifecycleLock) {
            asr?.release()
            asr = null

            vad?.release()
            vad = null
        }
    }

    /**
     * Locks on the instance monitor. It creates only whichever engine is missing.
     */
    @Synchronized
    private fun ensureModelsLoaded() {
        if (asr != null && vad != null) return
        val cfg = modelConfig ?: error("modelConfig not set, call setModelConfig() first")

        if (asr == null) {
            val engine = SherpaAsrEngine(context)
            // 先尝试 asset 加载，失败走文件路径
            val ok = engine.initFromAssets(cfg) || engine.initFromFiles(cfg)
            // On failure the engine is not stored, so a later call tries again.
            check(ok) { "ASR model load failed" }
            asr = engine
        }

        if (vad == null) {
            val engine = SherpaVadEngine(context)
            val ok = engine.initSileroVad(
                modelPath = vadAssetPath,
                useAsset = vadFromAsset,
                minSilenceMs = vadMinSilenceMs,
                minSpeechMs = vadMinSpeechMs,
                maxSpeechSec = vadMaxSpeechSec
            )
            check(ok) { "VAD model load failed" }
            vad = engine
        }
    }

    private fun recognizeSegment(samples: FloatArray): String {
        // Keeps only the first 30 s of an over-long segment.
        val safe = if (samples.size > MAX_SEGMENT_SAMPLES) {
            Log.w(TAG, "segment too long (${samples.size} samples), truncating to $MAX_SEGMENT_SAMPLES")
            samples.copyOfRange(0, MAX_SEGMENT_SAMPLES)
        } else samples

        // Any Throwable from the recognizer is logged and turned into an empty string. A null asr
        // also yields an empty string.
        return try {
            asr?.recognizeText(safe, SAMPLE_RATE) ?: ""
        } catch (t: Throwable) {
            Log.e(TAG, "recognize error", t)
            ""
        }
    }

    /**
     * Converts a frame index to a byte offset in the data chunk. The finally block restores the
     * caller's file position, even on the early return.
     */
    private fun readWavSamples(raf: RandomAccessFile, wav: WavInfo, startSample: Long, count: Int): FloatArray {
        if (count <= 0) return FloatArray(0)
        val origPos = raf.filePointer
        try {
            val startByte = wav.dataOffset + startSample * 2L * wav.numChannels
            val readBytes = count * 2 * wav.numChannels
            raf.seek(startByte)

            val buffer = ByteArray(readBytes)
            // A single read can return fewer bytes near end of file; parsePcmChunk uses the actual
            // count.
            val bytesRead = raf.read(buffer)
            if (bytesRead <= 0) return FloatArray(0)

            return parsePcmChunk(buffer, bytesRead, wav.numChannels)
        } finally {
            raf.seek(origPos)
        }
    }

    private fun parsePcmChunk(buffer: ByteArray, length: Int, numChannels: Int): FloatArray {
        // A trailing partial frame is ignored.
        val frameCount = length / (2 * numChannels)
        val samples = FloatArray(frameCount)
        val bb = ByteBuffer.wrap(buffer, 0, length).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until frameCount) {
            if (numChannels == 1) {
                val pcm16 = bb.short
                // Scales signed 16-bit to the range -1 to just under 1.
                samples[i] = pcm16 / 32768f
            } else {
                var sum = 0
                for (c in 0 until numChannels) {
                    sum += bb.short.toInt()
                }
                // Channels are averaged with integer division before scaling, for example L=1000
                // and R=-3 gives 997/2 = 498, then 498/32768.
                samples[i] = (sum / numChannels) / 32768f
            }
        }
        return samples
    }

    private data class WavInfo(
        val sampleRate: Int,
        val numChannels: Int,
        val bitsPerSample: Int,
        val dataOffset: Long,
        val dataSize: Long,
    ) {
        /**
         * Bytes divided by bytes per second. For example, 64000 bytes of mono 16-bit audio at
         * 16000 Hz is 64000*1000/32000 = 2000 ms. Any zero field gives 0.
         */
        val durationMs: Long
            get() = if (sampleRate == 0 || numChannels == 0 || bitsPerSample == 0) 0L
            else dataSize * 1000 / (sampleRate.toLong() * numChannels * bitsPerSample / 8)
    }

    private fun readWavHeader(path: String): WavInfo {
        val file = File(path)
        // Anything of 44 bytes or less is rejected before parsing.
        require(file.exists() && file.length() > 44) { "Invalid WAV file: $path" }

        RandomAccessFile(file, "r").use { raf ->
            val header = ByteArray(12)
            raf.readFully(header)
            // Only the first two letters of "RIFF" and "WAVE" are compared.
            require(header[0] == 'R'.code.toByte() && header[1] == 'I'.code.toByte()) { "Not RIFF" }
            require(header[8] == 'W'.code.toByte() && header[9] == 'A'.code.toByte()) { "Not WAVE" }

            var sampleRate = 0
            var numChannels = 0
            var bitsPerSample = 0
            var dataOffset = -1L
            var dataSize = 0L

            // Walks chunks, each with a 4-byte ID and a little-endian 4-byte size, until a data
            // chunk is found or fewer than 8 bytes remain.
            while (raf.filePointer + 8 <= raf.length()) {
                val chunkIdBytes = ByteArray(4)
                raf.readFully(chunkIdBytes)
                val chunkSize = readIntLe(raf)
                val chunkId = String(chunkIdBytes, Charsets.UTF_8)

                when (chunkId) {
                    "fmt " -> {
                        val subStart = raf.filePointer
                        // Per the WAV fmt layout, this skips the audio format field. Later, 6
                        // bytes skip the byte rate and block align, and the seek skips any
                        // extension bytes.
                        raf.skipBytes(2)
                        numChannels = readShortLe(raf).toInt()
                        sampleRate = readIntLe(raf)
                        raf.skipBytes(6)
                        bitsPerSample = readShortLe(raf).toInt()
                        raf.seek(subStart + chunkSize)
                    }
                    "data" -> {
                        dataOffset = raf.filePointer
                        // Masked to an unsigned 32-bit value, so sizes above 2^31-1 do not turn
                        // negative.
                        dataSize = chunkSize.toLong() and 0xFFFFFFFFL
                        break
                    }
                    else -> raf.skipBytes(chunkSize)
                }
            }

            // dataOffset stays -1 when no data chunk was found.
            require(dataOffset > 0) { "No data chunk in WAV" }
            return WavInfo(sampleRate, numChannels, bitsPerSample, dataOffset, dataSize)
        }
    }

    private fun readIntLe(raf: RandomAccessFile): Int {
        val buf = ByteArray(4)
        raf.readFully(buf)
        return ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN).int
    }

    private fun readShortLe(raf: RandomAccessFile): Short {
        val buf = ByteArray(2)
        raf.readFully(buf)
        return ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN).short
    }
}
