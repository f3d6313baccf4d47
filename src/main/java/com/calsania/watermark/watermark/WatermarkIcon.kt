/*
 * Icon kinds passed to WatermarkIconPainter; NONE draws nothing.
 */
package com.calsania.watermark.watermark

/** 行内图标种类 */
enum class WatermarkIcon {
    NONE,
    CLOCK,
    LOCATION,
    WEATHER,
    NOTE,
    USER,
    CHECK
}
