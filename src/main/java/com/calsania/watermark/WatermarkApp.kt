/*
 * Application subclass that, on start, publishes itself as a global instance, forces light mode
 * and initializes preferences.
 */
package com.calsania.watermark

import android.app.Application
import androidx.appcompat.app.AppCompatDelegate
import com.calsania.watermark.data.WatermarkPrefs

class WatermarkApp : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        WatermarkPrefs.init(this)
    }

    companion object {
        @Volatile
        lateinit var instance: WatermarkApp
            /**
             * Only onCreate assigns it, so reading it earlier throws.
             */
            private set
    }
}
