/*
 * Decides between going straight to CameraActivity and first showing a splash ad. With no ad
 * configuration or no accepted privacy policy it navigates at once; otherwise it loads the ad into
 * a container, then races the skip button, the provider's two callbacks and a 3-second timer.
 */
package com.calsania.watermark.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.calsania.watermark.R
import com.calsania.watermark.ads.SplashAds
import com.calsania.watermark.data.WatermarkPrefs

/**
 * 开屏页。流程：
 * 1. 若广告未配置或未同意隐私 → 直接进入相机；
 * 2. 否则显示开屏广告，加载与展示由 [com.calsania.watermark.ads.SplashAds] 提供的广告源完成；
 * 3. 「跳过」按钮随时可点；开屏广告的两个回调、或 [MAX_WAIT_MS] 超时，均进入 [CameraActivity]。
 */
class SplashActivity : AppCompatActivity() {

    private val handler = Handler(Looper.getMainLooper())
    private var navigated = false

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(FontScaleHelper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!SplashAds.isConfigured || !WatermarkPrefs.get().privacyAccepted) {
            goNext()
            return
        }
        setContentView(R.layout.activity_splash)
        findViewById<TextView>(R.id.btnSkip).setOnClickListener { goNext() }
        val container = findViewById<FrameLayout>(R.id.adContainer)
        SplashAds.provider.load(this, container, { goNext() }, { goNext() })
        // 兜底：开屏广告迟迟不回调也不让用户等待
        handler.postDelayed({ goNext() }, MAX_WAIT_MS)
    }

    private fun goNext() {
        // Up to four triggers can call this, so without the flag CameraActivity could be started
        // more than once.
        if (navigated) return
        navigated = true
        // Drops the pending timeout so it cannot fire after navigation.
        handler.removeCallbacksAndMessages(null)
        startActivity(Intent(this, CameraActivity::class.java))
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Covers destruction without navigation, so the timeout never runs against a finished
        // activity.
        handler.removeCallbacksAndMessages(null)
    }

    private companion object {
        const val MAX_WAIT_MS = 3_000L
    }
}
