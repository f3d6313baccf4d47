/*
 * Turns a canvas size, a list of text lines and a style into a placed watermark block with one
 * baseline per line. Metrics come from the canvas width and the style's text size. A measurer
 * built from those metrics sizes every line. If the block is wider than the canvas minus both
 * margins, the whole pass is repeated with a smaller fit scale. The last pass then fixes the block
 * at a corner or a free centre, clamped inside the margins, and stacks the baselines downward from
 * the top padding.
 */
package com.calsania.watermark.watermark

/**
 * 水印布局：根据画布尺寸、文本行与样式计算水印方块的几何位置与各行基线。
 */
object WatermarkLayout {

    private const val MAX_FIT_ATTEMPTS = 4
    private const val ANCHOR_TOP_RATIO = 0.2f

    // 以画布宽度为基准的比例，所有尺寸与之成比例。
    const val RATIO_TITLE = 0.048f
    const val RATIO_TEXT = 0.030f
    const val RATIO_PADDING = 0.024f
    const val RATIO_LINE_GAP = 0.011f
    const val RATIO_MARGIN = 0.035f

    const val MIN_TEXT_SCALE = 0.55f
    const val MAX_TEXT_SCALE = 2.30f
    const val RATIO_ACCENT_WIDTH = 0.0070f
    const val RATIO_ACCENT_GAP_FACTOR = 1.6f
    const val RATIO_CORNER = 0.014f
    const val MIN_FIT_SCALE = 0.25f

    fun computeMetrics(
        canvasWidth: Float,
        textSizeSp: Float,
        fitScale: Float = 1f,
    ): WatermarkMetrics {
        // The text size is taken relative to the default and clamped to 0.55–2.30, then multiplied
        // by the fit scale. For example, twice the default size with fitScale 0.8 gives 2.0 × 0.8
        // = 1.6.
        val scale = (textSizeSp / WatermarkStyle.DEFAULT_TEXT_SIZE).coerceIn(MIN_TEXT_SCALE, MAX_TEXT_SCALE) * fitScale
        val accentWidth = canvasWidth * RATIO_ACCENT_WIDTH
        // Only titleSize and textSize follow the text scale, and lineGap follows only fitScale.
        // Padding, accent, corner and margin depend on canvas width alone, so a 1000 px canvas
        // always gets a margin of 35 and padding of 24.
        return WatermarkMetrics(
            titleSize = canvasWidth * RATIO_TITLE * scale,
            textSize = canvasWidth * RATIO_TEXT * scale,
            padding = canvasWidth * RATIO_PADDING,
            lineGap = canvasWidth * RATIO_LINE_GAP * fitScale,
            accentWidth = accentWidth,
            accentGap = accentWidth * RATIO_ACCENT_GAP_FACTOR,
            cornerRadius = canvasWidth * RATIO_CORNER,
            margin = canvasWidth * RATIO_MARGIN,
        )
    }

    /**
     * 计算布局。
     *
     * @param canvasWidth 可用画布宽度（px）。
     * @param canvasHeight 可用画布高度（px）。
     * @return 没有文本行或画布尺寸无效时返回 null。
     */
    fun compute(
        canvasWidth: Int,
        canvasHeight: Int,
        lines: List<WatermarkLine>,
        style: WatermarkStyle,
        measurerFactory: (WatermarkMetrics) -> TextMeasurer,
    ): WatermarkGeometry? {
        // Returns null when there are no lines or the canvas has no positive area.
        if (lines.isEmpty() || canvasWidth <= 0 || canvasHeight <= 0) return null
        val width = canvasWidth.toFloat()

        // 测量并在必要时统一缩放，直到方块放进可用宽度（最多 MAX_FIT_ATTEMPTS 次）。
        var fitScale = 1f
        // The loop body always runs at least once, so pass is assigned before it is read below.
        lateinit var pass: LayoutPass
        for (attempt in 0 until MAX_FIT_ATTEMPTS) {
            val metrics = computeMetrics(width, style.textSizeSp, fitScale)
            val result = measurePass(width, lines, metrics, measurerFactory(metrics))
            pass = result
            val available = width - metrics.margin * 2f
            // Stops once the block fits between the margins. On the last attempt it keeps that
            // pass even if the block is still too wide.
            if (result.blockWidth <= available || attempt == MAX_FIT_ATTEMPTS - 1) break
            // The new scale shrinks in proportion to the overflow. For example, 930 px available,
            // a 1240 px block and fitScale 1 give 0.75. The result never drops below
            // MIN_FIT_SCALE.
            val next = (available / result.blockWidth * fitScale).coerceAtLeast(MIN_FIT_SCALE)
            // The new scale can only stop shrinking when it is clamped at the floor, so this ends
            // the loop once MIN_FIT_SCALE is reached.
            if (next >= fitScale) break
            fitScale = next
        }

        val m = pass.metrics
        val height = canvasHeight.toFloat()
        // This is the lowest top edge that leaves one margin below the block. If the block is
        // taller than the canvas, it is pinned to the top margin instead.
        val maxTop = (height - m.margin - pass.blockHeight).coerceAtLeast(m.margin)
        // 锚定在底部时方块上边缘的位置：画面高的 80%，并限制在边距范围内。
        val bottomTop = ((1f - ANCHOR_TOP_RATIO) * height).coerceIn(m.margin, maxTop)

        // 默认位置为右上角。
        var left = (width - m.margin - pass.blockWidth).coerceAtLeast(m.margin)
        var top = m.margin
        when (val pos = style.position) {
            is WatermarkPosition.Anchored -> {
                top = when (pos.anchor) {
                    WatermarkAnchor.BOTTOM_LEFT, WatermarkAnchor.BOTTOM_RIGHT -> bottomTop
                    WatermarkAnchor.TOP_LEFT, WatermarkAnchor.TOP_RIGHT -> m.margin
                }
                left = when (pos.anchor) {
                    WatermarkAnchor.TOP_LEFT, WatermarkAnchor.BOTTOM_LEFT -> m.margin
                    // Right-side anchors reuse the default right-aligned left edge.
                    WatermarkAnchor.TOP_RIGHT, WatermarkAnchor.BOTTOM_RIGHT -> left
                }
            }
            is WatermarkPosition.Free -> {
                // The upper bound is the right-aligned left edge, which was already raised to at
                // least the margin, so the clamp range is never inverted. For example, centerX
                // 0.5, width 1000 and a 300 px block give 350.
                left = (pos.centerX * width - pass.blockWidth / 2f).coerceIn(m.margin, left)
                // The vertical centre is clamped the same way, between the top margin and maxTop.
                top = (pos.centerY * height - pass.blockHeight / 2f).coerceIn(m.margin, maxTop)
            }
        }

        val baselines = ArrayList<Float>(lines.size)
        // Each baseline sits baselineOffset below the current y. The next line starts one descent
        // plus one line gap below that baseline.
        var ty = top + m.padding
        for (line in pass.measurements) {
            val baseline = ty + line.baselineOffset
            baselines.add(baseline)
            ty = baseline + line.descent + m.lineGap
        }

        // The returned fitScale always matches the metrics of the chosen pass, because the loop
        // breaks before changing it.
        return WatermarkGeometry(
            left = left,
            top = top,
            right = left + pass.blockWidth,
            bottom = top + pass.blockHeight,
            metrics = m,
            lineBaselines = baselines,
            fitScale = fitScale,
        )
    }

    private fun measurePass(
        canvasWidth: Float,
        lines: List<WatermarkLine>,
        metrics: WatermarkMetrics,
        measurer: TextMeasurer,
    ): LayoutPass {
        var widest = 0f
        var totalTextHeight = 0f
        val measurements = ArrayList<TextMeasurement>(lines.size)
        for (i in lines.indices) {
            val m = measurer.measure(lines[i].text, lines[i].isTitle)
            measurements.add(m)
            if (m.width > widest) widest = m.width
            totalTextHeight += m.height
            // The line gap is added only between lines, never before the first line.
            if (i > 0) totalTextHeight += metrics.lineGap
        }
        // The block width is the widest line, plus padding on both sides, plus the accent bar and
        // its gap.
        val blockWidth = widest + metrics.padding * 2f + metrics.accentWidth + metrics.accentGap
        val blockHeight = totalTextHeight + metrics.padding * 2f
        return LayoutPass(metrics, measurements, blockWidth, blockHeight)
    }

    /**
     * Holds one attempt's metrics, per-line measurements and block size, so the chosen attempt can
     * be placed without measuring again.
     */
    private class LayoutPass(
        val metrics: WatermarkMetrics,
        val measurements: List<TextMeasurement>,
        val blockWidth: Float,
        val blockHeight: Float,
    )
}
