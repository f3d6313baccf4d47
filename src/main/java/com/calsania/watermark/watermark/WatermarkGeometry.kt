package com.calsania.watermark.watermark

/**
 * 水印在画面中的位置信息。
 */
data class WatermarkGeometry(
    /** 水印框边界 */
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
    /** 尺寸参数 */
    val metrics: WatermarkMetrics,
    /** 各文本行基线 y 坐标 */
    val lineBaselines: List<Float>,
    /** 缩放因子 */
    val fitScale: Float,
) {
    /**
     * Width and height are computed on each read and never clamped. A box with right below left,
     * or bottom above top, yields a negative value.
     */
    val width: Float get() = right - left
    val height: Float get() = bottom - top

    /** 文字起始 x（左起：padding → 强调竖条 → 间距 → 文字） */
    val textLeft: Float get() = left + metrics.padding + metrics.accentWidth + metrics.accentGap
}
