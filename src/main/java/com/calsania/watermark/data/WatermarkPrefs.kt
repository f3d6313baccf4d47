/*
 * Provides one process-wide WatermarkPrefs over the private SharedPreferences file
 * "watermark_prefs". The config getter re-reads and decodes every key through WatermarkConfigCodec
 * on each access, and the setter writes every key back in one batch. fields, style, templateId,
 * applyTemplate and updatePosition each read the whole config, change one part and write the whole
 * config back. The standalone flags and the map key bypass the codec and write their own keys
 * directly. init must run before get.
 */
package com.calsania.watermark.data

import android.content.Context
import android.content.SharedPreferences
import com.calsania.watermark.BuildConfig
import com.calsania.watermark.watermark.WatermarkFields
import com.calsania.watermark.watermark.WatermarkPosition
import com.calsania.watermark.watermark.WatermarkStyle
import com.calsania.watermark.watermark.WatermarkTemplate
import com.calsania.watermark.watermark.WatermarkTemplates

/**
 * 水印配置持久化（SharedPreferences）。
 *
 * [WatermarkConfig] 的读写委托 [WatermarkConfigCodec]（纯逻辑，键名 ↔ 数据结构唯一来源）；
 * 本类只补一层 Android 进程单例与各独立偏好（接受条款 / 高德 Key 等）。
 *
 * 字段语义见 [WatermarkConfig] / [WatermarkStyle]，这里只负责持久化。
 */
class WatermarkPrefs private constructor(private val prefs: SharedPreferences) {

    /**
     * Wraps the same SharedPreferences; the standalone flags below write through prefs directly
     * and never join the codec's batch.
     */
    private val store: KeyValueStore = SharedPreferencesStore(prefs)

    // region 读写

    /** 完整水印配置（字段 + 样式 + 模板追踪）。 */
    var config: WatermarkConfig
        get() = WatermarkConfigCodec.read(store)
        set(value) = WatermarkConfigCodec.write(store, value)

    /** 水印字段（fields 的快捷访问）。 */
    var fields: WatermarkFields
        get() = config.fields
        set(value) { config = config.copy(fields = value) }

    /** 水印样式（style 的快捷访问）。 */
    var style: WatermarkStyle
        get() = config.style
        set(value) { config = config.copy(style = value) }

    // endregion

    /** 当前套用的模板 id。 */
    var templateId: String
        get() = config.templateId
        set(value) { config = config.copy(templateId = value) }

    /** 套用一个预设模板：展示字段与样式被替换（保留自定义文案与隐蔽水印内容）。 */
    fun applyTemplate(template: WatermarkTemplate) {
        // Reads the stored config, transforms it and writes it back as separate steps. A write
        // made by another thread between the read and the write is overwritten.
        config = WatermarkConfigCodec.applyTemplate(config, template)
    }

    /** 记录拖拽后的落点。 */
    fun updatePosition(position: WatermarkPosition) {
        // Same read-modify-write pattern: only the position changes, but every key is rewritten.
        config = WatermarkConfigCodec.updatePosition(config, position)
    }

    /** 当前字段/样式恰好等于某个预设模板（忽略文案）时返回其 id。 */
    fun matchTemplateId(): String? = WatermarkConfigCodec.matchTemplateId(config.fields, config.style)

    /** 恢复为默认模板。 */
    fun resetToDefault() = applyTemplate(WatermarkTemplates.DEFAULT)

    /** 是否保存原图（默认开）。 */
    var saveOriginal: Boolean
        get() = prefs.getBoolean(KEY_SAVE_ORIGINAL, true)
        set(value) = prefs.edit().putBoolean(KEY_SAVE_ORIGINAL, value).apply()

    /** 大字号（默认关）。 */
    var largeFont: Boolean
        get() = prefs.getBoolean(KEY_LARGE_FONT, false)
        set(value) = prefs.edit().putBoolean(KEY_LARGE_FONT, value).apply()

    /** 是否已接受隐私条款（默认否）。 */
    var privacyAccepted: Boolean
        get() = prefs.getBoolean(KEY_PRIVACY_ACCEPTED, false)
        set(value) = prefs.edit().putBoolean(KEY_PRIVACY_ACCEPTED, value).apply()

    /** 用户填写的高德 Key。 */
    var amapKey: String
        get() = prefs.getString(KEY_AMAP_KEY, "") ?: ""
        set(value) = prefs.edit().putString(KEY_AMAP_KEY, value).apply()

    /** 实际生效的高德 Key：用户填了用用户的，否则用内置默认。 */
    fun effectiveAmapKey(): String =
        amapKey.trim().ifEmpty { BuildConfig.AMAP_KEY.trim() }

    /** 是否有可用的高德 Key（内置 / 用户二选一即可）。 */
    fun hasAmapKey(): Boolean = effectiveAmapKey().isNotEmpty()

    /** `SharedPreferences` 包装；批量写入合到一次 `Editor` 并 apply。 */
    private class SharedPreferencesStore(private val sp: SharedPreferences) : KeyValueStore {
        // Non-null only between beginEdit and commitEdit. While it is set, puts are buffered in
        // this editor instead of being applied one by one.
        private var editor: SharedPreferences.Editor? = null

        // Reads always go to sp. During a batch they therefore do not see buffered puts until
        // commitEdit applies them.
        override fun getBoolean(key: String, defaultValue: Boolean): Boolean =
            sp.getBoolean(key, defaultValue)

        override fun getFloat(key: String, defaultValue: Float): Float =
            sp.getFloat(key, defaultValue)

        override fun getInt(key: String, defaultValue: Int): Int =
            sp.getInt(key, defaultValue)

        override fun getString(key: String, defaultValue: String?): String? =
            sp.getString(key, defaultValue)

        override fun putBoolean(key: String, value: Boolean) = edit { putBoolean(key, value) }

        override fun putFloat(key: String, value: Float) = edit { putFloat(key, value) }

        override fun putInt(key: String, value: Int) = edit { putInt(key, value) }

        override fun putString(key: String, value: String?) = edit { putString(key, value) }

        // A second beginEdit reuses the open editor, so nested batches are ended by a single
        // commitEdit.
        override fun beginEdit() {
            if (editor == null) editor = sp.edit()
        }

        override fun commitEdit() {
            // apply updates the in-memory preferences immediately and writes to disk
            // asynchronously. A commitEdit without a prior beginEdit does nothing.
            editor?.apply()
            editor = null
        }

        // 批量编辑中写入当前 Editor，否则单独写入并立即 apply。
        private inline fun edit(block: SharedPreferences.Editor.() -> SharedPreferences.Editor) {
            // Copying the mutable editor field into a local allows the null check to smart-cast
            // it.
            val e = editor
            if (e != null) {
                e.block()
            } else {
                // Outside a batch, each put gets its own editor and is applied on its own.
                sp.edit().block().apply()
            }
        }
    }

    companion object {
        private const val FILE_NAME = "watermark_prefs"
        private const val KEY_PRIVACY_ACCEPTED = "privacy_accepted"
        private const val KEY_SAVE_ORIGINAL = "save_original"
        private const val KEY_LARGE_FONT = "large_font"
        private const val KEY_AMAP_KEY = "amap_key"

        /**
         * Volatile makes the instance assigned inside the lock visible to threads that read it
         * without taking the lock, which the double-checked init relies on.
         */
        @Volatile
        private var instance: WatermarkPrefs? = null

        /** 在 Application 中调用。 */
        fun init(context: Context) {
            // Repeat calls are no-ops once an instance exists. Using applicationContext avoids
            // holding on to the caller's Activity or other short-lived context.
            if (instance == null) {
                synchronized(WatermarkPrefs::class.java) {
                    if (instance == null) {
                        instance = WatermarkPrefs(
                            context.applicationContext
                                .getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
                        )
                    }
                }
            }
        }

        /**
         * Throws IllegalStateException if init has not run yet.
         */
        fun get(): WatermarkPrefs =
            instance ?: throw IllegalStateException("WatermarkPrefs 尚未初始化，请先在 Application 中调用 init()")
    }
}
