/*
 * Shows the bundled privacy policy as plain text, with a back button that simply finishes the
 * screen.
 */
package com.calsania.watermark.ui

import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.calsania.watermark.R

/** 隐私政策页（离线，读取 res/raw/privacy_policy）。 */
class PrivacyActivity : AppCompatActivity() {

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(FontScaleHelper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy)
        findViewById<TextView>(R.id.tvPrivacyBody).text = readPolicyText()
        findViewById<Button>(R.id.btnBack).setOnClickListener { finish() }
    }

    private fun readPolicyText(): String {
        // Any failure opening or reading the raw resource falls back to the privacy_load_failed
        // string, and use closes the reader even when readText throws.
        return runCatching {
            resources.openRawResource(R.raw.privacy_policy).bufferedReader(Charsets.UTF_8).use { it.readText() }
        }.getOrElse { getString(R.string.privacy_load_failed) }
    }
}
