/*
 * Turns raw response bodies into AmapAddress or AmapWeather values, and returns null when the body
 * is blank, fails to parse, is not a JSON object, or has a status other than "1". Reverse
 * geocoding reads regeocode and its addressComponent, then builds a de-duplicated candidate list
 * from aois, pois and the formatted address, ordered by distance. Small extension helpers read
 * missing, null or non-primitive fields as empty strings, so absent keys never throw. The object
 * holds no state between calls.
 */
package com.calsania.watermark.location

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * 解析高德 Web 服务返回的 JSON，对缺字段/异常做容错。
 */
object AmapResponseParser {

    /**
     * Compared as a string; stringOrEmpty renders a numeric 1 as "1" too, so either JSON form
     * passes.
     */
    private const val STATUS_OK = "1"

    /** 解析逆地理编码返回。失败或无结果返回 null。 */
    fun parseReverseGeocode(body: String?): AmapAddress? {
        val root = parseObject(body) ?: return null
        if (statusOf(root) != STATUS_OK) return null
        val regeocode = root.asObject("regeocode") ?: return null
        // May be null; the nullable stringOrEmpty then yields empty province, city and other
        // fields instead of failing the whole parse.
        val component = regeocode.asObject("addressComponent")

        val formatted = regeocode.stringOrEmpty("formatted_address")
        val district = component.stringOrEmpty("district")
        val township = component.stringOrEmpty("township")

        return AmapAddress(
            formattedAddress = formatted,
            adcode = component.stringOrEmpty("adcode"),
            province = component.stringOrEmpty("province"),
            city = component.stringOrEmpty("city"),
            district = district,
            candidates = buildCandidates(regeocode, district, township, formatted)
        )
    }

    /**
     * 合并 aois 与 pois 为候选地址，并以完整地址兜底。
     * 有距离的按近→远排在前，无距离的按插入顺序排在后。
     */
    private fun buildCandidates(
        regeocode: JsonObject,
        district: String,
        township: String,
        formatted: String
    ): List<AddressCandidate> {
        // Example: district "A" and township "B" give prefix "AB", which withPrefix puts in front
        // of each aoi or poi name that lacks it.
        val adPrefix = district + township // 行政区划前缀，使 aois 名也是完整地址
        // Keyed by trimmed text, so a duplicate keeps the first tag and distance seen; insertion
        // order is what the stable sort falls back on.
        val result = LinkedHashMap<String, AddressCandidate>()

        fun add(text: String, tag: String, distanceMeters: Int? = null) {
            val clean = text.trim()
            if (clean.isBlank() || result.containsKey(clean)) return
            result[clean] = AddressCandidate(clean, tag, distanceMeters)
        }

        // 1) 楼宇/园区（aois.name）
        forEachNamed(regeocode["aois"]) { name, distance, distanceMeters ->
            add(withPrefix(adPrefix, name), distanceText("楼宇/园区", distance), distanceMeters)
        }

        // 2) 周边地点（pois，distance 可排序）
        forEachNamed(regeocode["pois"]) { name, distance, distanceMeters ->
            add(withPrefix(adPrefix, name), distanceText("周边地点", distance), distanceMeters)
        }

        // 3) 完整地址（兜底，始终排最后）
        if (formatted.isNotBlank()) add(formatted, "完整地址")
        // The bare prefix is used only when no aoi, poi or formatted address produced anything.
        if (result.isEmpty() && adPrefix.isNotBlank()) add(adPrefix, "完整地址")

        // 排序：有 distance 的按近→远；aois/formatted 等无 distance 的排在距离之后（保持插入顺序）
        return result.values.sortedWith(
            compareBy<AddressCandidate> { it.distanceMeters == null }
                .thenBy { it.distanceMeters ?: Int.MAX_VALUE }
        )
    }

    /**
     * Returns "" for a blank name, which add then drops. Example with prefix "AB": "XABY" contains
     * it and stays unchanged, while "C" becomes "ABC".
     */
    private fun withPrefix(prefix: String, name: String): String = when {
        name.isBlank() -> ""
        prefix.isBlank() -> name
        name.startsWith(prefix) -> name
        name.contains(prefix) -> name
        else -> prefix + name
    }

    /**
     * Shows the raw distance text, e.g. "12.5" gives "label · 12.5m".
     */
    private fun distanceText(label: String, distance: String): String =
        if (distance.isBlank()) label else "$label · ${distance}m"

    /** 遍历 aois/pois 数组：visitor(name, distance, distanceMeters?) */
    private fun forEachNamed(
        array: JsonElement?,
        visitor: (name: String, distance: String, distanceMeters: Int?) -> Unit
    ) {
        if (array == null || !array.isJsonArray) return
        for (item in array.asJsonArray) {
            val obj = item.asObject() ?: continue
            val name = obj.stringOrEmpty("name")
            val dist = obj.stringOrEmpty("distance")
            // Truncates toward zero, so "12.9" becomes 12; non-numeric or empty text gives null,
            // which sorts after every measured entry.
            val meters = dist.toDoubleOrNull()?.toInt()
            if (name.isBlank()) continue
            visitor(name, dist, meters)
        }
    }

    /**
     * Reads only the first entry of lives; returns null if lives is missing, not an array, empty,
     * or its first entry is not an object.
     */
    fun parseWeather(body: String?): AmapWeather? {
        val root = parseObject(body) ?: return null
        if (statusOf(root) != STATUS_OK) return null
        val lives = root["lives"] ?: return null
        if (!lives.isJsonArray) return null
        val first = lives.asJsonArray.firstOrNull()?.asObject() ?: return null
        return AmapWeather(
            weather = first.stringOrEmpty("weather"),
            temperature = first.stringOrEmpty("temperature"),
            city = first.stringOrEmpty("city")
        )
    }

    private fun statusOf(root: JsonObject): String = root.stringOrEmpty("status")

    /**
     * Any parse exception is swallowed; a valid JSON array or primitive at top level also yields
     * null.
     */
    private fun parseObject(body: String?): JsonObject? {
        if (body.isNullOrBlank()) return null
        return try {
            val element = JsonParser.parseString(body)
            if (element.isJsonObject) element.asJsonObject else null
        } catch (e: Exception) {
            null
        }
    }

    private fun JsonObject?.asObject(key: String): JsonObject? {
        val element = this?.get(key) ?: return null
        return if (element.isJsonObject) element.asJsonObject else null
    }

    private fun JsonElement.asObject(): JsonObject? = if (isJsonObject) asJsonObject else null

    private fun JsonObject?.stringOrEmpty(key: String): String =
        (this?.get(key)).stringOrEmpty()

    /**
     * Non-string primitives use toString, so number 25 gives "25" and true gives "true"; objects
     * and arrays give "".
     */
    private fun JsonElement?.stringOrEmpty(): String {
        if (this == null || isJsonNull) return ""
        if (!isJsonPrimitive) return ""
        val primitive = asJsonPrimitive
        return if (primitive.isString) primitive.asString else primitive.toString()
    }
}
