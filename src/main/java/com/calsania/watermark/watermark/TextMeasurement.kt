/*
 * Describes one measured text run; height and baselineOffset are derived from the signed ascent
 * and descent.
 */
package com.calsania.watermark.watermark

/** 一段文本按给定尺寸排版后的尺寸与基线信息（纯 JVM，供布局引擎使用） */
data class TextMeasurement(
    val width: Float,
    val ascent: Float,   // 负值，自基线向上
    val descent: Float,  // 正值，自基线向下
) {
    val height: Float get() = descent - ascent
    /** 自盒顶到基线的距离 = -ascent */
    val baselineOffset: Float get() = -ascent
}
