package com.calsania.watermark.location

/** 实况天气。 */
data class AmapWeather(
    val weather: String,
    val temperature: String,
    val city: String
)
