package com.calsania.watermark

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.calsania.watermark.data.WatermarkPrefs
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream

/** Shared test helpers: a fresh prefs singleton per test, looper idling, JPEG fixtures. */
object TestSupport {

    val context: Context get() = RuntimeEnvironment.getApplication()

    /** WatermarkPrefs is a process singleton; each test gets one bound to its own application. */
    fun freshPrefs(privacyAccepted: Boolean = true): WatermarkPrefs {
        WatermarkPrefs::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        WatermarkPrefs.init(context)
        return WatermarkPrefs.get().also { it.privacyAccepted = privacyAccepted }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Idles the main looper until [condition] holds, for work finished on other threads. */
    fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            idle()
            if (condition()) return true
            Thread.sleep(20)
        }
        idle()
        return condition()
    }

    fun jpeg(width: Int, height: Int, color: Int = Color.rgb(40, 120, 60)): ByteArray {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }.toByteArray()
    }
}
