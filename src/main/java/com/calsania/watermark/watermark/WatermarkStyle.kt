package com.calsania.watermark.watermark

/**
 * 水印的版式（描述"长什么样"，与内容字段正交）。
 *
 * @param position  位置方案：锚点 / 自定义（见 [WatermarkPosition]）
 * @param textSizeSp      基准字号（sp）
 * @param background      背景形态
 * @param accentColor     强调色，ARGB
 * @param textColor       正文字色，ARGB
 * @param timeFirst       是否第一行放时间
 * @param inline          多段正文是否合并为一行
 * @param layout          渲染版式（见 [WatermarkLayoutKind]）
 */
data class WatermarkStyle(
    val position: WatermarkPosition = WatermarkPosition.Anchored(WatermarkAnchor.BOTTOM_LEFT),
    val textSizeSp: Float = DEFAULT_TEXT_SIZE,
    val background: WatermarkBackground = WatermarkBackground.SCRIM,
    val accentColor: Int = DEFAULT_ACCENT_COLOR,
    val textColor: Int = DEFAULT_TEXT_COLOR,
    val timeFirst: Boolean = false,
    val inline: Boolean = false,
    val layout: WatermarkLayoutKind = WatermarkLayoutKind.HERO,
) {

    /** 当前锚点；非锚点方案时回退为左下。 */
    val anchor: WatermarkAnchor
        get() = (position as? WatermarkPosition.Anchored)?.anchor ?: WatermarkAnchor.BOTTOM_LEFT

    /** 当前是否自定义位置。 */
    val isFreePosition: Boolean
        get() = position is WatermarkPosition.Free

    /**
     * Only NONE counts as no background; every other value, OUTLINE included, reports true.
     */
    val hasBackground: Boolean get() = background != WatermarkBackground.NONE

    companion object {
        const val DEFAULT_TEXT_SIZE = 14f
        /**
         * Size range in sp; the default of 14 lies inside 8..32.
         */
        const val MIN_TEXT_SIZE = 8f
        const val MAX_TEXT_SIZE = 32f

        /**
         * The hex literal exceeds Int.MAX_VALUE, so it is a Long. toInt keeps the ARGB bits,
         * giving a negative Int with alpha 0xFF.
         */
        const val DEFAULT_ACCENT_COLOR = 0xFF2196F3.toInt()   // Material Blue 500
        const val DEFAULT_TEXT_COLOR = 0xFFFFFFFF.toInt()
    }
}
