/*
 * Turns a WatermarkData capture and the WatermarkFields toggles into watermark text, either as a
 * flat list of lines or as a hero layout with heading, large time, date side parts, icon-tagged
 * body rows and a brand. Both builders format the timestamp with Locale.CHINA patterns, then add
 * address, coordinates or altitude, weather and custom text in that fixed order. Inline mode can
 * merge these into one row joined by INLINE_SEPARATOR. The coordinate and altitude formatters are
 * shared by both paths, and each call creates its own date formatters, so calls share no mutable
 * state.
 */
package com.calsania.watermark.watermark

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Builds the watermark text lines from capture data and the enabled fields. */
object WatermarkContent {

    const val PATTERN_DATE = "yyyy-MM-dd"
    const val PATTERN_TIME = "HH:mm:ss"
    const val PATTERN_WEEK = "EEEE"
    const val INLINE_SEPARATOR = " · "

    fun buildLines(
        data: WatermarkData,
        fields: WatermarkFields,
        timeFirst: Boolean = false,
        inline: Boolean = false,
    ): List<WatermarkLine> {
        val lines = mutableListOf<WatermarkLine>()
        val now = Date(data.timestamp)
        // SimpleDateFormat is not thread-safe, so new instances are created on every call instead
        // of being kept in the object.
        val dateFmt = SimpleDateFormat(PATTERN_DATE, Locale.CHINA)
        val weekFmt = SimpleDateFormat(PATTERN_WEEK, Locale.CHINA)
        val timeFmt = SimpleDateFormat(PATTERN_TIME, Locale.CHINA)

        val dateParts = mutableListOf<String>()
        if (fields.showDate) dateParts.add(dateFmt.format(now))
        if (fields.showWeekday) dateParts.add(weekFmt.format(now))
        // Date and weekday are joined by two spaces; if both are disabled the result is null and
        // no date line is added.
        val dateLine = dateParts.takeIf { it.isNotEmpty() }?.joinToString("  ")
        val timeLine = if (fields.showTime) timeFmt.format(now) else null

        val heading = fields.headingText.trim().takeIf { it.isNotBlank() }
        // The first line added is the title: the heading if present, otherwise time or date.
        // timeFirst only applies when a time line exists, so with timeFirst set but showTime off,
        // the date still becomes the title.
        if (heading != null) {
            lines.add(WatermarkLine(heading, isTitle = true))
            if (timeFirst && timeLine != null) {
                lines.add(WatermarkLine(timeLine))
                if (dateLine != null) lines.add(WatermarkLine(dateLine))
            } else {
                if (dateLine != null) lines.add(WatermarkLine(dateLine))
                if (timeLine != null) lines.add(WatermarkLine(timeLine))
            }
        } else {
            if (timeFirst && timeLine != null) {
                lines.add(WatermarkLine(timeLine, isTitle = true))
                if (dateLine != null) lines.add(WatermarkLine(dateLine))
            } else {
                if (dateLine != null) lines.add(WatermarkLine(dateLine, isTitle = true))
                if (timeLine != null) lines.add(WatermarkLine(timeLine))
            }
        }

        val address = data.address
        val latitude = data.latitude
        val longitude = data.longitude
        val altitude = data.altitude
        val hasCoordinates = latitude != null && longitude != null
        when {
            // A non-blank address wins. Raw coordinates are used as the fallback only when the
            // lat/lon line below will not be added, so coordinates are never printed twice.
            fields.showAddress && !address.isNullOrBlank() -> {
                lines.add(WatermarkLine(address))
            }
            // hasCoordinates already proved both values non-null, but a smart cast cannot see
            // through the boolean, hence the !! operators.
            fields.showAddress && hasCoordinates && !fields.showLatLon -> {
                lines.add(WatermarkLine(
                    formatPositionFallback(latitude!!, longitude!!),
                ))
            }
        }

        // Altitude rides on the coordinate line when that line is shown; otherwise it gets a line
        // of its own.
        if (fields.showLatLon && latitude != null && longitude != null) {
            val suffix = buildString {
                append(formatLongitude(longitude))
                append("  ")
                append(formatLatitude(latitude))
                if (fields.showAltitude && altitude != null) {
                    append("  海拔 ").append(formatAltitude(altitude))
                }
            }
            lines.add(WatermarkLine(suffix))
        } else if (fields.showAltitude && altitude != null) {
            lines.add(WatermarkLine("海拔 ${formatAltitude(altitude)}"))
        }

        val weather = data.weather
        val temperature = data.temperature
        // The degree unit is appended here, so weather "Sunny" with temperature "25" gives "Sunny
        // 25℃"; a blank temperature leaves only the weather text.
        if (fields.showWeather && !weather.isNullOrBlank()) {
            val text = if (!temperature.isNullOrBlank()) {
                "$weather  $temperature℃"
            } else {
                weather
            }
            lines.add(WatermarkLine(text))
        }

        // Blankness is checked before trimming, and the trimmed text is what gets shown.
        if (fields.showCustomText && fields.customText.isNotBlank()) {
            lines.add(WatermarkLine(fields.customText.trim()))
        }

        // In inline mode all lines are merged into a single line.
        return if (inline && lines.size > 1) {
            // For example, lines A, B and C become "A · B · C" with the title flag dropped. A
            // single line is returned unchanged and keeps its title flag.
            val merged = lines.joinToString(INLINE_SEPARATOR) { it.text }
            listOf(WatermarkLine(merged, isTitle = false))
        } else {
            lines
        }
    }

    /**
     * Builds the hero layout: heading, time, date parts, icon rows for the body and an optional brand.
     */
    fun buildHeroContent(
        data: WatermarkData,
        fields: WatermarkFields,
        inline: Boolean = false,
    ): HeroWatermarkContent {
        val now = Date(data.timestamp)
        val dateFmt = SimpleDateFormat(PATTERN_DATE, Locale.CHINA)
        val weekFmt = SimpleDateFormat(PATTERN_WEEK, Locale.CHINA)
        val timeFmt = SimpleDateFormat(PATTERN_TIME, Locale.CHINA)

        val heading = fields.headingText.trim().takeIf { it.isNotBlank() }
        val timeLine = if (fields.showTime) timeFmt.format(now) else null
        val dateParts = mutableListOf<String>()
        if (fields.showDate) dateParts.add(dateFmt.format(now))
        if (fields.showWeekday) dateParts.add(weekFmt.format(now))

        // Only these body rows take part in inline merging; the heading, time and date parts are
        // kept separate in every mode.
        val bodyCard = mutableListOf<HeroLine>()
        val address = data.address
        val latitude = data.latitude
        val longitude = data.longitude
        val altitude = data.altitude
        val hasCoordinates = latitude != null && longitude != null
        when {
            fields.showAddress && !address.isNullOrBlank() ->
                bodyCard.add(HeroLine(address, WatermarkIcon.LOCATION))
            fields.showAddress && hasCoordinates && !fields.showLatLon ->
                bodyCard.add(HeroLine(formatPositionFallback(latitude!!, longitude!!), WatermarkIcon.LOCATION))
        }

        if (fields.showLatLon && latitude != null && longitude != null) {
            val joined = buildString {
                append(formatLongitude(longitude))
                append("  ").append(formatLatitude(latitude))
                if (fields.showAltitude && altitude != null) {
                    append("  海拔 ").append(formatAltitude(altitude))
                }
            }
            bodyCard.add(HeroLine(joined, WatermarkIcon.LOCATION))
        } else if (fields.showAltitude && altitude != null) {
            bodyCard.add(HeroLine("海拔 ${formatAltitude(altitude)}", WatermarkIcon.LOCATION))
        }

        val weather = data.weather
        if (fields.showWeather && !weather.isNullOrBlank()) {
            val w = if (!data.temperature.isNullOrBlank()) {
                "$weather  ${data.temperature}℃"
            } else {
                weather
            }
            bodyCard.add(HeroLine(w, WatermarkIcon.WEATHER))
        }
        if (fields.showCustomText && fields.customText.isNotBlank()) {
            bodyCard.add(HeroLine(fields.customText.trim(), WatermarkIcon.NOTE))
        }

        // The merged row keeps the first row's icon, so address plus weather merge under LOCATION.
        val merged = if (inline && bodyCard.size > 1) {
            listOf(HeroLine(bodyCard.joinToString(INLINE_SEPARATOR) { it.text }, bodyCard.first().icon))
        } else {
            bodyCard.toList()
        }

        // The brand exists only in the hero layout; a blank brand text is treated as no brand.
        val footerBrand = if (fields.showBrand && fields.brandText.isNotBlank()) {
            fields.brandText.trim()
        } else {
            null
        }

        return HeroWatermarkContent(
            heading = heading,
            heroTime = timeLine,
            sideLines = dateParts,
            bodyLines = merged,
            brand = footerBrand,
        )
    }

    /**
     * Uses the same longitude-then-latitude order as the lat/lon line, but never adds altitude.
     */
    private fun formatPositionFallback(latitude: Double, longitude: Double): String =
        "${formatLongitude(longitude)}  ${formatLatitude(latitude)}"

    /**
     * The sign picks the hemisphere label and the magnitude comes from formatCoordinate; 0 counts
     * as east.
     */
    fun formatLongitude(value: Double): String {
        val hemisphere = if (value < 0) "西经" else "东经"
        return "$hemisphere ${formatCoordinate(value)}°"
    }

    fun formatLatitude(value: Double): String {
        val hemisphere = if (value < 0) "南纬" else "北纬"
        return "$hemisphere ${formatCoordinate(value)}°"
    }

    /**
     * Takes the absolute value because the hemisphere label already carries the sign, so -122.4194
     * becomes "122.419400".
     */
    fun formatCoordinate(value: Double): String = "%.${COORDINATE_DECIMALS}f".format(Locale.CHINA, kotlin.math.abs(value))

    /**
     * Rounds to whole metres, so 12.6 formats as "13" followed by the metre suffix.
     */
    fun formatAltitude(value: Double): String = "%.0f米".format(Locale.CHINA, value)

    /**
     * Used to build the format string in formatCoordinate, giving six digits after the decimal
     * point.
     */
    private const val COORDINATE_DECIMALS = 6
}
