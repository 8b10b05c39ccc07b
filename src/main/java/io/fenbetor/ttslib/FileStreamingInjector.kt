/*
 * Rebuilds a protobuf-encoded model template into a file, replacing the payload of named
 * initializer tensors with weights cut from a half-precision blob, either widened to 32-bit floats
 * or kept as 16-bit. inject truncates the output file and gives a RandomAccessFile-backed writer
 * to ModelRebuilder. The rebuilder walks the top-level message, re-encodes field 7 (graph) after
 * rewriting its field 5 entries, and copies every other field in its original order. Only the top
 * level streams straight to disk; graph and tensor messages are rebuilt in memory, because their
 * new length prefix must be written before their content. ProtoReader is a position cursor over
 * one byte array, and each parsing pass creates its own.
 */
package io.fenbetor.ttslib

import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile

/**
 * 流式文件注入器 - 将 FP16 权重注入模板模型，并直接写入目标文件（RandomAccessFile）。
 */
object FileStreamingInjector {
    private const val TAG = "FileStreamingInjector"

    /**
     * Each WeightInfo's fp16Offset is relative to fp16DataStart inside fp16Data, and fp16Size is a
     * byte count. A range outside fp16Data makes copyOfRange throw part-way through writing.
     */
    fun inject(
        templateBytes: ByteArray,
        weightsMap: Map<String, Fp16ModelLoader.WeightInfo>,
        fp16Data: ByteArray,
        fp16DataStart: Int,
        outputFile: File,
        keepFp16: Boolean = false
    ) {
        Log.d(TAG, "Starting file streaming injection, weights: ${weightsMap.size}, keepFp16: $keepFp16")
        RandomAccessFile(outputFile, "rw").use { raf ->
            // 清除已有文件的旧内容，避免残留尾部数据
            raf.setLength(0)
            val writerOut = FileWriter(raf)
            val rebuilder = ModelRebuilder(templateBytes, weightsMap, fp16Data, fp16DataStart, writerOut, keepFp16)
            rebuilder.rebuild()
        }
        Log.d(TAG, "Injection complete, file size: ${outputFile.length()} bytes")
    }

    /**
     * Writes protobuf encoding straight to the file; each call advances the file pointer, so
     * output is strictly sequential from offset 0 after the truncation in inject.
     */
    private class FileWriter(private val raf: RandomAccessFile) {
        fun write(b: Int) { raf.write(b) }
        fun write(bytes: ByteArray) { raf.write(bytes) }

        /**
         * Base-128 varint with the low 7-bit group first and the high bit marking continuation;
         * for example 300 becomes 0xAC 0x02. This holds for non-negative values.
         */
        fun writeVarint(v: Long) {
            var value = v
            while (value >= 0x80) {
                write(((value and 0x7F) or 0x80).toInt())
                value = value ushr 7
            }
            write(value.toInt())
        }

        /**
         * Length-delimited field: the tag is field shl 3 or wire type 2 (field 7 gives 0x3A), then
         * the byte length as a varint, then the bytes.
         */
        fun writeField(field: Int, bytes: ByteArray) {
            writeVarint(((field shl 3) or 2).toLong())
            writeVarint(bytes.size.toLong())
            write(bytes)
        }
    }

    /**
     * Holds the state of one injection; injectedCount counts only the tensors found in weightsMap.
     */
    private class ModelRebuilder(
        private val templateBytes: ByteArray,
        private val weightsMap: Map<String, Fp16ModelLoader.WeightInfo>,
        private val fp16Data: ByteArray,
        private val fp16DataStart: Int,
        private val out: FileWriter,
        private val keepFp16: Boolean
    ) {
        private var injectedCount = 0

        fun rebuild() {
            processModel(templateBytes)
            Log.d(TAG, "Injected $injectedCount weights")
        }

        /**
         * Only field 7 with wire type 2 is rewritten; a field 7 of any other wire type is copied
         * unchanged.
         */
        private fun processModel(data: ByteArray) {
            val reader = ProtoReader(data)
            while (reader.hasMore()) {
                val tag = reader.readTag()
                val field = tag ushr 3
                val wireType = tag and 0x7
                // 字段 7: graph
                if (field == 7 && wireType == 2) {
                    // The graph must be fully rebuilt before writing, because its size changes
                    // (widening doubles each weight's bytes) and the length prefix precedes it.
                    val newBytes = processGraphToBytes(reader.readBytes())
                    out.writeField(7, newBytes)
                } else {
                    copyField(reader, field, wireType)
                }
            }
        }

        private fun processGraphToBytes(data: ByteArray): ByteArray {
            // Capacity is only an initial guess sized for widened weights; the stream grows if
            // needed.
            val baos = ByteArrayOutputStream(data.size * 2)
            val reader = ProtoReader(data)
            while (reader.hasMore()) {
                val tag = reader.readTag()
                val field = tag ushr 3
                val wireType = tag and 0x7
                // 字段 5: initializer 张量
                if (field == 5 && wireType == 2) {
                    val newBytes = processTensor(reader.readBytes())
                    writeFieldToStream(baos, 5, newBytes)
                } else {
                    copyFieldToStream(reader, baos, field, wireType)
                }
            }
            return baos.toByteArray()
        }

        /**
         * Tensors with no name, or a name not in weightsMap, come back as the same array
         * unchanged. Example: fp16DataStart 64, fp16Offset 1000 and fp16Size 512 select bytes 1064
         * to 1575, which hold 256 halves and become 1024 float bytes.
         */
        private fun processTensor(data: ByteArray): ByteArray {
            val name = extractName(data) ?: return data
            val weight = weightsMap[name] ?: return data
            val start = fp16DataStart + weight.fp16Offset
            val end = start + weight.fp16Size
            injectedCount++
            if (injectedCount % 100 == 0) Log.d(TAG, "Processed $injectedCount weights...")
            return if (keepFp16) {
                rebuildTensorFp16(data, fp16Data.copyOfRange(start, end))
            } else {
                rebuildTensor(data, convertFp16ToFp32(fp16Data, start, end))
            }
        }

        /**
         * Reads each half as two little-endian bytes and writes the 32-bit result as four
         * little-endian bytes. An odd trailing byte is dropped by the integer division.
         */
        private fun convertFp16ToFp32(data: ByteArray, start: Int, end: Int): ByteArray {
            val count = (end - start) / 2
            val out = ByteArray(count * 4)
            var src = start
            var dst = 0
            repeat(count) {
                val bits = ((data[src++].toInt() and 0xFF) or ((data[src++].toInt() and 0xFF) shl 8))
                val f = fp16ToFp32(bits)
                out[dst++] = (f and 0xFF).toByte()
                out[dst++] = ((f shr 8) and 0xFF).toByte()
                out[dst++] = ((f shr 16) and 0xFF).toByte()
                out[dst++] = ((f shr 24) and 0xFF).toByte()
            }
            return out
        }

        // 字段 8: 张量名称
        private fun extractName(data: ByteArray): String? {
            val reader = ProtoReader(data)
            while (reader.hasMore()) {
                val tag = reader.readTag()
                if (tag ushr 3 == 8 && (tag and 0x7) == 2) return reader.readString()
                reader.skip(tag and 0x7)
            }
            return null
        }

        // 用 fp32 数据替换字段 9（raw_data），丢弃字段 4
        private fun rebuildTensor(data: ByteArray, fp32Data: ByteArray): ByteArray {
            val baos = ByteArrayOutputStream(data.size + fp32Data.size)
            val reader = ProtoReader(data)
            var wroteField9 = false
            while (reader.hasMore()) {
                val tag = reader.readTag()
                val field = tag ushr 3
                val wireType = tag and 0x7
                if (field == 9 && wireType == 2) {
                    reader.readBytes()
                    writeFieldToStream(baos, 9, fp32Data)
                    wroteField9 = true
                } else if (field == 4) {
                    reader.skip(wireType)
                } else {
                    copyFieldToStream(reader, baos, field, wireType)
                }
            }
            if (!wroteField9) writeFieldToStream(baos, 9, fp32Data)
            return baos.toByteArray()
        }

        // 用 fp16 数据替换字段 9，并将字段 2（数据类型）设为 10
        private fun rebuildTensorFp16(data: ByteArray, fp16Data: ByteArray): ByteArray {
            val baos = ByteArrayOutputStream(data.size + fp16Data.size)
            val reader = ProtoReader(data)
            var wroteField9 = false
            var sawField2 = false
            while (reader.hasMore()) {
                val tag = reader.readTag()
                val field = tag ushr 3
                val wireType = tag and 0x7
                if (field == 2 && wireType == 0) {
                    reader.readVarint()
                    // Tag 16 is field 2 shl 3 with wire type 0.
                    writeVarintToStream(baos, 16)
                    writeVarintToStream(baos, 10)
                    sawField2 = true
                } else if (field == 9 && wireType == 2) {
                    reader.readBytes()
                    writeFieldToStream(baos, 9, fp16Data)
                    wroteField9 = true
                } else if (field == 4) {
                    reader.skip(wireType)
                } else {
                    copyFieldToStream(reader, baos, field, wireType)
                }
            }
            if (!wroteField9) writeFieldToStream(baos, 9, fp16Data)
            if (!sawField2) {
                writeVarintToStream(baos, 16)
                writeVarintToStream(baos, 10)
            }
            return baos.toByteArray()
        }

        /**
         * Re-encodes the tag from field and wire type rather than copying the original bytes. Wire
         * types other than 0, 1, 2 and 5 produce no output, and skip leaves the reader position
         * where it is for them.
         */
        private fun copyField(reader: ProtoReader, field: Int, wire: Int) {
            when (wire) {
                0 -> { out.writeVarint((field shl 3).toLong()); out.writeVarint(reader.readVarint()) }
                1 -> { out.writeVarint(((field shl 3) or 1).toLong()); out.write(reader.readFixed8()) }
                2 -> out.writeField(field, reader.readBytes())
                5 -> { out.writeVarint(((field shl 3) or 5).toLong()); out.write(reader.readFixed4()) }
                else -> reader.skip(wire)
            }
        }

        /**
         * Same copying rules as copyField, but into an in-memory buffer; the out parameter shadows
         * the class's file writer here.
         */
        private fun copyFieldToStream(reader: ProtoReader, out: ByteArrayOutputStream, field: Int, wire: Int) {
            when (wire) {
                0 -> { writeVarintToStream(out, (field shl 3).toLong()); writeVarintToStream(out, reader.readVarint()) }
                1 -> { writeVarintToStream(out, ((field shl 3) or 1).toLong()); out.write(reader.readFixed8()) }
                2 -> writeFieldToStream(out, field, reader.readBytes())
                5 -> { writeVarintToStream(out, ((field shl 3) or 5).toLong()); out.write(reader.readFixed4()) }
                else -> reader.skip(wire)
            }
        }

        private fun writeVarintToStream(out: ByteArrayOutputStream, value: Long) {
            var v = value
            while (v >= 0x80) { out.write(((v and 0x7F) or 0x80).toInt()); v = v ushr 7 }
            out.write(v.toInt())
        }

        private fun writeFieldToStream(out: ByteArrayOutputStream, field: Int, bytes: ByteArray) {
            writeVarintToStream(out, ((field shl 3) or 2).toLong())
            writeVarintToStream(out, bytes.size.toLong())
            out.write(bytes)
        }

        /**
         * Moves sign, exponent and fraction into 32-bit positions. Normal values re-bias the
         * exponent from 15 to 127 by adding 112, so 0x3C00 (1.0) becomes 0x3F800000. Infinity and
         * NaN map to exponent 255 and keep their fraction.
         */
        private fun fp16ToFp32(fp16: Int): Int {
            val sign = (fp16 shr 15) and 0x1
            val exp = (fp16 shr 10) and 0x1F
            val frac = fp16 and 0x3FF
            val bits = when {
                exp == 0 -> if (frac == 0) sign shl 31 else {
                    // Subnormals are normalized by shifting until bit 10 is set, lowering the
                    // exponent once per shift. Fraction 1 needs 10 shifts, which gives exponent
                    // 103, that is 2^-24.
                    var e = 113
                    var m = frac
                    while ((m and 0x400) == 0) { m = m shl 1; e-- }
                    (sign shl 31) or (e shl 23) or ((m and 0x3FF) shl 13)
                }
                exp == 0x1F -> (sign shl 31) or 0x7F800000 or (frac shl 13)
                else -> (sign shl 31) or ((exp + 112) shl 23) or (frac shl 13)
            }
            return bits
        }
    }

    /**
     * pos is the only state and is shared by every read; reading past the end throws instead of
     * stopping.
     */
    private class ProtoReader(private val data: ByteArray) {
        var pos = 0
        fun hasMore() = pos < data.size
        fun readTag() = readVarint().toInt()
        fun readVarint(): Long {
            var r = 0L; var s = 0
            while (true) { val b = data[pos++].toInt() and 0xFF; r = r or ((b and 0x7F).toLong() shl s); if ((b and 0x80) == 0) break; s += 7 }
            return r
        }
        fun readBytes(): ByteArray { val len = readVarint().toInt(); val r = data.copyOfRange(pos, pos + len); pos += len; return r }
        fun readString() = String(readBytes(), Charsets.UTF_8)
        fun readFixed8(): ByteArray { val r = data.copyOfRange(pos, pos + 8); pos += 8; return r }
        fun readFixed4(): ByteArray { val r = data.copyOfRange(pos, pos + 4); pos += 4; return r }
        /**
         * Advances past one value of the given wire type without decoding it; wire type 2 consumes
         * its length varint first.
         */
        fun skip(wire: Int) { when (wire) { 0 -> readVarint(); 1 -> pos += 8; 2 -> pos += readVarint().toInt(); 5 -> pos += 4 } }
    }
}
