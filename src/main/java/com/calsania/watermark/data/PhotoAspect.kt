/*
 * Framing choices for the saved photo, each mapped to a width/height ratio; MATCH_PREVIEW reuses
 * the preview's ratio.
 */
package com.calsania.watermark.data

/**
 * 拍照输出比例（最终保存的画幅）。
 */
enum class PhotoAspect {
    /** 跟随取景比例（与预览一致） */
    MATCH_PREVIEW,
    /** 竖版 3:4 */
    RATIO_3_4,
    /** 全面屏 9:16 */
    RATIO_9_16;

    /** 实际输出 宽/高（<1 为竖版） */
    fun resolveAspect(previewAspect: Float): Float = when (this) {
        // A zero or negative preview ratio falls back to 3:4, or 0.75.
        MATCH_PREVIEW -> previewAspect.takeIf { it > 0f } ?: DEFAULT_ASPECT
        RATIO_3_4 -> 3f / 4f
        RATIO_9_16 -> 9f / 16f
    }

    companion object {
        const val DEFAULT_ASPECT = 3f / 4f
    }
}
