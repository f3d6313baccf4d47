/*
 * Holds a reverse-geocoded address, its region fields and candidate options, and builds text to
 * display.
 */
package com.calsania.watermark.location

data class AmapAddress(
    val formattedAddress: String,
    val adcode: String,
    val province: String,
    val city: String,
    val district: String,
    val candidates: List<AddressCandidate> = emptyList()
) {
    fun displayText(): String {
        if (formattedAddress.isNotBlank()) return formattedAddress
        // Joins the non-blank province, city and district with no separator; if all are blank the
        // result is an empty string.
        return listOf(province, city, district).filter { it.isNotBlank() }.joinToString("")
    }
}
