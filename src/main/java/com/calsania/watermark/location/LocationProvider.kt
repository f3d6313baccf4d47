/*
 * Obtains one location fix from LocationManager and reports it through a single callback on the
 * main thread. requestOnce registers one listener on every enabled GPS or network provider and
 * keeps the best fix seen, preferring one with altitude. It delivers as soon as a fix with
 * altitude arrives, or on the first fix when GPS is off. Otherwise a posted timeout delivers the
 * best fix or the newest cached location. The fields activeListener and timeoutTask tie the
 * current request to stop and releaseInternal, so a new request or stop cancels the previous one.
 */
package com.calsania.watermark.location

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat

/**
 * 封装 LocationManager 取一次定位。
 *
 * 策略：
 * - 同时监听已开启的 GPS 与 Network；拿到带海拔的定位（或未开 GPS 时的首个定位）即收敛；
 *   超时返回本次最佳候选，否则退缓存定位。
 * - 收敛或主动取消时移除监听，不常驻。
 */
class LocationProvider(private val context: Context) {

    /**
     * Null when the service is unavailable; every method checks for this and degrades to false,
     * null or a null result.
     */
    private val locationManager: LocationManager? =
        context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager

    /**
     * Timeouts run on the same main looper that location updates are delivered on, so the listener
     * and the timeout never race on the delivered flag.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private var activeListener: LocationListener? = null
    private var timeoutTask: Runnable? = null

    fun hasPermission(): Boolean {
        val fine = ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_FINE_LOCATION
        )
        val coarse = ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_COARSE_LOCATION
        )
        // Either coarse or fine permission is enough.
        return fine == PackageManager.PERMISSION_GRANTED ||
            coarse == PackageManager.PERMISSION_GRANTED
    }

    fun isLocationEnabled(): Boolean {
        val manager = locationManager ?: return false
        return runCatching {
            manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        }.getOrDefault(false)
    }

    /** 同步取各定位源中最新的缓存定位（无需等待回调）。 */
    @SuppressLint("MissingPermission")
    fun lastKnown(): Location? {
        if (!hasPermission()) return null
        val manager = locationManager ?: return null
        // A provider that throws is skipped; the newest fix by time wins, regardless of accuracy.
        val candidates = PROVIDERS.mapNotNull { provider ->
            runCatching { manager.getLastKnownLocation(provider) }.getOrNull()
        }
        return candidates.maxByOrNull { it.time }
    }

    /**
     * 请求一次定位。结果回调在主线程。
     * 任意时刻再次调用会取消上一次监听。
     */
    @SuppressLint("MissingPermission")
    fun requestOnce(
        timeoutMillis: Long = DEFAULT_TIMEOUT_MS,
        onResult: (Location?) -> Unit
    ) {
        val manager = locationManager
        // This early null result is delivered synchronously on the caller's thread, not posted.
        if (manager == null || !hasPermission()) {
            onResult(null)
            return
        }

        // Cancels any earlier listener and timeout before this request's state is set up.
        stop()

        // Shared by the listener and the timeout so that onResult fires at most once per request.
        var delivered = false
        var bestFix: Location? = null

        // Read once at start; enabling GPS later does not change the convergence rule.
        val gpsEnabled = runCatching {
            manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        }.getOrDefault(false)

        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                if (delivered) return
                // 选取更好的定位：带海拔的优先
                val current = bestFix
                // An earlier fix is replaced only when the new one has altitude and the old one
                // lacks it.
                bestFix = if (current == null) {
                    location
                } else if (location.hasAltitude() && !current.hasAltitude()) {
                    location
                } else {
                    current
                }
                // 收敛：本次定位带海拔，或未启用 GPS
                if (location.hasAltitude() || !gpsEnabled) {
                    delivered = true
                    // Removes the listener before calling back; the pending timeout stays posted
                    // but returns early because delivered is set.
                    releaseInternal(manager)
                    onResult(bestFix ?: location)
                }
            }

            override fun onProviderDisabled(provider: String) = Unit
            override fun onProviderEnabled(provider: String) = Unit

            @Deprecated("Deprecated in Java")
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
        }

        // Stored before registration so that stop and releaseInternal can remove it.
        activeListener = listener

        val enabledProviders = PROVIDERS.filter { provider ->
            runCatching { manager.isProviderEnabled(provider) }.getOrDefault(false)
        }

        if (enabledProviders.isEmpty()) {
            // 所有定位源都关闭：回退缓存
            onResult(lastKnown())
            return
        }

        for (provider in enabledProviders) {
            // A failed registration is ignored; if every registration fails, only the timeout can
            // deliver.
            runCatching {
                manager.requestLocationUpdates(
                    provider,
                    MIN_UPDATE_INTERVAL_MS,
                    /* minDistanceMeters = */ 0f,
                    listener,
                    Looper.getMainLooper()
                )
            }
        }

        timeoutTask = Runnable {
            if (delivered) return@Runnable
            delivered = true
            releaseInternal(manager)
            // 超时兜底：优先用本次拿到的 bestFix，否则退缓存
            onResult(bestFix ?: lastKnown())
        }.also { mainHandler.postDelayed(it, timeoutMillis) }
    }

    /** 取消监听、停止超时定时。可安全重复调用。 */
    fun stop() {
        timeoutTask?.let { mainHandler.removeCallbacks(it) }
        timeoutTask = null
        releaseInternal(locationManager)
        activeListener = null
    }

    /**
     * Does nothing when no listener is active, so stop can be called repeatedly.
     */
    private fun releaseInternal(manager: LocationManager?) {
        val listener = activeListener ?: return
        runCatching { manager?.removeUpdates(listener) }
        activeListener = null
    }

    companion object {
        /**
         * Default wait of 12 seconds before falling back.
         */
        private const val DEFAULT_TIMEOUT_MS = 12_000L
        /**
         * Passed to requestLocationUpdates as the minimum time between updates.
         */
        private const val MIN_UPDATE_INTERVAL_MS = 500L
        private val PROVIDERS = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
    }
}
