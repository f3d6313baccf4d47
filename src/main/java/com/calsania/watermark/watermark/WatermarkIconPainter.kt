/*
 * Draws small stylised icons onto an Android Canvas, centred on a point and fitted to a square box
 * of the given size. Every coordinate, radius and inset is a fixed fraction of size, so one call
 * renders any icon at any scale. Both paints are created on each call from the supplied colour.
 * Outlines use rounded caps, and solid shapes use the fill paint.
 */
package com.calsania.watermark.watermark

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF

/**
 * 最简程式化图标绘制：在指定中心处以 size 为外接尺寸画一枚图标。
 */
object WatermarkIconPainter {
    fun draw(canvas: Canvas, icon: WatermarkIcon, cx: Float, cy: Float, size: Float, color: Int) {
        // Returns before any Paint is allocated when there is nothing to draw or the box has no
        // area.
        if (icon == WatermarkIcon.NONE || size <= 0f) return
        val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            style = Paint.Style.STROKE
            // The stroke scales with the icon but never drops below 1px; for example, size 6 gives
            // 0.66, which is clamped to 1.
            strokeWidth = (size * 0.11f).coerceAtLeast(1f)
            strokeCap = Paint.Cap.ROUND
        }
        val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color; style = Paint.Style.FILL }
        when (icon) {
            WatermarkIcon.CLOCK -> {
                val radius = size * 0.38f
                canvas.drawCircle(cx, cy, radius, strokePaint)
                // One hand points straight up to 55% of the radius, and the other points down and
                // to the right.
                canvas.drawLine(cx, cy, cx, cy - radius * 0.55f, strokePaint)
                canvas.drawLine(cx, cy, cx + radius * 0.45f, cy + radius * 0.3f, strokePaint)
            }
            WatermarkIcon.LOCATION -> {
                val radius = size * 0.3f
                // The pin head sits above centre, and the filled triangle starts just below the
                // head's centre and tips at cy + 0.42·size.
                canvas.drawCircle(cx, cy - radius * 0.55f, radius, strokePaint)
                val halfWidth = radius * 0.72f
                val baseY = cy - radius * 0.1f
                val path = Path().apply {
                    moveTo(cx - halfWidth, baseY)
                    lineTo(cx + halfWidth, baseY)
                    lineTo(cx, cy + size * 0.42f)
                    close()
                }
                canvas.drawPath(path, fillPaint)
            }
            WatermarkIcon.WEATHER -> {
                val offset = size * 0.16f
                // The sun disc is offset up and to the left; its lower edge (cy + 0.04·size) lies
                // below the cloud's top (cy − 0.02·size), so the cloud drawn next covers part of
                // it.
                canvas.drawCircle(cx - offset, cy - offset, size * 0.2f, fillPaint)
                val halfWidth = size * 0.34f
                val cloud = RectF(cx - halfWidth, cy - size * 0.02f, cx + halfWidth, cy + size * 0.3f)
                // A corner radius of half the height rounds the rectangle into a pill-shaped
                // cloud.
                canvas.drawRoundRect(cloud, cloud.height() / 2f, cloud.height() / 2f, fillPaint)
            }
            WatermarkIcon.NOTE -> {
                val halfWidth = size * 0.28f
                val left = cx - halfWidth; val right = cx + halfWidth
                val halfHeight = size * 0.34f
                val top = cy - halfHeight
                val corner = size * 0.08f
                canvas.drawRoundRect(left, top, right, cy + halfHeight, corner, corner, strokePaint)
                val inset = size * 0.1f
                val lineLeft = left + inset
                val firstY = top + size * 0.2f
                canvas.drawLine(lineLeft, firstY, right - inset, firstY, strokePaint)
                val secondY = top + halfHeight
                // The second rule sits at the vertical centre and ends 0.08·size short of the
                // first, because its right inset is 0.18 instead of 0.1.
                canvas.drawLine(lineLeft, secondY, right - size * 0.18f, secondY, strokePaint)
            }
            WatermarkIcon.USER -> {
                val headRadius = size * 0.18f
                canvas.drawCircle(cx, cy - headRadius, headRadius, fillPaint)
                val halfWidth = size * 0.3f
                val body = RectF(cx - halfWidth, cy + size * 0.06f, cx + halfWidth, cy + size * 0.4f)
                val corner = size * 0.16f
                canvas.drawRoundRect(body, corner, corner, fillPaint)
            }
            WatermarkIcon.CHECK -> {
                val path = Path().apply {
                    moveTo(cx - size * 0.28f, cy + size * 0.02f)
                    lineTo(cx - size * 0.06f, cy + size * 0.24f)
                    // The path is left open with no close(), so the stroke draws a two-segment
                    // tick mark.
                    lineTo(cx + size * 0.3f, cy - size * 0.22f)
                }
                canvas.drawPath(path, strokePaint)
            }
            // Listed so the when covers every enum value; NONE has already returned earlier.
            WatermarkIcon.NONE -> Unit
        }
    }
}
