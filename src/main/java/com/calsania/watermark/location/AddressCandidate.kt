/*
 * An address option with label, detail and optional distance in meters.
 */
package com.calsania.watermark.location

data class AddressCandidate(
    val label: String,
    val detail: String,
    val distanceMeters: Int? = null
)
