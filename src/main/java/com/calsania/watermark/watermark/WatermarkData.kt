package com.calsania.watermark.watermark

/** Capture data rendered into the watermark. */
data class WatermarkData(
    val timestamp: Long = System.currentTimeMillis(),
    val latitude: Double? = null,
    val longitude: Double? = null,
    val altitude: Double? = null,
    val address: String? = null,
    val weather: String? = null,
    val temperature: String? = null,
)
