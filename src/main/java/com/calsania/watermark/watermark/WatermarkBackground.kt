package com.calsania.watermark.watermark

/** 独立于文字/图标颜色的背景/装饰框样式 */
enum class WatermarkBackground {
    /**
     * HeroWatermarkLayout computes its geometry without reading this style.
     */
    NONE,      // 无
    SCRIM,     // 渐变暗底条，保证文字可读
    GRADIENT,  // 斜向渐变装饰框（半透明黑→透明）
    OUTLINE,   // 描边框
    HEADER,    // 视频标题头：左侧竖条 + 标题底栏
}
