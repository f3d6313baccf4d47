/*
 * Converts a watermark configuration to and from a flat key-value store, and provides pure
 * transforms on configuration values. read builds WatermarkFields and WatermarkStyle from the
 * stored keys, then wraps them with the template id and photo aspect into a WatermarkConfig.
 * Missing keys, and enum names it no longer recognises, fall back to per-key defaults. write puts
 * every value inside one beginEdit/commitEdit batch. applyTemplate, updatePosition and
 * matchTemplateId only return or inspect values and never touch the store, so a caller must pass
 * their result to write to persist it.
 */
package com.calsania.watermark.data

import com.calsania.watermark.watermark.WatermarkAnchor
import com.calsania.watermark.watermark.WatermarkBackground
import com.calsania.watermark.watermark.WatermarkFields
import com.calsania.watermark.watermark.WatermarkLayoutKind
import com.calsania.watermark.watermark.WatermarkPosition
import com.calsania.watermark.watermark.WatermarkStyle
import com.calsania.watermark.watermark.WatermarkTemplate
import com.calsania.watermark.watermark.WatermarkTemplates

/**
 * 水印配置在 SharedPreferences 中的（反）序列化。
 *
 * 把 [KeyValueStore] ↔ [WatermarkConfig] 的转换集中在纯逻辑层，让"键名 ↔ 数据结构"的映射
 * 有唯一来源。
 * [WatermarkPrefs] 只在此基础上补一层 Android 进程单例与各接受条款 / 高德 Key 等独立偏好。
 */
object WatermarkConfigCodec {

    /** 自由定位的默认落点：画面中心。 */
    const val DEFAULT_FREE_CENTER = 0.5f

    /**
     * These strings are the persisted names. Renaming one leaves previously saved values under the
     * old name, so read silently returns that key's default instead.
     */
    const val KEY_SHOW_TIME = "show_time"
    const val KEY_SHOW_DATE = "show_date"
    const val KEY_SHOW_WEEKDAY = "show_weekday"
    const val KEY_SHOW_ADDRESS = "show_address"
    const val KEY_SHOW_LATLON = "show_latlon"
    const val KEY_SHOW_ALTITUDE = "show_altitude"
    const val KEY_SHOW_WEATHER = "show_weather"
    const val KEY_SHOW_CUSTOM = "show_custom"
    const val KEY_CUSTOM_TEXT = "custom_text"
    const val KEY_HEADING_TEXT = "heading_text"

    /**
     * applyTemplate carries these three secure-mark values over from the current config rather
     * than taking them from the template.
     */
    const val KEY_SECURE_MARK = "secure_mark"
    const val KEY_SECURE_TEXT = "secure_mark_text"
    const val KEY_SECURE_ALPHA = "secure_mark_alpha"

    const val KEY_TEXT_SIZE = "text_size"
    /** 新键：背景样式名。读取时兼容被废弃的 `show_background`。 */
    const val KEY_BACKGROUND = "background_style"
    /**
     * Only ever read, as a migration source in readBackground. write never sets it, and once
     * KEY_BACKGROUND holds a non-blank value it is ignored.
     */
    const val KEY_SHOW_BG_LEGACY = "show_background"
    const val KEY_ACCENT_COLOR = "accent_color"
    const val KEY_TEXT_COLOR = "text_color"
    const val KEY_TIME_FIRST = "time_first"
    const val KEY_INLINE = "inline_layout"
    const val KEY_LAYOUT = "layout_kind"

    /**
     * The value under KEY_POSITION_TYPE decides whether readPosition reads KEY_ANCHOR or the two
     * free-centre keys. The keys of the inactive variant may still hold old values, but they are
     * not read.
     */
    const val KEY_POSITION_TYPE = "position_type"
    const val KEY_ANCHOR = "anchor"
    const val KEY_FREE_X = "free_center_x"
    const val KEY_FREE_Y = "free_center_y"

    /**
     * These are values stored under KEY_POSITION_TYPE, not keys; the anchor value merely shares
     * its text with KEY_ANCHOR.
     */
    const val POSITION_TYPE_ANCHOR = "anchor"
    const val POSITION_TYPE_FREE = "free"

    const val KEY_TEMPLATE_ID = "template_id"
    const val KEY_PHOTO_ASPECT = "photo_aspect"

    /**
     * 从 [store] 读出一份完整配置。字段与 [WatermarkConfig] 一一对应，
     * 缺失值一律回落到默认。`background_style` 缺失时按已废弃的 `show_background` 迁移。
     */
    fun read(store: KeyValueStore): WatermarkConfig {
        // Defaults when a key is absent: time, date, weekday, lat/lon and the secure mark are on,
        // the other toggles are off. A null string from the store becomes "".
        val fields = WatermarkFields(
            showTime = store.getBoolean(KEY_SHOW_TIME, true),
            showDate = store.getBoolean(KEY_SHOW_DATE, true),
            showWeekday = store.getBoolean(KEY_SHOW_WEEKDAY, true),
            showAddress = store.getBoolean(KEY_SHOW_ADDRESS, false),
            showLatLon = store.getBoolean(KEY_SHOW_LATLON, true),
            showAltitude = store.getBoolean(KEY_SHOW_ALTITUDE, false),
            showWeather = store.getBoolean(KEY_SHOW_WEATHER, false),
            showCustomText = store.getBoolean(KEY_SHOW_CUSTOM, false),
            customText = store.getString(KEY_CUSTOM_TEXT, "") ?: "",
            headingText = store.getString(KEY_HEADING_TEXT, "") ?: "",
            showSecureMark = store.getBoolean(KEY_SECURE_MARK, true),
            secureMarkText = store.getString(KEY_SECURE_TEXT, "") ?: "",
            secureMarkAlpha = store.getInt(KEY_SECURE_ALPHA, WatermarkFields.DEFAULT_SECURE_ALPHA),
        )

        // For layout, both a missing key and a stored name that matches no WatermarkLayoutKind
        // entry yield HERO.
        val style = WatermarkStyle(
            position = readPosition(store),
            textSizeSp = store.getFloat(KEY_TEXT_SIZE, WatermarkStyle.DEFAULT_TEXT_SIZE),
            background = readBackground(store),
            accentColor = store.getInt(KEY_ACCENT_COLOR, WatermarkStyle.DEFAULT_ACCENT_COLOR),
            textColor = store.getInt(KEY_TEXT_COLOR, WatermarkStyle.DEFAULT_TEXT_COLOR),
            timeFirst = store.getBoolean(KEY_TIME_FIRST, false),
            inline = store.getBoolean(KEY_INLINE, false),
            layout = store.getString(KEY_LAYOUT, WatermarkLayoutKind.HERO.name)
                ?.let { name -> WatermarkLayoutKind.entries.find { it.name == name } }
                ?: WatermarkLayoutKind.HERO,
        )

        // templateId is returned as stored, without checking it against WatermarkTemplates. An
        // unrecognised photoAspect name falls back to MATCH_PREVIEW.
        return WatermarkConfig(
            fields = fields,
            style = style,
            templateId = store.getString(KEY_TEMPLATE_ID, WatermarkTemplates.DEFAULT.id)
                ?: WatermarkTemplates.DEFAULT.id,
            photoAspect = store.getString(KEY_PHOTO_ASPECT, PhotoAspect.MATCH_PREVIEW.name)
                ?.let { name -> PhotoAspect.entries.find { it.name == name } }
                ?: PhotoAspect.MATCH_PREVIEW,
        )
    }

    /** 把 [config] 的全部字段写入 [store]。包在一次编辑里，避免半途可见。 */
    fun write(store: KeyValueStore, config: WatermarkConfig) {
        // Opened before the first put so that every put below joins the same pending edit, which
        // commitEdit applies at the end.
        store.beginEdit()
        config.fields.let { f ->
            store.putBoolean(KEY_SHOW_TIME, f.showTime)
            store.putBoolean(KEY_SHOW_DATE, f.showDate)
            store.putBoolean(KEY_SHOW_WEEKDAY, f.showWeekday)
            store.putBoolean(KEY_SHOW_ADDRESS, f.showAddress)
            store.putBoolean(KEY_SHOW_LATLON, f.showLatLon)
            store.putBoolean(KEY_SHOW_ALTITUDE, f.showAltitude)
            store.putBoolean(KEY_SHOW_WEATHER, f.showWeather)
            store.putBoolean(KEY_SHOW_CUSTOM, f.showCustomText)
            store.putString(KEY_CUSTOM_TEXT, f.customText)
            store.putString(KEY_HEADING_TEXT, f.headingText)
            store.putBoolean(KEY_SECURE_MARK, f.showSecureMark)
            store.putString(KEY_SECURE_TEXT, f.secureMarkText)
            store.putInt(KEY_SECURE_ALPHA, f.secureMarkAlpha)
        }
        config.style.let { s ->
            store.putFloat(KEY_TEXT_SIZE, s.textSizeSp)
            store.putString(KEY_BACKGROUND, s.background.name)
            store.putInt(KEY_ACCENT_COLOR, s.accentColor)
            store.putInt(KEY_TEXT_COLOR, s.textColor)
            store.putBoolean(KEY_TIME_FIRST, s.timeFirst)
            store.putBoolean(KEY_INLINE, s.inline)
            store.putString(KEY_LAYOUT, s.layout.name)
            // Only the active variant's keys are written: an Anchored position leaves KEY_FREE_X
            // and KEY_FREE_Y as they were, and a Free position leaves KEY_ANCHOR as it was.
            when (val pos = s.position) {
                is WatermarkPosition.Anchored -> {
                    store.putString(KEY_POSITION_TYPE, POSITION_TYPE_ANCHOR)
                    store.putString(KEY_ANCHOR, pos.anchor.name)
                }
                is WatermarkPosition.Free -> {
                    store.putString(KEY_POSITION_TYPE, POSITION_TYPE_FREE)
                    store.putFloat(KEY_FREE_X, pos.centerX)
                    store.putFloat(KEY_FREE_Y, pos.centerY)
                }
            }
        }
        store.putString(KEY_TEMPLATE_ID, config.templateId)
        store.putString(KEY_PHOTO_ASPECT, config.photoAspect.name)
        // Ends the batch. Without this call the buffered puts would never be applied, and later
        // single puts would keep joining the open edit.
        store.commitEdit()
    }

    /** 把 [template] 的字段与样式套用到 [config]（保留自定义文案与隐蔽水印内容），成片比例保持不变。 */
    fun applyTemplate(config: WatermarkConfig, template: WatermarkTemplate): WatermarkConfig =
        config.copy(
            fields = template.fields.copy(
                customText = config.fields.customText,
                showSecureMark = config.fields.showSecureMark,
                secureMarkText = config.fields.secureMarkText,
                secureMarkAlpha = config.fields.secureMarkAlpha,
            ),
            style = template.style,
            templateId = template.id,
        )

    /** 记录拖拽后的落点。 */
    fun updatePosition(config: WatermarkConfig, position: WatermarkPosition): WatermarkConfig =
        config.copy(style = config.style.copy(position = position))

    /**
     * 当前字段/样式恰好等于某个预设模板（忽略文案差异）时返回其 id，否则 null。
     */
    fun matchTemplateId(fields: WatermarkFields, style: WatermarkStyle): String? =
        WatermarkTemplates.ALL.firstOrNull { template ->
            val sample = fields.copy(
                customText = template.fields.customText,
                headingText = template.fields.headingText,
            )
            // Before comparing, sample copies the template's customText and headingText into the
            // fields, so only those two texts are ignored. For example, a config equal to a
            // template except for customText "abc" still matches, but a differing secureMarkAlpha
            // does not. Style is compared member by member, and the first matching template in ALL
            // wins.
            template.fields == sample &&
                template.style.position == style.position &&
                template.style.textSizeSp == style.textSizeSp &&
                template.style.background == style.background &&
                template.style.accentColor == style.accentColor &&
                template.style.textColor == style.textColor &&
                template.style.timeFirst == style.timeFirst &&
                template.style.inline == style.inline &&
                template.style.layout == style.layout
        }?.id

    /**
     * 背景样式读取，带向后兼容：`background_style` 已存在即以之为准；
     * 否则按旧的 `show_background` 迁移（开→默认阴影，关→无）。
     */
    private fun readBackground(store: KeyValueStore): WatermarkBackground {
        // A null default lets an absent key be told apart from a stored value. A blank stored
        // string is treated like an absent one and goes through the legacy path.
        val stored = store.getString(KEY_BACKGROUND, null)
        if (!stored.isNullOrBlank()) {
            // A non-blank but unknown name resolves to SCRIM; the legacy flag is not consulted in
            // that case.
            return WatermarkBackground.entries.find { it.name == stored }
                ?: WatermarkBackground.SCRIM
        }
        // The legacy flag defaults to true, so a store that has neither key yields SCRIM, and only
        // an explicit false yields NONE.
        return if (store.getBoolean(KEY_SHOW_BG_LEGACY, true)) WatermarkBackground.SCRIM
        else WatermarkBackground.NONE
    }

    /**
     * Any type value other than "free", including a missing key or an unexpected string, produces
     * an Anchored position.
     */
    private fun readPosition(store: KeyValueStore): WatermarkPosition =
        if (store.getString(KEY_POSITION_TYPE, POSITION_TYPE_ANCHOR) == POSITION_TYPE_FREE) {
            // Each coordinate falls back independently to 0.5, so a missing KEY_FREE_Y with a
            // stored x of 0.2 gives a centre of (0.2, 0.5).
            WatermarkPosition.Free(
                centerX = store.getFloat(KEY_FREE_X, DEFAULT_FREE_CENTER),
                centerY = store.getFloat(KEY_FREE_Y, DEFAULT_FREE_CENTER),
            )
        } else {
            // A missing or unrecognised anchor name gives BOTTOM_LEFT.
            WatermarkPosition.Anchored(
                store.getString(KEY_ANCHOR, WatermarkAnchor.BOTTOM_LEFT.name)
                    ?.let { name -> WatermarkAnchor.entries.find { it.name == name } }
                    ?: WatermarkAnchor.BOTTOM_LEFT
            )
        }
}
