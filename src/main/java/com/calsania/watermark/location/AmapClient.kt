/*
 * Asks the Amap web service for a coordinate's address and then for the weather of that address's
 * region code, handing results to callbacks. Each public request reports null when the key is
 * blank, the call fails or the status is not successful. Requests run asynchronously on one lazily
 * built OkHttp client, so callbacks run on OkHttp's threads, not the caller's.
 */
package com.calsania.watermark.location

import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class AmapClient(private val apiKey: String) {
    fun hasKey(): Boolean = apiKey.isNotBlank()

    fun fetchEnvironment(latitude: Double, longitude: Double, onResult: (AmapAddress?, AmapWeather?) -> Unit) {
        // The weather request needs the adcode from reverse geocoding, so the two requests run in
        // sequence; a missing address or blank adcode skips weather and reports only the address.
        reverseGeocode(latitude, longitude) { address ->
            if (address?.adcode.isNullOrBlank()) {
                onResult(address, null)
                return@reverseGeocode
            }
            weather(address!!.adcode) { weather -> onResult(address, weather) }
        }
    }

    fun reverseGeocode(latitude: Double, longitude: Double, onResult: (AmapAddress?) -> Unit) {
        if (!hasKey()) {
            onResult(null)
            return
        }
        // Longitude comes first, and Locale.US keeps a dot as the decimal separator: lat 39.9, lon
        // 116.4 becomes 116.400000,39.900000.
        val url = "$BASE_REVERSE_GEOCODE?key=$apiKey&location=${String.format(Locale.US, "%.6f,%.6f", longitude, latitude)}&extensions=all&output=JSON"
        getJson(url) { json -> onResult(AmapResponseParser.parseReverseGeocode(json)) }
    }

    fun weather(adcode: String, onResult: (AmapWeather?) -> Unit) {
        if (!hasKey() || adcode.isBlank()) {
            onResult(null)
            return
        }
        val url = "$BASE_WEATHER?key=$apiKey&city=$adcode&extensions=base&output=JSON"
        getJson(url) { json -> onResult(AmapResponseParser.parseWeather(json)) }
    }

    private fun getJson(url: String, onResult: (String?) -> Unit) {
        val request = Request.Builder().url(url).get().build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = onResult(null)
            override fun onResponse(call: Call, response: Response) {
                // use closes the response, and a non-2xx status gives null instead of the body.
                response.use { onResult(if (it.isSuccessful) it.body?.string() else null) }
            }
        })
    }

    companion object {
        /** Web 服务根地址；系统属性 `amap.base.url` 可指向本机的替身（stubs/AmapStub.java）。 */
        private val baseUrl: String get() = System.getProperty("amap.base.url") ?: "https://restapi.amap.com"
        /**
         * These getters read the system property again on every request.
         */
        private val BASE_REVERSE_GEOCODE get() = "$baseUrl/v3/geocode/regeo"
        private val BASE_WEATHER get() = "$baseUrl/v3/weather/weatherInfo"
        /**
         * Built once and shared by every instance, with 8-second timeouts.
         */
        private val client by lazy {
            OkHttpClient.Builder()
                .connectTimeout(8, TimeUnit.SECONDS)
                .readTimeout(8, TimeUnit.SECONDS)
                .writeTimeout(8, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build()
        }
    }
}
