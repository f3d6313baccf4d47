package com.calsania.watermark.watermark

/**
 * 书法风格水印的内容。每个字段都可选，留空则对应区块不渲染：
 * - [heading]  报头（例如"拍摄记录"）
 * - [heroTime] 大号时间（如 12:47）
 * - [sideLines] 时间旁的小号补充（日期与星期）
 * - [bodyLines] 下排事件描述，可带图标
 * - [brand]    品牌 / 脚注
 */
data class HeroWatermarkContent(
    val heading: String? = null,
    val heroTime: String? = null,
    val sideLines: List<String> = emptyList(),
    val bodyLines: List<HeroLine> = emptyList(),
    val brand: String? = null,
) {
    /** 所有可选行均为空 → 渲染侧应直接跳过 */
    fun isEmpty(): Boolean =
        heading.isNullOrBlank() && heroTime.isNullOrBlank() && sideLines.isEmpty() &&
            bodyLines.isEmpty() && brand.isNullOrBlank()
}
