package com.calsania.watermark.watermark

/**
 * HERO 版式的渲染几何（px），由 [HeroWatermarkLayout.compute] 算出、[WatermarkRenderer.drawHeroGeometry] 绘制。
 * 无对应区块时基线为 null 或列表为空。
 */
data class HeroGeometry(
    /** 面板边界 */
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
    /** 报头 */
    val headingLeft: Float,
    val headingBaseline: Float?,
    val headingSize: Float,
    val headingWidth: Float,
    /** 大号时间 */
    val heroLeft: Float,
    val heroBaseline: Float,
    val heroSize: Float,
    /** 时间与时间旁行之间的分隔线 */
    val dividerLeft: Float,
    val dividerTop: Float,
    val dividerBottom: Float,
    val dividerWidth: Float,
    /** 时间旁行 */
    val sideLeft: Float,
    val sideBaselines: List<Float>,
    val sideSize: Float,
    /** 下排事件（图标列 + 文字） */
    val bodyIconLeft: Float,
    val bodyIconSize: Float,
    val bodyLeft: Float,
    val bodyBaselines: List<Float>,
    val bodySize: Float,
    /** 品牌脚注 */
    val brandLeft: Float,
    val brandBaseline: Float?,
    val brandSize: Float,
) {
    val height: Float get() = bottom - top
}
