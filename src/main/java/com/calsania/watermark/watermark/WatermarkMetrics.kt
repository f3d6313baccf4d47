package com.calsania.watermark.watermark

/** 由同一套比例推导出的绘制度量（px）。 */
data class WatermarkMetrics(
    val titleSize: Float,
    val textSize: Float,
    val padding: Float,
    val lineGap: Float,
    val accentWidth: Float,
    val accentGap: Float,
    val cornerRadius: Float,
    val margin: Float,
)
