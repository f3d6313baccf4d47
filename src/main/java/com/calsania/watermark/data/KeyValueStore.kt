package com.calsania.watermark.data

/**
 * 键值存储抽象：[WatermarkConfigCodec] 经它读写配置，[WatermarkPrefs] 以 SharedPreferences 实现。
 * [beginEdit] 与 [commitEdit] 之间的写入合为一次提交。
 */
interface KeyValueStore {
    fun getBoolean(key: String, defaultValue: Boolean): Boolean
    fun getFloat(key: String, defaultValue: Float): Float
    fun getInt(key: String, defaultValue: Int): Int
    fun getString(key: String, defaultValue: String?): String?

    fun putBoolean(key: String, value: Boolean)
    fun putFloat(key: String, value: Float)
    fun putInt(key: String, value: Int)
    fun putString(key: String, value: String?)

    fun beginEdit()
    fun commitEdit()
}
