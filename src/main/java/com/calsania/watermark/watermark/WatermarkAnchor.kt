package com.calsania.watermark.watermark

/** 水印所在的画面角落 */
enum class WatermarkAnchor { BOTTOM_LEFT, BOTTOM_RIGHT, TOP_LEFT, TOP_RIGHT }
