/*
 * Builds the fixed catalogue of built-in watermark templates and looks them up by id. Each
 * template pairs content flags made by fieldsOf with an anchored style made by styleOf, and the
 * entries are collected into ALL, whose order sets both the display order and the DEFAULT
 * template. byId and DEFAULT only read ALL, which is fixed when WatermarkTemplates is first
 * accessed.
 */
package com.calsania.watermark.watermark

/**
 * 水印模板：一组**内容字段** + 一套**版式**的整体预设。
 *
 * 模板只描述"内容怎么填、版式怎么排"，**不依赖任何图片**。
 */
data class WatermarkTemplate(
    val id: String,
    val name: String,
    val description: String,
    val fields: WatermarkFields,
    val style: WatermarkStyle,
)

/**
 * Turns short named flags into WatermarkFields. Every flag defaults to false, so a template lists
 * only the fields it turns on. For example, the daily template passes only heading, time and
 * weather, so date, weekday, address, latitude/longitude, altitude and custom text all stay off.
 */
private fun fieldsOf(
    heading: String = "",
    date: Boolean = false,
    weekday: Boolean = false,
    time: Boolean = false,
    address: Boolean = false,
    latLon: Boolean = false,
    altitude: Boolean = false,
    weather: Boolean = false,
    custom: Boolean = false,
    customText: String = "",
) = WatermarkFields(
    headingText = heading,
    showDate = date,
    showWeekday = weekday,
    showTime = time,
    showAddress = address,
    showLatLon = latLon,
    showAltitude = altitude,
    showWeather = weather,
    showCustomText = custom,
    customText = customText,
)

/**
 * Always builds an Anchored position, the default text colour and timeFirst = false, so templates
 * differ only in anchor, size, background, accent, layout and the one-line flag. The layout
 * default here is STACKED, not WatermarkStyle's own HERO default, so only the classic template,
 * which passes HERO explicitly, gets HERO. textSize is passed through unchanged; the sizes used
 * below, 12 to 16, lie inside WatermarkStyle's 8 to 32 range.
 */
private fun styleOf(
    anchor: WatermarkAnchor,
    textSize: Float,
    background: WatermarkBackground,
    accentColor: Int,
    layout: WatermarkLayoutKind = WatermarkLayoutKind.STACKED,
    oneLine: Boolean = false,
) = WatermarkStyle(
    position = WatermarkPosition.Anchored(anchor),
    textSizeSp = textSize,
    background = background,
    accentColor = accentColor,
    textColor = WatermarkStyle.DEFAULT_TEXT_COLOR,
    timeFirst = false,
    inline = oneLine,
    layout = layout,
)

/**
 * Holds the template ids, the accent colours and the ordered list of built-in templates.
 */
object WatermarkTemplates {

    /**
     * These ids are the keys that byId matches exactly. They must stay unique, because byId
     * returns the first entry in ALL with a matching id.
     */
    const val ID_CLASSIC = "classic"
    const val ID_OFFLINE = "offline"
    const val ID_ATTENDANCE = "attendance"
    const val ID_INSPECTION = "inspection"
    const val ID_CONSTRUCTION = "construction"
    const val ID_MAINTENANCE = "maintenance"
    const val ID_SAFETY = "safety"
    const val ID_TRAVEL = "travel"
    const val ID_DAILY = "daily"

    // —— 强调色常量 ——
    const val BLUE = 0xFF2196F3.toInt()
    /**
     * Accent colours are ARGB Ints. Each 0xFF... literal is a Long in Kotlin, and toInt() keeps
     * its 32 bits, which gives a negative Int. BLUE uses the same literal as
     * WatermarkStyle.DEFAULT_ACCENT_COLOR.
     */
    const val GREEN = 0xFF00C853.toInt()
    const val ORANGE = 0xFFFF6D00.toInt()
    const val RED = 0xFFE53935.toInt()
    const val PURPLE = 0xFF7C4DFF.toInt()
    const val PINK = 0xFFFF4081.toInt()
    const val AMBER = 0xFFFFB300.toInt()
    const val TEAL = 0xFF00897B.toInt()
    const val INDIGO = 0xFF3D5AFE.toInt()

    /** 全部内置模板，顺序即展示顺序。 */
    val ALL: List<WatermarkTemplate> = listOf(
        // 1. 经典打卡：时间·日期·天气，居左下
        WatermarkTemplate(
            id = ID_CLASSIC,
            name = "经典打卡",
            description = "大字时间 · 日期 · 天气",
            fields = fieldsOf(
                heading = "日常打卡",
                date = true,
                weekday = true,
                time = true,
                weather = true,
            ),
            style = styleOf(WatermarkAnchor.BOTTOM_LEFT, 14f, WatermarkBackground.SCRIM, BLUE, WatermarkLayoutKind.HERO),
        ),
        // 2. 离线打卡：强调无网也能留痕
        WatermarkTemplate(
            id = ID_OFFLINE,
            name = "离线打卡",
            description = "时间 · 位置 · 天气，无网也能留痕",
            fields = fieldsOf(
                heading = "离线打卡",
                date = true,
                weekday = true,
                time = true,
                address = true,
                weather = true,
            ),
            style = styleOf(WatermarkAnchor.BOTTOM_LEFT, 13f, WatermarkBackground.HEADER, INDIGO),
        ),
        // 3. 工作打卡：上下班签到，渐变底衬
        WatermarkTemplate(
            id = ID_ATTENDANCE,
            name = "工作打卡",
            description = "上下班签到 · 渐变底衬",
            fields = fieldsOf(
                heading = "工作打卡",
                date = true,
                weekday = true,
                time = true,
                weather = true,
            ),
            style = styleOf(WatermarkAnchor.TOP_LEFT, 16f, WatermarkBackground.GRADIENT, TEAL),
        ),
        // 4. 工程巡检：绿色标头，居右上
        WatermarkTemplate(
            id = ID_INSPECTION,
            name = "工程巡检",
            description = "设备点检 · 绿色标头",
            fields = fieldsOf(
                heading = "工程巡检",
                date = true,
                weekday = true,
                time = true,
                address = true,
                weather = true,
            ),
            style = styleOf(WatermarkAnchor.TOP_RIGHT, 12f, WatermarkBackground.HEADER, GREEN),
        ),
        // 5. 施工日志：蓝色标头
        WatermarkTemplate(
            id = ID_CONSTRUCTION,
            name = "施工日志",
            description = "施工记录 · 蓝色标头 · 备注",
            fields = fieldsOf(
                heading = "施工日志",
                date = true,
                weekday = true,
                time = true,
                address = true,
                weather = true,
                custom = true,
            ),
            style = styleOf(WatermarkAnchor.BOTTOM_LEFT, 13f, WatermarkBackground.HEADER, BLUE),
        ),
        // 6. 设备维保：描边框
        WatermarkTemplate(
            id = ID_MAINTENANCE,
            name = "设备维保",
            description = "维保记录 · 描边框 · 备注",
            fields = fieldsOf(
                heading = "设备维保",
                date = true,
                weekday = true,
                time = true,
                address = true,
                weather = true,
                custom = true,
            ),
            style = styleOf(WatermarkAnchor.TOP_LEFT, 12f, WatermarkBackground.OUTLINE, TEAL),
        ),
        // 7. 安全巡查：红色标头，居右上
        WatermarkTemplate(
            id = ID_SAFETY,
            name = "安全巡查",
            description = "安全巡检 · 红色标头 · 备注",
            fields = fieldsOf(
                heading = "安全巡查",
                date = true,
                weekday = true,
                time = true,
                address = true,
                weather = true,
                custom = true,
            ),
            style = styleOf(WatermarkAnchor.TOP_RIGHT, 12f, WatermarkBackground.HEADER, RED),
        ),
        // 8. 出行足迹：渐变底衬
        WatermarkTemplate(
            id = ID_TRAVEL,
            name = "出行足迹",
            description = "旅行记录 · 粉色渐变",
            fields = fieldsOf(
                heading = "出行足迹",
                date = true,
                weekday = true,
                time = true,
                address = true,
                weather = true,
            ),
            style = styleOf(WatermarkAnchor.BOTTOM_LEFT, 14f, WatermarkBackground.GRADIENT, PINK),
        ),
        // 9. 生活随拍：极简，只打时间和天气
        WatermarkTemplate(
            id = ID_DAILY,
            name = "生活随拍",
            description = "仅时间天气 · 无底衬",
            fields = fieldsOf(
                heading = "生活随拍",
                time = true,
                weather = true,
            ),
            style = styleOf(WatermarkAnchor.BOTTOM_RIGHT, 15f, WatermarkBackground.NONE, AMBER, oneLine = true),
        ),
    )

    /**
     * A null, empty or blank id returns null without scanning ALL. Any other id needs an exact,
     * case-sensitive match, so byId("safety") gives the seventh entry, while byId("Safety") and
     * unknown ids give null, leaving any fallback to the caller.
     */
    fun byId(id: String?): WatermarkTemplate? =
        if (id.isNullOrBlank()) null else ALL.firstOrNull { it.id == id }

    /**
     * The getter reads ALL on every access and returns its first entry, currently the classic
     * template; putting another entry at the front of ALL changes the default. ALL is never empty,
     * so first() does not throw.
     */
    val DEFAULT: WatermarkTemplate get() = ALL.first()
}
