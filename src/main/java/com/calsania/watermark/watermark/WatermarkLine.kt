package com.calsania.watermark.watermark

/**
 * 一条排版行。
 *
 * @param text 显示文本
 * @param isTitle 是否为主标题行
 */
data class WatermarkLine(
    val text: String,
    val isTitle: Boolean = false,
)
