/*
 * Declares the single-method measurer that HeroWatermarkLayout calls to size its text blocks.
 */
package com.calsania.watermark.watermark

/** 书法渲染用的文本测量器：返回给定字号 / 加粗下的排版尺寸。 */
fun interface HeroTextMeasurer {
    fun measure(text: String, sizePx: Float, bold: Boolean): TextMeasurement
}
