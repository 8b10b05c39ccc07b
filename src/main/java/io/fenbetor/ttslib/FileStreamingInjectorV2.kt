/*
 * Rewrites a protobuf-encoded template into outputFile, filling selected tensor messages with
 * weight bytes read from a separate FP16 file. inject opens the output and runs ModelRebuilderV2,
 * which walks the template with ProtoReader and sends top-level fields straight to the file
 * through FileWriter. Field 7 is the exception: it is rebuilt in memory, and each field 5 message
 * inside it is looked up in weightsMap by its field 8 name. A matched tensor has field 4 dropped
 * and field 9 replaced by bytes read from fp16Raf, kept as FP16 or widened to little-endian FP32.
 * All other fields of wire types 0, 1, 2 and 5 are re-encoded in their original order.
 */
package io.fenbetor.ttslib

import android.util.Log
import java.io.File
import java.io.RandomAccessFile

/**
 * 基于 RandomAccessFile 的流式注入器 V2
 * - 以 proto 读取模板，边读边写
 */
internal object FileStreamingInjectorV2 {
    private const val TAG = "FileStreamingInjectorV2"
    
    /**
     * Runs one full rebuild of templateBytes into outputFile. fp16DataStart plus each
     * WeightInfo.fp16Offset gives the absolute read position in fp16Raf. keepFp16 decides whether
     * matched tensors keep their half-precision bytes or are widened to FP32.
     */
    fun inject(
        templateBytes: ByteArray,
        weightsMap: Map<String, Fp16ModelLoader.WeightInfo>,
        fp16Raf: RandomAccessFile,
        fp16DataStart: Int,
        outputFile: File,
        keepFp16: Boolean = false
    ) {
        Log.d(TAG, "Starting RAF streaming injection, weights: ${weightsMap.size}, keepFp16: $keepFp16")
        
        // use closes the output file even if the rebuild throws. The logged size is only read
        // after the file is closed.
        RandomAccessFile(outputFile, "rw").use { outputRaf ->
            val writer = FileWriter(outputRaf)
            val rebuilder = ModelRebuilderV2(
                templateBytes, weightsMap, fp16Raf, fp16DataStart, writer, keepFp16
            )
            rebuilder.rebuild()
        }
        
        Log.d(TAG, "Injection complete, file size: ${outputFile.length()} bytes")
    }
    
    /**
     * Writes straight to the output RandomAccessFile with no buffering, so top-level fields land
     * in the file in the order they are read.
     */
    private class FileWriter(private val raf: RandomAccessFile) {
        fun write(b: Int) { raf.write(b) }
        fun write(bytes: ByteArray) { raf.write(bytes) }
        
        /**
         * Base-128 varint: 7 bits per byte, low bits first, with the high bit set on every byte
         * except the last. For example, 300 is written as 0xAC 0x02. Only non-negative values are
         * encoded as multi-byte.
         */
        fun writeVarint(v: Long) {
            var v = v
            while (v >= 0x80) {
                write(((v and 0x7F) or 0x80).toInt())
                v = v ushr 7
            }
            write(v.toInt())
        }
        
        /**
         * Length-delimited field: tag (field << 3) | 2, then the byte count as a varint, then the
         * bytes. For field 7 the tag is 58.
         */
        fun writeField(field: Int, bytes: ByteArray) {
            writeVarint(((field shl 3) or 2).toLong())
            writeVarint(bytes.size.toLong())
            write(bytes)
        }
    }
    
    /**
     * Holds the state for a single rebuild. injectedCount is shared across every tensor it
     * processes, so rebuild is meant to be called once per instance.
     */
    private class ModelRebuilderV2(
        private val templateBytes: ByteArray,
        private val weightsMap: Map<String, Fp16ModelLoader.WeightInfo>,
        private val fp16Raf: RandomAccessFile,
        private val fp16DataStart: Int,
        private val writer: FileWriter,
        private val keepFp16: Boolean
    ) {
        private var injectedCount = 0
        
        fun rebuild() {
            processModel(templateBytes)
            Log.d(TAG, "Injected $injectedCount weights")
        }
        
        /**
         * Field 7 must be rebuilt completely before it is written, because its length prefix has
         * to be known first. That is the only part of the output held in memory.
         */
        private fun processModel(data: ByteArray) {
            val reader = ProtoReader(data)
            while (reader.hasMore()) {
                val tag = reader.readTag()
                val field = tag ushr 3
                when {
                    field == 7 && (tag and 7) == 2 -> {
                        val graphBytes = reader.readBytes()
                        writer.writeField(7, processGraphToBytes(graphBytes))
                    }
                    else -> copyField(reader, field, tag and 7)
                }
            }
        }
        
        /**
         * Copies the graph message, replacing only the length-delimited field 5 entries with their
         * processed form. The initial capacity is just a sizing hint; the stream grows as needed.
         */
        private fun processGraphToBytes(data: ByteArray): ByteArray {
            val output = java.io.ByteArrayOutputStream(data.size * 2)
            val reader = ProtoReader(data)
            while (reader.hasMore()) {
                val tag = reader.readTag()
                val field = tag ushr 3
                if (field == 5 && (tag and 7) == 2) {
                    val processed = processTensor(reader.readBytes())
                    writeFieldToStream(output, 5, processed)
                } else {
                    copyFieldToStream(reader, output, field, tag and 7)
                }
            }
            return output.toByteArray()
        }
        
        /**
         * Leaves the tensor bytes unchanged when it has no field 8 name or the name is not a key
         * of weightsMap. Only a match increments injectedCount and reads from the FP16 file.
         */
        private fun processTensor(data: ByteArray): ByteArray {
            // 解析name
            val name = extractName(data) ?: return data
            
            val weightInfo = weightsMap[name] ?: return data
            injectedCount++
            
            if (injectedCount % 100 == 0) {
                Log.d(TAG, "Processed $injectedCount weights...")
            }
            
            // 从FP16文件读取数据（线程安全）
            val fp16Bytes = ByteArray(weightInfo.fp16Size)
            // The seek and the readFully must not interleave with other users of the same
            // RandomAccessFile. The lock only guards against callers that also synchronize on
            // fp16Raf.
            synchronized(fp16Raf) {
                fp16Raf.seek((fp16DataStart + weightInfo.fp16Offset).toLong())
                fp16Raf.readFully(fp16Bytes)
            }
            
            if (keepFp16) {
                return rebuildTensorFp16(data, fp16Bytes)
            } else {
                return rebuildTensor(data, convertFp16ToFp32(fp16Bytes))
            }
        }
        
        /**
         * Reads little-endian 16-bit halves and writes little-endian 32-bit floats, doubling the
         * size. For example, 6 input bytes become 12. A trailing odd byte is ignored.
         */
        private fun convertFp16ToFp32(fp16Bytes: ByteArray): ByteArray {
            val fp32 = ByteArray(fp16Bytes.size / 2 * 4)
            var inIdx = 0
            var outIdx = 0
            while (inIdx + 1 < fp16Bytes.size) {
                val h = (fp16Bytes[inIdx++].toInt() and 0xFF) or ((fp16Bytes[inIdx++].toInt() and 0xFF) shl 8)
                val f = fp16ToFp32(h)
                fp32[outIdx++] = (f and 0xFF).toByte()
                fp32[outIdx++] = ((f shr 8) and 0xFF).toByte()
                fp32[outIdx++] = ((f shr 16) and 0xFF).toByte()
                fp32[outIdx++] = ((f shr 24) and 0xFF).toByte()
            }
            return fp32
        }
        
        /**
         * Moves the sign to bit 31 and rebiases the exponent from 15 to 127 by adding 112. The
         * 10-bit mantissa is shifted up by 13 bits. For example, 0x3C00 (e=15, m=0) becomes 127 <<
         * 23, which is 0x3F800000, the FP32 value 1.0.
         */
        private fun fp16ToFp32(h: Int): Int {
            val s = (h shr 15) and 1
            val e = (h shr 10) and 0x1F
            val m = h and 0x3FF
            return when {
                e == 0 -> if (m == 0) s shl 31 else {
                    // A subnormal half is normalised by shifting the mantissa until bit 10 is set,
                    // lowering the exponent once per shift. For m=1 that takes 10 shifts, giving
                    // exponent 103, which is 2^-24. Zero with either sign maps to a signed FP32
                    // zero.
                    var me = m; var ee = 113
                    while ((me and 0x400) == 0) { me = me shl 1; ee-- }
                    (s shl 31) or (ee shl 23) or ((me and 0x3FF) shl 13)
                }
                // Exponent 31 (infinity or NaN) maps to the all-ones FP32 exponent, keeping the
                // mantissa bits.
                e == 0x1F -> (s shl 31) or 0x7F800000 or (m shl 13)
                else -> (s shl 31) or ((e + 112) shl 23) or (m shl 13)
            }
        }
        
        /**
         * Returns the first length-delimited field 8 decoded as UTF-8, skipping every other field.
         * It returns null when the message has none.
         */
        private fun extractName(data: ByteArray): String? {
            val reader = ProtoReader(data)
            while (reader.hasMore()) {
                val tag = reader.readTag()
                if ((tag ushr 3) == 8 && (tag and 7) == 2) {
                    return reader.readString()
                }
                reader.skip(tag and 7)
            }
            return null
        }
        
        /**
         * Field 4 is dropped with any wire type, and field 9 is replaced by fp32Data. The
         * remaining fields, including field 2, are copied unchanged.
         */
        private fun rebuildTensor(data: ByteArray, fp32Data: ByteArray): ByteArray {
            val output = java.io.ByteArrayOutputStream(data.size + fp32Data.size)
            val reader = ProtoReader(data)
            var hasData = false
            while (reader.hasMore()) {
                val tag = reader.readTag()
                val field = tag ushr 3
                when {
                    field == 9 && (tag and 7) == 2 -> {
                        reader.readBytes()
                        writeFieldToStream(output, 9, fp32Data)
                        hasData = true
                    }
                    field == 4 -> reader.skip(tag and 7)
                    else -> copyFieldToStream(reader, output, field, tag and 7)
                }
            }
            // Ensures the new data is present even when the template tensor had no field 9. In
            // that case it is appended after all copied fields.
            if (!hasData) writeFieldToStream(output, 9, fp32Data)
            return output.toByteArray()
        }
        
        /**
         * Same as rebuildTensor, but it also forces a field 2 varint to value 10. Byte 16 is that
         * field's tag, (2 << 3) | 0.
         */
        private fun rebuildTensorFp16(data: ByteArray, fp16Data: ByteArray): ByteArray {
            val output = java.io.ByteArrayOutputStream(data.size + fp16Data.size)
            val reader = ProtoReader(data)
            var hasData = false
            var hasDtype = false
            while (reader.hasMore()) {
                val tag = reader.readTag()
                val field = tag ushr 3
                when {
                    // An existing field 2 value is read and discarded, so the replacement stays at
                    // the original position.
                    field == 2 && (tag and 7) == 0 -> {
                        reader.readVarint()
                        writeVarintToStream(output, 16)
                        writeVarintToStream(output, 10)
                        hasDtype = true
                    }
                    field == 9 && (tag and 7) == 2 -> {
                        reader.readBytes()
                        writeFieldToStream(output, 9, fp16Data)
                        hasData = true
                    }
                    field == 4 -> reader.skip(tag and 7)
                    else -> copyFieldToStream(reader, output, field, tag and 7)
                }
            }
            // Missing fields are appended at the end, data first and then field 2.
            if (!hasData) writeFieldToStream(output, 9, fp16Data)
            if (!hasDtype) {
                writeVarintToStream(output, 16)
                writeVarintToStream(output, 10)
            }
            return output.toByteArray()
        }
        
        /**
         * Re-encodes one field to the file with the same number and wire type. Wire types other
         * than 0, 1, 2 and 5 are passed to skip and produce no output.
         */
        private fun copyField(reader: ProtoReader, field: Int, wire: Int) {
            when (wire) {
                0 -> { writer.writeVarint((field shl 3).toLong()); writer.writeVarint(reader.readVarint()) }
                1 -> { writer.writeVarint(((field shl 3) or 1).toLong()); writer.write(reader.readFixed8()) }
                2 -> writer.writeField(field, reader.readBytes())
                5 -> { writer.writeVarint(((field shl 3) or 5).toLong()); writer.write(reader.readFixed4()) }
                else -> reader.skip(wire)
            }
        }
        
        /**
         * Same as copyField but writes into an in-memory stream, used inside field 7 where lengths
         * must be computed first.
         */
        private fun copyFieldToStream(reader: ProtoReader, output: java.io.ByteArrayOutputStream, field: Int, wire: Int) {
            when (wire) {
                0 -> { writeVarintToStream(output, (field shl 3).toLong()); writeVarintToStream(output, reader.readVarint()) }
                1 -> { writeVarintToStream(output, ((field shl 3) or 1).toLong()); output.write(reader.readFixed8()) }
                2 -> writeFieldToStream(output, field, reader.readBytes())
                5 -> { writeVarintToStream(output, ((field shl 3) or 5).toLong()); output.write(reader.readFixed4()) }
                else -> reader.skip(wire)
            }
        }
        
        /**
         * Same varint encoding as FileWriter.writeVarint, targeting a ByteArrayOutputStream.
         */
        private fun writeVarintToStream(output: java.io.ByteArrayOutputStream, v: Long) {
            var vv = v
            while (vv >= 0x80) { output.write(((vv and 0x7F) or 0x80).toInt()); vv = vv ushr 7 }
            output.write(vv.toInt())
        }
        
        private fun writeFieldToStream(output: java.io.ByteArrayOutputStream, field: Int, bytes: ByteArray) {
            writeVarintToStream(output, ((field shl 3) or 2).toLong())
            writeVarintToStream(output, bytes.size.toLong())
            output.write(bytes)
        }
    }
    
    /**
     * Sequential reader over one message's bytes, with pos as the only cursor. Reads past the end
     * throw IndexOutOfBoundsException rather than returning partial data.
     */
    private class ProtoReader(private val data: ByteArray) {
        var pos = 0
        fun hasMore() = pos < data.size
        fun readTag() = readVarint().toInt()
        /**
         * Accumulates 7-bit groups, lowest first, until a byte without the high bit. For example,
         * 0xAC 0x02 gives 44 + (2 << 7) = 300.
         */
        fun readVarint(): Long {
            var r = 0L; var s = 0
            while (true) {
                val b = data[pos++].toInt()
                r = r or ((b and 0x7F).toLong() shl s)
                if ((b and 0x80) == 0) return r
                s += 7
            }
        }
        /**
         * Returns a copy of the next length-prefixed payload and moves pos past it.
         */
        fun readBytes(): ByteArray {
            val len = readVarint().toInt()
            val r = data.copyOfRange(pos, pos + len)
            pos += len
            return r
        }
        fun readString() = String(readBytes(), Charsets.UTF_8)
        fun readFixed8(): ByteArray { val r = data.copyOfRange(pos, pos + 8); pos += 8; return r }
        fun readFixed4(): ByteArray { val r = data.copyOfRange(pos, pos + 4); pos += 4; return r }
        /**
         * Advances pos past one field's value for wire types 0, 1, 2 and 5. Any other wire type
         * leaves pos unchanged.
         */
        fun skip(wire: Int) {
            when (wire) { 0 -> readVarint(); 1 -> pos += 8; 2 -> pos += readVarint().toInt(); 5 -> pos += 4 }
        }
    }
}
