/*
 * Renders layout detection results onto Android bitmaps. drawDetections does the core work: it
 * copies the input, strokes each box and draws its label over a filled background. drawDetection
 * and drawDetectionsWithStats build on it, and the latter adds a summary panel at the top-left.
 * createLegend draws a separate bitmap that lists each detected label with a color swatch and a
 * count. Colors come from a shared ten-entry palette indexed by class modulo its size.
 */
package io.fenbetor.doclayout

import shared.DrawConfig
import shared.LabelOrderComparator
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface

object VisualizationUtils {

    /** 预定义 10 种颜色 */
    val palette: List<Int> = listOf(
        // 红色
        Color.rgb(255, 0, 0),
        // 绿色
        Color.rgb(0, 255, 0),
        // 蓝色
        Color.rgb(0, 0, 255),
        // 黄色
        Color.rgb(255, 255, 0),
        // 紫色
        Color.rgb(255, 0, 255),
        // 青色
        Color.rgb(0, 255, 255),
        // 橙色
        Color.rgb(255, 128, 0),
        // 亮紫
        Color.rgb(128, 0, 255),
        // 天蓝
        Color.rgb(0, 128, 255),
        // 黄绿
        Color.rgb(128, 255, 0),
    )

    /** 根据结果绘制检测框 */
    fun drawDetections(
        bitmap: Bitmap,
        results: DetectionResults,
        config: DrawConfig = DrawConfig(),
    ): Bitmap {
        // Drawing goes onto a mutable ARGB_8888 copy, so the caller's bitmap stays untouched and
        // immutable inputs still work.
        val mutable = bitmap.copy(Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(mutable)

        val boxPaint = Paint().apply {
            style = Paint.Style.STROKE
            strokeWidth = config.strokeWidth
            isAntiAlias = true
        }

        val textPaint = Paint().apply {
            color = config.textColor
            textSize = config.textSize
            isAntiAlias = true
            typeface = Typeface.DEFAULT_BOLD
        }

        val bgPaint = Paint().apply {
            color = config.labelBackgroundColor
            style = Paint.Style.FILL
        }

        results.results.forEach { detection ->
            if (detection.confidence < 0f) return@forEach // 置信度为负时跳过

            // With class colors the box color is keyed by classIndex, for example 18 % 10 = 8, sky
            // blue; otherwise every box shares config.boxColor.
            val color = if (config.useClassColors) {
                palette[detection.classIndex % palette.size]
            } else {
                config.boxColor
            }
            boxPaint.color = color

            // 绘制边框
            canvas.drawRect(detection.bbox, boxPaint)

            // 绘制标签
            val labelText = if (config.showConfidence) {
                "${detection.label.displayName} ${"%.2f".format(detection.confidence)}"
            } else {
                detection.label.displayName
            }

            val textBounds = Rect()
            textPaint.getTextBounds(labelText, 0, labelText.length, textBounds)

            val textLeft = detection.bbox.left
            // The text baseline sits 8px above the box but is clamped to at least the text height,
            // so labels on boxes near the top stay inside the image: a top of 5 with 20px-tall
            // text gives max(-3, 20) = 20.
            val textTop = maxOf(detection.bbox.top - 8f, textBounds.height().toFloat())

            // The background spans the measured text bounds with 4px of padding on each side and
            // is drawn before the text so it sits underneath.
            canvas.drawRect(
                RectF(
                    textLeft - 4f,
                    textTop - textBounds.height() - 4f,
                    textLeft + textBounds.width() + 4f,
                    textTop + 4f,
                ),
                bgPaint,
            )
            canvas.drawText(labelText, textLeft, textTop, textPaint)
        }

        return mutable
    }

    /** 绘制单个检测框 */
    fun drawDetection(
        bitmap: Bitmap,
        detection: DetectionResult,
        config: DrawConfig = DrawConfig(),
    ): Bitmap {
        // Wraps the single result in a DetectionResults with zero inference time and the bitmap's
        // own size.
        return drawDetections(
            bitmap,
            DetectionResults(listOf(detection), 0L, bitmap.width, bitmap.height),
            config,
        )
    }

    /** 获取指定类别的颜色 */
    fun getColorForClass(classIndex: Int): Int {
        return palette[classIndex % palette.size]
    }

    /** 在图片上绘制统计信息 */
    fun drawDetectionsWithStats(
        bitmap: Bitmap,
        results: DetectionResults,
        config: DrawConfig = DrawConfig(),
    ): Bitmap {
        val result = drawDetections(bitmap, results, config)
        // The canvas draws onto the copy returned by drawDetections, so the stats panel overlays
        // the boxes.
        val canvas = Canvas(result)

        val statsText = "检测数: ${results.results.size}  |  耗时: ${results.inferenceTimeMs}ms"
        val statsPaint = Paint().apply {
            color = Color.WHITE
            textSize = 40f
            isAntiAlias = true
            typeface = Typeface.DEFAULT_BOLD
        }
        val bgPaint = Paint().apply {
            color = Color.argb(200, 0, 0, 0)
            style = Paint.Style.FILL
        }

        val bounds = Rect()
        statsPaint.getTextBounds(statsText, 0, statsText.length, bounds)

        // The dark panel is the text bounds plus 16px of padding per side, anchored at the
        // top-left corner.
        canvas.drawRect(0f, 0f, bounds.width() + 32f, bounds.height() + 32f, bgPaint)
        canvas.drawText(statsText, 16f, bounds.height() + 16f, statsPaint)

        return result
    }

    /** 生成类别图例 Bitmap */
    fun createLegend(results: DetectionResults, width: Int = 400, itemHeight: Int = 60): Bitmap {
        // Each label appears once, ordered by LabelOrderComparator; an empty result gives only the
        // title area.
        val labels = results.results.map { it.label }.distinct().sortedWith(LabelOrderComparator())
        // The height is the rows plus 40px for the title: three labels at 60px each give 220px.
        val height = labels.size * itemHeight + 40

        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.argb(240, 255, 255, 255))

        val paint = Paint().apply { style = Paint.Style.FILL }
        val textPaint = Paint().apply {
            color = Color.BLACK
            textSize = 32f
            isAntiAlias = true
        }
        val titlePaint = Paint().apply {
            color = Color.BLACK
            textSize = 40f
            isAntiAlias = true
            typeface = Typeface.DEFAULT_BOLD
        }

        canvas.drawText("检测类别", 20f, 40f, titlePaint)

        labels.forEachIndexed { index, label ->
            val y = 60f + index * itemHeight
            // The swatch color uses label.index while boxes use detection.classIndex, so legend
            // and box colors match only when these agree.
            paint.color = palette[label.index % palette.size]
            canvas.drawRect(20f, y, 60f, y + 40f, paint)

            // The count rescans all results for each label.
            val count = results.results.count { it.label == label }
            canvas.drawText("${label.displayName} ($count)", 80f, y + 30f, textPaint)
        }

        return bitmap
    }
}
