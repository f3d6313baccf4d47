/*
 * Lists the two watermark layout kinds, HERO and STACKED.
 */
package com.calsania.watermark.watermark

enum class WatermarkLayoutKind {
    HERO,
    STACKED,
}
