/*
 * Draws watermarks onto Android canvases and bitmaps in two layouts: a stacked list of text lines,
 * and a hero header block. Text building is handed to WatermarkContent, and geometry to
 * WatermarkLayout or HeroWatermarkLayout. Each layout follows the same path: build content from
 * data, fields and style; compute geometry with a Paint-backed text measurer; then draw
 * background, decorations and text at the computed positions. drawAuto picks the path by
 * style.layout, adds a brand badge in the top-right corner and ends with an optional diagonal
 * secure mark over the whole canvas. render runs all of this on a mutable ARGB_8888 copy of the
 * source bitmap.
 */
package com.calsania.watermark.watermark

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import kotlin.math.max
import kotlin.math.min

/**
 * 水印绘制入口。
 *
 *  - [WatermarkContent] 只管"文案长什么样"；
 *  - [WatermarkLayout] / [HeroWatermarkLayout] 只管"几何摆在哪"；
 *  - [PaintTextMeasurer] 把 Paint/FontMetrics 适配成可由纯逻辑注入的 [TextMeasurer]；
 *  - 本对象只做 Canvas 绘制，几何计算全部委托。
 */
object WatermarkRenderer {

    /** 文案行由 [WatermarkContent] 构造。 */
    fun buildLines(data: WatermarkData, fields: WatermarkFields, style: WatermarkStyle): List<WatermarkLine> =
        WatermarkContent.buildLines(data, fields, style.timeFirst, style.inline)

    /** 在画布上测量（纯计算）。paint 仍由本对象构造（Canvas 细节）。 */
    fun computeGeometry(
        canvasWidth: Int,
        canvasHeight: Int,
        lines: List<WatermarkLine>,
        style: WatermarkStyle,
    ): WatermarkGeometry? = WatermarkLayout.compute(
        canvasWidth, canvasHeight, lines, style,
    ) { metrics ->
        PaintTextMeasurer(
            titlePaint = buildTextPaint(metrics.titleSize, bold = true, color = style.textColor),
            textPaint = buildTextPaint(metrics.textSize, bold = false, color = style.textColor),
        )
    }

    /** 一站式：测量 + 绘制。 */
    fun drawOnCanvas(
        canvas: Canvas,
        canvasWidth: Int,
        canvasHeight: Int,
        lines: List<WatermarkLine>,
        style: WatermarkStyle,
    ) {
        // When the layout returns no geometry, nothing is drawn and the call ends silently.
        val geometry = computeGeometry(canvasWidth, canvasHeight, lines, style) ?: return
        drawGeometry(canvas, lines, style, geometry)
    }

    /** 按已算好的几何绘制：底衬 + 标题徽章 + 文字。 */
    fun drawGeometry(canvas: Canvas, lines: List<WatermarkLine>, style: WatermarkStyle,
                     geometry: WatermarkGeometry) {
        // The paints are rebuilt from the same metrics sizes, weight and color that
        // computeGeometry passed to its measurer, so drawn text matches the widths and baselines
        // it was measured with.
        val metrics = geometry.metrics
        val titlePaint = buildTextPaint(metrics.titleSize, bold = true, color = style.textColor)
        val textPaint = buildTextPaint(metrics.textSize, bold = false, color = style.textColor)

        // Every background variant draws into this rectangle with the same corner radius, so all
        // of them share the block's outline.
        val rect = RectF(geometry.left, geometry.top, geometry.right, geometry.bottom)
        when (style.background) {
            WatermarkBackground.NONE -> Unit
            WatermarkBackground.SCRIM -> {
                canvas.drawRoundRect(rect, metrics.cornerRadius, metrics.cornerRadius, scrimPaint())
                drawAccentBar(canvas, geometry, metrics, style.accentColor)
            }
            WatermarkBackground.GRADIENT -> {
                // 从靠近画布边缘的一侧朝画面中心渐隐。
                val gradientDown = geometry.top + geometry.bottom < canvas.height
                val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
                fillPaint.shader = if (gradientDown) {
                    LinearGradient(
                        0f, rect.top, 0f, rect.bottom,
                        0xB8000000.toInt(), 0x00000000, Shader.TileMode.CLAMP,
                    )
                } else {
                    // When the block sits in the lower half, the gradient runs bottom to top, so
                    // the first color is at the bottom and it turns fully transparent towards the
                    // centre.
                    LinearGradient(
                        0f, rect.bottom, 0f, rect.top,
                        0xB8000000.toInt(), 0x00000000, Shader.TileMode.CLAMP,
                    )
                }
                canvas.drawRoundRect(rect, metrics.cornerRadius, metrics.cornerRadius, fillPaint)
                drawAccentBar(canvas, geometry, metrics, style.accentColor)
            }
            WatermarkBackground.OUTLINE -> {
                val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x38000000 }
                canvas.drawRoundRect(rect, metrics.cornerRadius, metrics.cornerRadius, fillPaint)
                val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = style.accentColor
                    alpha = 110
                    this.style = Paint.Style.STROKE
                    // The stroke is a fraction of the accent width with a floor of one pixel:
                    // accentWidth 6 gives 2.52, and accentWidth 2 gives 0.84, raised to 1.
                    strokeWidth = (metrics.accentWidth * 0.42f).coerceAtLeast(1f)
                }
                // Android strokes are centred on the path, so shrinking the rectangle by half the
                // stroke width keeps the whole outline inside the filled area.
                val inset = strokePaint.strokeWidth / 2f
                canvas.drawRoundRect(
                    RectF(rect.left + inset, rect.top + inset, rect.right - inset, rect.bottom - inset),
                    metrics.cornerRadius, metrics.cornerRadius, strokePaint,
                )
                drawAccentBar(canvas, geometry, metrics, style.accentColor)
            }
            WatermarkBackground.HEADER -> {
                canvas.drawRoundRect(rect, metrics.cornerRadius, metrics.cornerRadius, scrimPaint())
                // 标题徽章：用强调色填充从顶部到首行下方的一段。
                val firstBaseline = geometry.lineBaselines.firstOrNull()
                if (firstBaseline != null) {
                    // The header band reaches 30% of the title size below the first baseline. For
                    // example, baseline 80 with titleSize 40 gives a bottom edge at 92.
                    val headerBottom = firstBaseline + metrics.titleSize * 0.30f
                    if (headerBottom > rect.top) {
                        val headerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = style.accentColor }
                        canvas.drawRoundRect(
                            RectF(rect.left, rect.top, rect.right, headerBottom),
                            metrics.cornerRadius, metrics.cornerRadius, headerPaint,
                        )
                        // The plain rectangle covers the last cornerRadius pixels of the band,
                        // squaring off its bottom corners. Only the top corners stay rounded
                        // against the block.
                        canvas.drawRect(
                            RectF(rect.left, headerBottom - metrics.cornerRadius, rect.right, headerBottom),
                            headerPaint,
                        )
                    }
                }
            }
        }

        // Baselines are indexed in parallel with lines, and each line is drawn with the title or
        // the normal paint according to its own flag.
        lines.forEachIndexed { index, line ->
            val paint = if (line.isTitle) titlePaint else textPaint
            canvas.drawText(line.text, geometry.textLeft, geometry.lineBaselines[index], paint)
        }
    }

    /**
     * This translucent fill is shared by the SCRIM and HEADER backgrounds and by any non-NONE hero
     * background.
     */
    private fun scrimPaint(): Paint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x5C0B1220 }

    private fun drawAccentBar(
        canvas: Canvas,
        geometry: WatermarkGeometry,
        metrics: WatermarkMetrics,
        color: Int,
    ) {
        // A zero or negative accent width turns the bar off.
        if (metrics.accentWidth <= 0f) return
        // The bar is set in by a fraction of the corner radius horizontally and by the full radius
        // vertically, so it stays clear of the rounded corners. With cornerRadius 20 it starts 3.6
        // px from the left edge and spans top+20 to bottom-20.
        val left = geometry.left + metrics.cornerRadius * 0.18f
        val top = geometry.top + metrics.cornerRadius
        val bottom = geometry.bottom - metrics.cornerRadius
        // A block shorter than two corner radii leaves no room for the bar, so it is skipped.
        if (bottom <= top) return
        val accentPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }
        val barRect = RectF(left, top, left + metrics.accentWidth, bottom)
        // A corner radius of half the width gives the bar fully rounded ends.
        canvas.drawRoundRect(barRect, metrics.accentWidth / 2f, metrics.accentWidth / 2f, accentPaint)
    }

    // ---- 专业时间头（HERO） ----

    /** HERO 内容由 [WatermarkContent] 构造。 */
    fun buildHeroContent(
        data: WatermarkData,
        fields: WatermarkFields,
        style: WatermarkStyle,
    ): HeroWatermarkContent = WatermarkContent.buildHeroContent(data, fields, style.inline)

    /**
     * 测量 HERO 头块。测量 paint 以 size=1 创建，每次测量时设为所需字号；
     * paint 仍由本对象构造（Canvas 细节）。
     */
    fun computeHeroGeometry(
        canvasWidth: Int,
        canvasHeight: Int,
        content: HeroWatermarkContent,
        style: WatermarkStyle,
    ): HeroGeometry? {
        // Both measuring paints are created once and resized on every callback. Each measurement
        // must set textSize before reading fontMetrics and measureText, as the lambda below does.
        val measureBold = buildTextPaint(sizePx = 1f, bold = true, color = style.textColor)
        val measureNormal = buildTextPaint(sizePx = 1f, bold = false, color = style.textColor)
        return HeroWatermarkLayout.compute(canvasWidth, canvasHeight, content, style) { text, size, bold ->
            val paint = if (bold) measureBold else measureNormal
            paint.textSize = size
            val fm = paint.fontMetrics
            // The ascent and descent come from Android FontMetrics, where ascent is negative
            // (above the baseline) and descent is positive.
            TextMeasurement(paint.measureText(text), fm.ascent, fm.descent)
        }
    }

    fun drawHeroOnCanvas(
        canvas: Canvas,
        canvasWidth: Int,
        canvasHeight: Int,
        content: HeroWatermarkContent,
        style: WatermarkStyle,
    ) {
        val geometry = computeHeroGeometry(canvasWidth, canvasHeight, content, style) ?: return
        drawHeroGeometry(canvas, content, style, geometry)
    }

    fun drawHeroGeometry(canvas: Canvas, content: HeroWatermarkContent, style: WatermarkStyle,
                         geometry: HeroGeometry) {
        // The corner radius is 6% of the block height, kept between 4 and 28. Height 300 gives 18,
        // height 50 gives 3 (raised to 4), and height 600 gives 36 (capped at 28).
        val corner = (geometry.height * 0.06f).coerceIn(4f, 28f)
        // Every hero background style except NONE draws the same scrim; GRADIENT, OUTLINE and
        // HEADER are not told apart here.
        if (style.background != WatermarkBackground.NONE) {
            canvas.drawRoundRect(
                geometry.left, geometry.top, geometry.right, geometry.bottom,
                corner, corner, scrimPaint(),
            )
        }

        val heroPaint = buildTextPaint(geometry.heroSize, bold = true, color = style.textColor)
        val headingPaint = buildTextPaint(geometry.headingSize, bold = true, color = style.textColor)
        val sidePaint = buildTextPaint(geometry.sideSize, bold = false, color = style.textColor)
        val bodyPaint = buildTextPaint(geometry.bodySize, bold = false, color = style.textColor)

        // 章节头徽章：强调色圆角底 + 文字。
        val heading = content.heading
        val headingBaseline = geometry.headingBaseline
        // The heading badge needs both non-blank text and a baseline from the layout; if either is
        // missing, it is skipped.
        if (!heading.isNullOrBlank() && headingBaseline != null) {
            val padX = geometry.headingSize * 0.55f
            val padY = geometry.headingSize * 0.30f
            // The padding scales with headingSize. At 40 px, padX is 22 and padY is 12, so the
            // badge spans baseline−52 to baseline+16.8 and has a corner radius of 16.8.
            val top = headingBaseline - geometry.headingSize - padY
            val bottom = headingBaseline + padY + geometry.headingSize * 0.12f
            val left = geometry.headingLeft - padX
            val right = geometry.headingLeft + geometry.headingWidth + padX
            val headingBgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = style.accentColor }
            canvas.drawRoundRect(
                left, top, right, bottom,
                geometry.headingSize * 0.42f, geometry.headingSize * 0.42f, headingBgPaint,
            )
            canvas.drawText(heading, geometry.headingLeft, headingBaseline, headingPaint)
        }

        if (!content.heroTime.isNullOrBlank()) {
            canvas.drawText(content.heroTime, geometry.heroLeft, geometry.heroBaseline, heroPaint)
        }

        // 竖线 + 副信息列。
        if (content.sideLines.isNotEmpty()) {
            // The divider uses the accent color and is drawn before the side text, so the text
            // sits above it wherever the two overlap.
            val dividerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = style.accentColor }
            canvas.drawRect(
                geometry.dividerLeft, geometry.dividerTop,
                geometry.dividerLeft + geometry.dividerWidth, geometry.dividerBottom,
                dividerPaint,
            )
            // Side lines with no matching baseline in the geometry are skipped rather than drawn
            // at a guessed position.
            content.sideLines.forEachIndexed { index, text ->
                val baseline = geometry.sideBaselines.getOrNull(index) ?: return@forEachIndexed
                canvas.drawText(text, geometry.sideLeft, baseline, sidePaint)
            }
        }

        // 正文行（可带图标）。
        content.bodyLines.forEachIndexed { index, body ->
            val baseline = geometry.bodyBaselines.getOrNull(index) ?: return@forEachIndexed
            // Icons are drawn only when the line has one and the layout reserved a positive icon
            // size. The icon centre sits half its size right of bodyIconLeft and 34% of bodySize
            // above the baseline, roughly at mid text height.
            if (body.icon != WatermarkIcon.NONE && geometry.bodyIconSize > 0f) {
                WatermarkIconPainter.draw(
                    canvas,
                    body.icon,
                    geometry.bodyIconLeft + geometry.bodyIconSize / 2f,
                    baseline - geometry.bodySize * 0.34f,
                    geometry.bodyIconSize,
                    style.textColor,
                )
            }
            // Body text starts at bodyLeft whether or not an icon was drawn, so the layout must
            // leave room for the icon.
            canvas.drawText(body.text, geometry.bodyLeft, baseline, bodyPaint)
        }

        // 右上角品牌角标。
        drawBrandBadge(canvas, style, content.brand)
    }

    /**
     * 右上角品牌角标：强调色圆角标 + 简笔图标 + 品牌文字。
     * 传入空/空白 brand 不绘制。
     */
    private fun drawBrandBadge(canvas: Canvas, style: WatermarkStyle, brand: String?) {
        // The badge depends only on canvas width and the brand text, not on the watermark
        // geometry, so it can overlap a block placed in the top-right corner.
        if (brand.isNullOrBlank()) return
        val w = canvas.width.toFloat()
        // A canvas with no width would give a zero-sized badge, so nothing is drawn.
        if (w <= 0f) return
        // Everything scales with canvas width. At w = 1080: size is about 28.1, margin 32.4,
        // markSize about 43.5.
        val size = w * 0.026f          // 角标主高，与水印比例一致
        val margin = w * 0.030f
        val markSize = size * 1.55f
        val textPaint = buildTextPaint(size, bold = false, color = style.textColor)
            .apply { alpha = 225 }
        // The badge grows leftwards from the right margin by the mark size, a gap and the measured
        // brand text width.
        val textW = textPaint.measureText(brand)
        val gap = size * 0.45f

        val right = w - margin
        val left = right - (markSize + gap + textW)
        // The baseline sits 0.95 × size below the margin, and top is derived back from it, so the
        // mark's top edge lines up with the margin.
        val baseline = margin + size * 0.95f
        val top = baseline - size * 0.95f
        val bottom = top + markSize

        // 品牌标：强调色圆角底 + 文字色简笔图标。
        val accent = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = style.accentColor }
        // The square accent mark sits at the badge's left end, with corners rounded to 28% of its
        // side.
        canvas.drawRoundRect(left, top, left + markSize, bottom, markSize * 0.28f, markSize * 0.28f, accent)

        val icon = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = style.textColor }
        val cx = left + markSize / 2f
        val cy = top + markSize / 2f
        // 图标主体：圆角矩形
        val bandW = markSize * 0.62f
        val bandH = markSize * 0.42f
        // Every icon part is shifted down by 3% of markSize so the shape looks centred once the
        // tab above it is included.
        canvas.drawRoundRect(
            cx - bandW / 2f, cy - bandH / 2f + markSize * 0.03f,
            cx + bandW / 2f, cy + bandH / 2f + markSize * 0.03f,
            markSize * 0.10f, markSize * 0.10f, icon,
        )
        // 主体顶部居中的小凸块
        val tabHalfW = markSize * 0.11f
        // The tab spans from 7% of markSize above the body's top edge to 5% below it, so it
        // overlaps the body and reads as one shape.
        canvas.drawRoundRect(
            cx - tabHalfW, cy - bandH / 2f - markSize * 0.07f + markSize * 0.03f,
            cx + tabHalfW, cy - bandH / 2f + markSize * 0.05f + markSize * 0.03f,
            markSize * 0.03f, markSize * 0.03f, icon,
        )
        // 强调色圆点
        val dot = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = style.accentColor }
        val dotRadius = markSize * 0.10f
        // The dot sits one radius left of centre, inside the icon body, and is filled with the
        // accent color.
        canvas.drawCircle(cx - dotRadius, cy + markSize * 0.03f, dotRadius, dot)

        // The text starts just after the mark and gap, on the same baseline the mark's top was
        // derived from.
        canvas.drawText(brand, left + markSize + gap, baseline, textPaint)
    }

    /** 按版式计算块几何（HERO/STACKED 统一）。 */
    fun computeBlockBounds(
        canvasWidth: Int,
        canvasHeight: Int,
        data: WatermarkData,
        fields: WatermarkFields,
        style: WatermarkStyle,
    ): RectF? = when (style.layout) {
        // Both branches return only the block's outer rectangle, without drawing; null means that
        // layout produced no geometry.
        WatermarkLayoutKind.STACKED ->
            computeGeometry(canvasWidth, canvasHeight, buildLines(data, fields, style), style)
                ?.let { RectF(it.left, it.top, it.right, it.bottom) }
        WatermarkLayoutKind.HERO ->
            computeHeroGeometry(canvasWidth, canvasHeight, buildHeroContent(data, fields, style), style)
                ?.let { RectF(it.left, it.top, it.right, it.bottom) }
    }

    /**
     * 按 style.layout 自动绘制（语义 + 版式由 [WatermarkStyle] 统一决定）。
     * 内容由该版式从 `data` 自行构造。
     */
    fun drawAuto(
        canvas: Canvas,
        canvasWidth: Int,
        canvasHeight: Int,
        data: WatermarkData,
        fields: WatermarkFields,
        style: WatermarkStyle,
    ) {
        // The HERO brand badge is drawn inside drawHeroGeometry from content.brand. The STACKED
        // badge is drawn here, and only when fields.showBrand is set.
        when (style.layout) {
            WatermarkLayoutKind.HERO -> {
                val content = buildHeroContent(data, fields, style)
                // Empty hero content skips the whole hero drawing, badge included.
                if (!content.isEmpty()) drawHeroOnCanvas(canvas, canvasWidth, canvasHeight, content, style)
            }
            WatermarkLayoutKind.STACKED -> {
                val lines = buildLines(data, fields, style)
                // With no lines, neither the block nor the brand badge is drawn, but the secure
                // mark below still runs.
                if (lines.isNotEmpty()) {
                    drawOnCanvas(canvas, canvasWidth, canvasHeight, lines, style)
                    drawBrandBadge(canvas, style, brand = if (fields.showBrand) fields.brandText else null)
                }
            }
        }
        // 防伪暗纹，由 showSecureMark 控制。
        drawSecureMark(canvas, canvasWidth, canvasHeight, data, fields)
    }

    /** 渲染：拷贝原图再按版式绘制（不改动原图）。 */
    fun render(
        source: Bitmap,
        data: WatermarkData,
        fields: WatermarkFields,
        style: WatermarkStyle,
    ): Bitmap {
        // Bitmap.copy can return null, so the fallback makes a blank ARGB_8888 bitmap of the same
        // size and paints the source into it. Either way the result is a mutable bitmap a Canvas
        // can draw on, separate from the source.
        val bitmap = source.copy(Bitmap.Config.ARGB_8888, true) ?: run {
            val created = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
            Canvas(created).drawBitmap(source, 0f, 0f, null)
            created
        }
        // Drawing uses the copy's own size, so the layouts scale with the actual pixel dimensions.
        drawAuto(Canvas(bitmap), bitmap.width, bitmap.height, data, fields, style)
        return bitmap
    }

    /**
     * 防伪暗纹：半透明文字斜向平铺整幅画布。
     */
    private fun drawSecureMark(canvas: Canvas, canvasWidth: Int, canvasHeight: Int,
                               data: WatermarkData, fields: WatermarkFields) {
        // The mark is opt-in, and an empty canvas has no area to tile.
        if (!fields.showSecureMark) return
        if (canvasWidth <= 0 || canvasHeight <= 0) return
        // Custom text is trimmed first, and the built-in default replaces it when nothing remains.
        val text = fields.secureMarkText.trim().ifBlank { "示例相机 · 离线可拍 · 真实留痕" }
        if (text.isBlank()) return

        // Text size follows canvas width: at 1080 px it is 28.08, which makes the row pitch 154.44
        // and adds 89.86 of horizontal gap to each text width.
        val baseSize = canvasWidth * SECURE_MARK_SIZE_RATIO
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            // User alpha is clamped to 4..64, so the mark can neither vanish nor become strongly
            // opaque.
            alpha = fields.secureMarkAlpha.coerceIn(4, 64)
            textSize = baseSize
            isAntiAlias = true
        }
        val cellW = paint.measureText(text) + baseSize * SECURE_MARK_GAP_X
        val cellH = baseSize * SECURE_MARK_GAP_Y
        // A zero cell size would stop the loops from advancing, so tiling is refused.
        if (cellW <= 0f || cellH <= 0f) return

        // 按对角线长度旋转平铺以覆盖整幅画布，奇数行错开半格。
        canvas.save()
        // Rotation is about the canvas centre. Tiling a square whose side equals the diagonal,
        // centred on the same point, covers every corner of the rotated canvas.
        canvas.rotate(SECURE_MARK_ANGLE, canvasWidth / 2f, canvasHeight / 2f)
        val diag = Math.hypot(canvasWidth.toDouble(), canvasHeight.toDouble()).toFloat()
        var row = 0
        var y = canvasHeight / 2f - diag / 2f
        while (y < canvasHeight / 2f + diag / 2f) {
            // Odd rows shift left by half a cell, giving a staggered brick pattern instead of
            // aligned columns.
            val offset = if (row % 2 == 0) 0f else cellW / 2f
            var x = canvasWidth / 2f - diag / 2f - offset
            while (x < canvasWidth / 2f + diag / 2f) {
                canvas.drawText(text, x, y, paint)
                x += cellW
            }
            y += cellH
            row++
        }
        // Restoring undoes the rotation, so later drawing on this canvas is not tilted.
        canvas.restore()
    }

    // region paint

    internal fun buildTextPaint(sizePx: Float, bold: Boolean, color: Int): Paint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            textSize = sizePx
            typeface = Typeface.create(Typeface.DEFAULT, if (bold) Typeface.BOLD else Typeface.NORMAL)
            setShadowLayer(max(sizePx * 0.16f, 1f), 0f, sizePx * 0.05f, 0xCC000000.toInt())
        }

    /** Paint 后端的文字测量（渲染细节）；纯几何引擎只依赖 [TextMeasurer] 这个结果。 */
    private class PaintTextMeasurer(
        val titlePaint: Paint,
        val textPaint: Paint,
    ) : TextMeasurer {
        /**
         * isTitle selects the bold title paint or the normal paint, matching the choice
         * drawGeometry makes for each line.
         */
        override fun measure(text: String, isTitle: Boolean): TextMeasurement {
            val p = if (isTitle) titlePaint else textPaint
            val fm = p.fontMetrics
            return TextMeasurement(p.measureText(text), fm.ascent, fm.descent)
        }
    }

    /** 短边小于 64 像素视为过小。 */
    fun isTooSmall(width: Int, height: Int): Boolean = min(width, height) < 64

    private const val SECURE_MARK_SIZE_RATIO = 0.026f   // 暗纹字号相对画布宽度的比例
    /**
     * The horizontal gap between repeats, in multiples of the mark's text size, added to the
     * measured text width.
     */
    private const val SECURE_MARK_GAP_X = 3.2f
    /**
     * The row pitch, in multiples of the mark's text size.
     */
    private const val SECURE_MARK_GAP_Y = 5.5f
    /**
     * The angle is in degrees. Android's Canvas.rotate turns clockwise for positive values, so
     * this tilts the rows counter-clockwise.
     */
    private const val SECURE_MARK_ANGLE = -28f

    // endregion
}
