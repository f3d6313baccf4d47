package com.calsania.watermark.ui

import android.content.Context
import android.content.res.Configuration
import com.calsania.watermark.data.WatermarkPrefs

/**
 * 应用内字号档位：
 * 「大字体」把字号放大到 130%（默认 100%）。
 * 在各 Activity 的 attachBaseContext 里 wrap 一份 fontScale 被调整过的 Context，
 * 作用于 sp 维度。
 */
object FontScaleHelper {

    const val LARGE_FONT_SCALE = 1.3f

    fun wrap(base: Context): Context {
        val scale = if (WatermarkPrefs.get().largeFont) LARGE_FONT_SCALE else 1f
        // At 1.0 the base context is returned untouched, so the system font scale still applies.
        if (scale == 1f) return base
        val config = Configuration(base.resources.configuration).apply {
            // This replaces the system fontScale rather than multiplying it.
            fontScale = scale
        }
        return base.createConfigurationContext(config)
    }
}
