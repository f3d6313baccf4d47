package com.calsania.watermark.watermark

/** 书法报头里的一行事件描述，可选前缀图标 */
data class HeroLine(
    val text: String,
    val icon: WatermarkIcon = WatermarkIcon.NONE,
)
