/*
 * Holds the watermark's per-field switches plus its heading, custom text, brand and security-mark
 * settings as one immutable value. hasAnyContent counts a switch-only field as content whenever it
 * is on. Text fields count only when their text is non-blank, but the security mark counts by its
 * switch alone. Because showTime and showSecureMark default to true, a default instance already
 * reports content.
 */
package com.calsania.watermark.watermark

/**
 * 水印字段开关与自定义内容。
 *
 * - 字段开关：时间 / 日期 / 星期；地址、经纬度、海拔、天气、自定义文本。
 * - 自定义文本：用户输入的文字，作为水印的一部分显示。
 * - 安全水印：用户可自定义文字与透明度。
 */
data class WatermarkFields(
    val showTime: Boolean = true,
    val showDate: Boolean = true,
    val showWeekday: Boolean = true,
    val showAddress: Boolean = false,
    val showLatLon: Boolean = true,
    val showAltitude: Boolean = false,
    val showWeather: Boolean = false,
    val showCustomText: Boolean = false,
    /** 自定义文本内容。 */
    val customText: String = "",
    /** 首行标题文字；与 [customText] 互不干扰、独立编辑。 */
    val headingText: String = "",
    val showBrand: Boolean = true,
    val brandText: String = DEFAULT_BRAND,
    /** 安全水印开关。 */
    val showSecureMark: Boolean = true,
    /** 安全水印文字。 */
    val secureMarkText: String = "",
    /** 安全水印不透明度。 */
    val secureMarkAlpha: Int = DEFAULT_SECURE_ALPHA,
) {
    /** 是否有任何需要显示的内容；空白文本不计。 */
    fun hasAnyContent(): Boolean =
        showTime || showDate || showWeekday || showAddress || showLatLon ||
            showAltitude || showWeather || (showCustomText && customText.isNotBlank()) ||
            headingText.isNotBlank() || (showBrand && brandText.isNotBlank()) ||
            showSecureMark

    /**
     * Defaults used by the constructor parameters brandText and secureMarkAlpha.
     */
    companion object {
        const val DEFAULT_BRAND = "环迅水印相机 · 离线可拍 · 真实留痕"

        /** 安全水印默认不透明度 = 16/255≈6%。 */
        const val DEFAULT_SECURE_ALPHA = 16
    }
}
