package com.calsania.watermark.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import com.calsania.watermark.watermark.WatermarkData
import com.calsania.watermark.watermark.WatermarkRenderer
import com.calsania.watermark.watermark.WatermarkTemplate

/**
 * Renders a miniature preview of a [WatermarkTemplate] on a dark gradient "photo" with sample
 * data, so the user can see the template's look before choosing it. Drawing is done by
 * [WatermarkRenderer.drawHeroOnCanvas].
 */
class TemplatePreviewView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    var template: WatermarkTemplate? = null
        set(value) {
            field = value
            // Redraws as soon as a new template is assigned.
            invalidate()
        }

    private val backdropPaint = Paint()

    /**
     * Fixed sample values so every preview shows the same content; the time is taken once, when
     * the view is created.
     */
    private val sampleData = WatermarkData(
        timestamp = System.currentTimeMillis(),
        latitude = 30.56789,
        longitude = 120.123456,
        altitude = 12.4,
        address = "浙江省杭州市西湖区文三路 100 号",
        weather = "晴",
        temperature = "25"
    )

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The gradient spans 0 to the view height, so it is rebuilt whenever the size changes.
        backdropPaint.shader = LinearGradient(
            0f, 0f, 0f, h.toFloat(),
            intArrayOf(0xFF6B7A88.toInt(), 0xFF2B3540.toInt()),
            null, Shader.TileMode.CLAMP
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Synthetic "photo" backdrop so bright/transparent text is legible.
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), backdropPaint)

        // With no template only the backdrop is drawn.
        val t = template ?: return
        val content = WatermarkRenderer.buildHeroContent(sampleData, t.fields, t.style)
        // A template whose fields produce no content draws nothing over the backdrop.
        if (content.isEmpty()) return
        WatermarkRenderer.drawHeroOnCanvas(canvas, width, height, content, t.style)
    }

}
