/*
 * Takes a JSON request naming an image file and a list of rectangular text blocks, paints a
 * background box with translated and/or original text into each block on a copy of the image,
 * saves the result as a JPEG and returns a JSON status string. composite drives the flow: it
 * validates parameters, loads the picture through loadBitmap, builds paints from colors resolved
 * by parseColor, draws each block through drawTextWithWrap, then reports through buildSuccess or
 * buildError. Bitmaps and paints are created anew on each call, so no drawing state carries over
 * between calls.
 */
package io.fenbetor.doclayout

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.util.Log
import io.dcloud.uts.console
import java.io.File
import java.io.FileOutputStream
import org.json.JSONArray
import org.json.JSONObject
import kotlin.jvm.JvmStatic

/**
 * 图片合成桥接器
 * 将翻译文字合成到图片上，生成翻译后的图片
 */
object ImageCompositeBridge {

    private const val TAG = "ImageCompositeBridge"

    /**
     * 合成图片
     * @param context Android Context
     * @param jsonParams JSON 格式参数字符串
     * @return JSON 格式结果字符串
     */
    @JvmStatic
    fun composite(context: Context, jsonParams: String): String {
        // The whole body sits in one try, so malformed JSON, decode problems or write failures
        // come back as an error string rather than an exception; each early buildError return
        // leaves composite directly.
        return try {
            console.log(TAG, "🖼️ 开始合成图片")

            val params = JSONObject(jsonParams)

            // 获取参数
            val imagePath = params.optString("imagePath", "").takeIf { it.isNotBlank() }
                ?: return buildError("缺少 imagePath 参数")
            // optJSONArray gives null when the key is absent or holds a non-array value, so both
            // cases are reported as missing.
            val textBlocksArray = params.optJSONArray("textBlocks")
                ?: return buildError("缺少 textBlocks 参数")

            if (textBlocksArray.length() == 0) {
                return buildError("textBlocks 数组为空")
            }

            val outputPath = params.optString("outputPath", "")
            // Clamped to 0..100, the range Bitmap.compress accepts; for example 150 becomes 100
            // and -5 becomes 0.
            val quality = params.optInt("quality", 95).coerceIn(0, 100)
            // Serves only as the default for blocks without their own displayMode; only
            // "translation" and "both" paint anything.
            val displayMode = params.optString("displayMode", "both")
            val fontSize = params.optInt("fontSize", 14)
            val translationColor = params.optString("translationColor", "#0066CC")
            val originalColor = params.optString("originalColor", "#333333")
            // The default background is white at 0.85 alpha, which parseColor turns into alpha 216
            // (0.85 × 255 = 216.75, truncated).
            val backgroundColor = params.optString("backgroundColor", "rgba(255,255,255,0.85)")

            // 加载原始图片
            val originalBitmap = loadBitmap(context, imagePath) ?: return buildError("无法加载图片: $imagePath")
            val imageWidth = originalBitmap.width
            val imageHeight = originalBitmap.height

            // 创建可编辑的 Bitmap
            val resultBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(resultBitmap)

            // 绘制原始图片
            canvas.drawBitmap(originalBitmap, 0f, 0f, null)
            originalBitmap.recycle()

            // 解析背景色
            val bgColor = parseColor(backgroundColor)

            // 准备画笔
            val translationPaint = Paint().apply {
                color = parseColor(translationColor)
                textSize = fontSize.toFloat()
                isAntiAlias = true
                typeface = Typeface.DEFAULT_BOLD
            }

            val originalPaint = Paint().apply {
                color = parseColor(originalColor)
                // Original text is drawn at 85% of the translation size, for example 14 becomes
                // 11.9.
                textSize = fontSize.toFloat() * 0.85f
                isAntiAlias = true
            }

            val bgPaint = Paint().apply {
                color = bgColor
                isAntiAlias = true
            }

            var drawnCount = 0

            // 遍历所有文本块进行绘制
            for (i in 0 until textBlocksArray.length()) {
                val block = textBlocksArray.getJSONObject(i)

                val x = block.optInt("x", 0)
                val y = block.optInt("y", 0)
                val width = block.optInt("width", 0)
                val height = block.optInt("height", 0)
                val originalText = block.optString("text", "")
                val translationText = block.optString("translation", "")
                val blockDisplayMode = block.optString("displayMode", displayMode)

                // 跳过无效的文本块
                if (width <= 0 || height <= 0 || x + width > imageWidth || y + height > imageHeight) {
                    continue
                }

                when (blockDisplayMode) {
                    "translation" -> {
                        // 只显示翻译
                        canvas.drawRect(x.toFloat(), y.toFloat(), (x + width).toFloat(), (y + height).toFloat(), bgPaint)
                        if (translationText.isNotBlank()) {
                            // The baseline sits at 70% of the block height, for example y 100 and
                            // height 40 give 128; the 2px left inset and 4px narrower width keep
                            // text inside the box, though wrapped lines stack upward from this
                            // baseline and can rise above the block.
                            drawTextWithWrap(canvas, translationText, x + 2, (y + height * 0.7f).toInt(), width - 4, translationPaint)
                        }
                        drawnCount++
                    }
                    "both" -> {
                        // 显示原文和翻译
                        // 绘制翻译（上方）
                        canvas.drawRect(x.toFloat(), y.toFloat(), (x + width).toFloat(), (y + height).toFloat(), bgPaint)
                        if (translationText.isNotBlank()) {
                            drawTextWithWrap(canvas, translationText, x + 2, (y + height * 0.7f).toInt(), width - 4, translationPaint)
                        }
                        // 绘制原文（下方）
                        if (originalText.isNotBlank()) {
                            // In "both" mode the original text baseline sits 2px above the block
                            // bottom, below the translation baseline; with y 100 and height 40
                            // these are 138 and 128.
                            drawTextWithWrap(canvas, originalText, x + 2, y + height - 2, width - 4, originalPaint)
                        }
                        drawnCount++
                    }
                    else -> {
                        // 其他模式不绘制任何内容，仅计数
                        drawnCount++
                    }
                }
            }

            // 保存图片
            val finalOutputPath = if (outputPath.isNotBlank()) {
                outputPath
            } else {
                // Without an outputPath the file goes next to the input image, or into the app
                // files directory when the path has no parent, named by the current milliseconds,
                // e.g. /a/b/img.png gives /a/b/composite_<ms>.jpg.
                val inputFile = File(imagePath)
                val outputDir = inputFile.parent ?: context.filesDir.absolutePath
                val timestamp = System.currentTimeMillis()
                File(outputDir, "composite_$timestamp.jpg").absolutePath
            }

            // 确保输出目录存在
            File(finalOutputPath).parentFile?.mkdirs()

            // 保存为JPEG
            FileOutputStream(finalOutputPath).use { out ->
                resultBitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
                out.flush()
            }

            // 释放资源
            resultBitmap.recycle()

            console.log(TAG, "✅ 合成完成: $finalOutputPath，绘制了 $drawnCount 个文本块")

            // textBlocksDrawn also counts blocks whose mode draws nothing, so it is not a count of
            // painted blocks.
            buildSuccess("合成成功", mapOf(
                "outputPath" to finalOutputPath,
                "imageSize" to mapOf("width" to imageWidth, "height" to imageHeight),
                "textBlocksDrawn" to drawnCount
            ))

        } catch (e: Exception) {
            Log.e(TAG, "❌ 合成失败", e)
            buildError("合成失败: ${e.message}")
        }
    }

    /**
     * 加载图片为 Bitmap
     */
    private fun loadBitmap(context: Context, imagePath: String): Bitmap? {
        // Returns null when the file is missing or the decode fails; BitmapFactory.decodeFile
        // returns null for unreadable data, which composite reports as a load failure.
        return try {
            val file = File(imagePath)
            if (!file.exists()) {
                console.log(TAG, "图片文件不存在: $imagePath")
                return null
            }

            BitmapFactory.decodeFile(imagePath)
        } catch (e: Exception) {
            Log.e(TAG, "加载图片失败", e)
            null
        }
    }

    /**
     * 解析颜色字符串
     * 支持格式：#RRGGBB, #AARRGGBB, rgba(R,G,B,A)
     */
    private fun parseColor(colorStr: String): Int {
        // Strings starting with # go to Color.parseColor, which throws on unsupported forms, and
        // the catch maps that to white; any other prefix yields black.
        return try {
            when {
                colorStr.startsWith("#") -> Color.parseColor(colorStr)
                colorStr.startsWith("rgba") -> {
                    // The pattern allows no spaces, so "rgba(255, 255, 255, 0.85)" does not match
                    // and falls back to white; alpha is scaled from 0..1, e.g. 0.5 gives 127.
                    val regex = Regex("""rgba\((\d+),(\d+),(\d+),([\d.]+)\)""")
                    val match = regex.find(colorStr)
                    if (match != null) {
                        val r = match.groupValues[1].toInt()
                        val g = match.groupValues[2].toInt()
                        val b = match.groupValues[3].toInt()
                        val a = (match.groupValues[4].toFloat() * 255).toInt()
                        Color.argb(a, r, g, b)
                    } else {
                        Color.WHITE
                    }
                }
                else -> Color.parseColor("#000000")
            }
        } catch (e: Exception) {
            Log.w(TAG, "解析颜色失败: $colorStr", e)
            Color.WHITE
        }
    }

    /**
     * 绘制文字（支持简单换行）
     */
    private fun drawTextWithWrap(
        canvas: Canvas,
        text: String,
        x: Int,
        y: Int,
        maxWidth: Int,
        paint: Paint
    ) {
        // Empty text is ignored, and a maxWidth of zero or less (blocks 4px wide or narrower)
        // draws nothing.
        if (text.isEmpty()) return

        // 简单换行处理
        if (maxWidth > 0) {
            val textWidth = paint.measureText(text)
            if (textWidth <= maxWidth) {
                canvas.drawText(text, x.toFloat(), y.toFloat(), paint)
            } else {
                // 按字符截断
                val lines = mutableListOf<String>()
                var currentLine = ""

                // Greedy per-character wrapping: a character is appended unless that makes the
                // line wider than maxWidth; a single character wider than maxWidth still gets its
                // own line because an empty line always accepts it.
                for (char in text) {
                    val testLine = currentLine + char
                    if (paint.measureText(testLine) > maxWidth && currentLine.isNotEmpty()) {
                        lines.add(currentLine)
                        currentLine = char.toString()
                    } else {
                        currentLine = testLine
                    }
                }
                if (currentLine.isNotEmpty()) {
                    lines.add(currentLine)
                }

                // 绘制每一行
                val lineHeight = paint.fontMetrics.descent - paint.fontMetrics.ascent
                // Lines are drawn bottom-up, the last one at y and each earlier one a line height
                // higher; three lines with height 16 and y 128 land at 96, 112 and 128.
                lines.forEachIndexed { index, line ->
                    canvas.drawText(line, x.toFloat(), y - (lines.size - 1 - index) * lineHeight, paint)
                }
            }
        }
    }

    /**
     * 构建成功结果
     */
    private fun buildSuccess(message: String, data: Map<String, Any?>): String {
        val result = JSONObject()
        result.put("success", true)
        result.put("message", message)
        result.put("code", "success")
        // Map and List values are wrapped in JSONObject and JSONArray so they serialize as nested
        // JSON rather than as strings.
        data.forEach { (key, value) ->
            when (value) {
                is Map<*, *> -> result.put(key, JSONObject(value))
                is List<*> -> result.put(key, JSONArray(value))
                else -> result.put(key, value)
            }
        }
        return result.toString()
    }

    /**
     * 构建错误结果
     */
    private fun buildError(message: String): String {
        // Uses the same shape as buildSuccess, with success false and code "error", so callers can
        // branch on either field.
        val result = JSONObject()
        result.put("success", false)
        result.put("message", message)
        result.put("code", "error")
        return result.toString()
    }
}
