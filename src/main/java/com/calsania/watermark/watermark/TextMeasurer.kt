package com.calsania.watermark.watermark

/**
 * 注入式文本测量接口，使布局引擎不依赖具体的绘制实现。
 */
interface TextMeasurer {
    /** @param isTitle true 用标题字号（加粗），false 用正文字号 */
    fun measure(text: String, isTitle: Boolean): TextMeasurement
}
