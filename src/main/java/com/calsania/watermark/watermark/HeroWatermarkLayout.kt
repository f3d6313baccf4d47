/*
 * Turns a HeroWatermarkContent into pixel geometry for a calligraphy-style watermark panel, with
 * no Android drawing involved. compute sets each font size as a fixed share of canvas width and
 * measures the text through the injected HeroTextMeasurer. It then stacks the heading, the time
 * row and the body lines into a natural panel size. One fitScale shrinks the whole panel to fit
 * the canvas minus its margins, and the panel is placed by corner anchor or by free center. Every
 * size and baseline is rescaled by fitScale before it is returned.
 */
package com.calsania.watermark.watermark

import kotlin.math.max
import kotlin.math.min

/**
 * 书法风格水印的布局引擎，不依赖 Android，文本尺寸经 [HeroTextMeasurer] 注入。
 *
 * 自上而下排列：报头、大号时间 + 分隔线 + 时间旁行、下排事件。字号按画布宽度的固定比例设定，
 * 面板超出画布可用区域时**整体等比缩放**，再按 [WatermarkStyle.position] 放入画布。
 */
object HeroWatermarkLayout {

    // 字号与间距，均为相对画布宽度的比例
    private const val RATIO_BRAND = 0.028f
    private const val RATIO_BODY = 0.034f
    private const val RATIO_SIDE = 0.040f
    private const val RATIO_HERO = 0.112f
    private const val RATIO_HEADING = 0.046f
    private const val RATIO_MARGIN = 0.035f
    private const val RATIO_DIVIDER_WIDTH = 0.0045f   // 时间与时间旁行之间分隔线的粗细
    private const val RATIO_GAP = 0.014f
    /** 分隔线在时间行内上下各内缩的比例 */
    private const val DIVIDER_INSET_FACTOR = 0.06f
    /** 底部锚定时，面板顶边距画布底边所占画布高度的比例 */
    private const val HERO_ANCHOR_TOP_RATIO = 0.20f
    private const val LINE_HEIGHT_FACTOR = 1.30f
    /** 放入画布时的最小缩放（避免文字缩到不可读） */
    private const val MIN_FIT_SCALE = 0.3f

    /**
     * 计算内容的自然块尺寸、按需整体缩放、再按位置放入画布并算出渲染所需的几何。
     * 画布尺寸无效或 [content] 全空时返回 null（渲染侧跳过）。
     */
    fun compute(
        canvasWidth: Int,
        canvasHeight: Int,
        content: HeroWatermarkContent,
        style: WatermarkStyle,
        measurer: HeroTextMeasurer,
    ): HeroGeometry? {
        // Zero or negative canvas dimensions, or content that isEmpty reports as empty, return
        // null before any measuring.
        if (canvasWidth <= 0 || canvasHeight <= 0 || content.isEmpty()) return null

        val cw = canvasWidth.toFloat()
        val ch = canvasHeight.toFloat()
        // style.textSizeSp 以 14sp 为基准按比例放大或缩小各字号
        val scale = (style.textSizeSp / WatermarkStyle.DEFAULT_TEXT_SIZE).coerceIn(0.6f, 2.2f)
        val margin = RATIO_MARGIN * cw
        val gap = RATIO_GAP * cw
        // The floor keeps a visible line on small canvases: at width 200 the ratio gives 0.9px,
        // which is raised to 1.5. fitScale may later shrink it below that.
        val dividerWidth = (RATIO_DIVIDER_WIDTH * cw).coerceAtLeast(1.5f)
        val heroPx = RATIO_HERO * cw * scale
        val sidePx = RATIO_SIDE * cw * scale
        val bodyPx = RATIO_BODY * cw * scale
        val headingPx = RATIO_HEADING * cw * scale
        val brandPx = RATIO_BRAND * cw * scale

        // Blank entries are dropped here, after isEmpty has run. isEmpty checks the lists only by
        // size, so a list of blank strings still reaches layout.
        val heading = content.heading?.takeIf { it.isNotBlank() }
        val heroTime = content.heroTime?.takeIf { it.isNotBlank() }
        val side = content.sideLines.filter { it.isNotBlank() }
        val body = content.bodyLines.filter { it.text.isNotBlank() }
        val brand = content.brand?.takeIf { it.isNotBlank() }

        val heroMeasure = heroTime?.let { measurer.measure(it, heroPx, true) }
        val sideMeasures = side.map { measurer.measure(it, sidePx, false) }
        val hasIcons = body.any { it.icon != WatermarkIcon.NONE }
        // If any body line has an icon, every body line is indented by the icon slot. At width
        // 1080 and scale 1, bodyPx is 36.72, so the indent is 33.78 + 15.42 = 49.2.
        val iconSide = if (hasIcons) 0.92f * bodyPx else 0f
        val iconGap = if (hasIcons) 0.42f * bodyPx else 0f
        // 正文文字相对左边的缩进（图标 + 图标后间距）
        val iconIndent = if (hasIcons) iconSide + iconGap else 0f
        val bodyMeasures = body.map { measurer.measure(it.text, bodyPx, false) }
        val headingMeasure = heading?.let { measurer.measure(it, headingPx, true) }
        val brandMeasure = brand?.let { measurer.measure(it, brandPx, false) }

        val sideBlockW = sideMeasures.maxOfOrNull { it.width } ?: 0f
        val sideBlockH = sidePx * LINE_HEIGHT_FACTOR * side.size
        // Example: at width 1080 and scale 1, heroPx = 120.96, so the row is 157.2 high. Two side
        // lines of 43.2px take 112.3, so timeRowH = 157.2.
        val timeRowH = max(if (heroMeasure == null) 0f else heroPx * LINE_HEIGHT_FACTOR, sideBlockH)
        val headingH = if (headingMeasure != null) headingPx * LINE_HEIGHT_FACTOR else 0f
        val bodyH = if (bodyMeasures.isEmpty()) 0f else gap + bodyPx * LINE_HEIGHT_FACTOR * bodyMeasures.size
        // 该行宽 = 大号时间 + 分隔线两侧间距 + 时间旁行；分隔线随时间旁行出现，没有大号时间时也一样
        val timeRowW = if (heroMeasure != null) {
            val base = heroMeasure.width
            if (side.isNotEmpty()) base + (gap * 1.2f + dividerWidth + gap * 1.2f + sideBlockW) else base
        } else if (side.isNotEmpty()) gap * 1.2f + dividerWidth + gap * 1.2f + sideBlockW else 0f
        val bodyW = (bodyMeasures.maxOfOrNull { it.width } ?: 0f) + iconIndent
        val headingW = headingMeasure?.width ?: 0f
        val brandW = brandMeasure?.width ?: 0f
        val contentW = maxOf(timeRowW, bodyW, headingW, brandW)
        val panelPad = 0.018f * cw
        val naturalW = contentW + panelPad * 2f
        // panelPad is applied on all four sides.
        val naturalH = timeRowH + headingH + bodyH + panelPad * 2f

        // 超出画布可用区域时整体等比缩小，下限 MIN_FIT_SCALE
        val availW = cw - margin * 2f
        val availH = ch - margin * 2f
        // Width and height ratios are taken separately and the smaller wins, so the panel keeps
        // its aspect. At width 1080 availW is 1004.4, and a 1200-wide panel gets 0.837.
        val fitW = if (naturalW > availW) min(1f, availW / naturalW) else 1f
        // fitScale never enlarges the panel. The 0.3 floor can leave the panel larger than the
        // available area.
        val fitScale = (if (naturalH > availH) min(fitW, availH / naturalH) else fitW).coerceIn(MIN_FIT_SCALE, 1f)
        val panelW = naturalW * fitScale
        val panelH = naturalH * fitScale

        // 锚点 → 面板左上角
        val position = style.position
        val panelX: Float
        val panelY: Float
        if (position is WatermarkPosition.Free) {
            val px = position.centerX * cw
            val py = position.centerY * ch
            // max(margin, …) keeps the range non-empty, because coerceIn throws when its minimum
            // exceeds its maximum. A panel wider than the usable area is pinned to the margin.
            panelX = (px - panelW / 2f).coerceIn(margin, max(margin, cw - margin - panelW))
            panelY = (py - panelH / 2f).coerceIn(margin, max(margin, ch - margin - panelH))
        } else {
            // Any position that is neither Free nor Anchored falls back to BOTTOM_LEFT.
            val anchor = (position as? WatermarkPosition.Anchored)?.anchor ?: WatermarkAnchor.BOTTOM_LEFT
            panelX = when (anchor) {
                WatermarkAnchor.BOTTOM_LEFT, WatermarkAnchor.TOP_LEFT -> margin
                else -> cw - margin - panelW
            }
            val top = when (anchor) {
                WatermarkAnchor.TOP_LEFT, WatermarkAnchor.TOP_RIGHT -> margin
                else -> (1f - HERO_ANCHOR_TOP_RATIO) * ch
            }
            // Clamping pulls a tall panel upward. At 1080×1920 the top is 1536, but a 400px panel
            // may start no lower than 1482.2, so it moves there.
            panelY = top.coerceIn(margin, max(margin, ch - margin - panelH))
        }
        val panelRight = panelX + panelW
        val panelBottom = panelY + panelH

        // ── 渲染几何（缩放后的尺寸，自上而下纵向排列各区块） ──
        val headingSize = headingPx * fitScale
        val heroSize = heroPx * fitScale
        val sideSize = sidePx * fitScale
        val bodySize = bodyPx * fitScale
        val brandSize = brandPx * fitScale
        val padding = panelPad * fitScale
        val innerLeft = panelX + padding

        val headingBaseline: Float? = if (headingMeasure != null)
            panelY + padding + 0.82f * headingSize else null

        // 时间行：大号时间 + 分隔线 + 时间旁行，时间旁行在行内垂直居中
        val rowTop = padding + panelY + headingH * fitScale
        val sideLineH = sideSize * LINE_HEIGHT_FACTOR
        val sideH = side.size * sideLineH
        val rowH = max(if (heroMeasure != null) heroSize * LINE_HEIGHT_FACTOR else 0f, sideH)
        // rowH repeats timeRowH with scaled sizes, so it equals timeRowH × fitScale. The hero
        // baseline sits 0.36 of its size below the row middle.
        val heroBaseline = rowH / 2f + rowTop + 0.36f * heroSize
        val heroW = if (heroMeasure != null) heroMeasure.width * fitScale else 0f
        val dividerGap = 1.2f * gap * fitScale
        val dividerX = innerLeft + heroW + dividerGap
        val dividerTop = rowTop + DIVIDER_INSET_FACTOR * rowH
        val dividerBottom = rowTop + (1f - DIVIDER_INSET_FACTOR) * rowH
        val sideLeft = dividerX + dividerWidth * fitScale + dividerGap
        val sideTop = (rowH - sideH) / 2f + rowTop
        val sideBaselines = side.indices.map { (it + 0.78f) * sideLineH + sideTop }

        // 下排事件
        val bodyTop = rowTop + rowH + gap * fitScale
        val bodyBaselines = bodyMeasures.indices.map { bodySize * LINE_HEIGHT_FACTOR * (it + 0.78f) + bodyTop }

        // Arguments are positional and must follow HeroGeometry's constructor order. Every size is
        // already multiplied by fitScale, and body text starts at innerLeft plus the scaled icon
        // indent.
        return HeroGeometry(
            panelX,
            panelY,
            panelRight,
            panelBottom,
            innerLeft,
            headingBaseline,
            headingSize,
            headingMeasure?.let { it.width * fitScale } ?: 0f,
            innerLeft,
            heroBaseline,
            heroSize,
            dividerX,
            dividerTop,
            dividerBottom,
            dividerWidth * fitScale,
            sideLeft,
            sideBaselines,
            sideSize,
            innerLeft,
            iconSide * fitScale,
            innerLeft + iconIndent * fitScale,
            bodyBaselines,
            bodySize,
            innerLeft,
            null,
            brandSize,
        )
    }
}
