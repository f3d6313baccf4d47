/*
 * Free coordinates are fractions of the canvas size, and layout clamps the resulting block inside
 * the margins.
 */
package com.calsania.watermark.watermark

/** 水印位置：要么锚定在某个角，要么自由拖到任意点（归一化中心）。 */
sealed interface WatermarkPosition {
    data class Anchored(val anchor: WatermarkAnchor) : WatermarkPosition
    data class Free(val centerX: Float, val centerY: Float) : WatermarkPosition
}
