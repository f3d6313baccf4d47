/*
 * Edits the heading text, the custom text and its on/off switch. The values are loaded from
 * WatermarkPrefs on create and written back as one copied config on save, then the screen closes.
 * The switch enables or disables the custom text field as it toggles. The context is wrapped by
 * FontScaleHelper so the large-font setting applies here.
 */
package com.calsania.watermark.ui

import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.switchmaterial.SwitchMaterial
import com.calsania.watermark.R
import com.calsania.watermark.data.WatermarkPrefs

/** 文字内容页：自定义文字 + 标题文字。 */
class ContentActivity : AppCompatActivity() {

    private lateinit var etHeading: EditText
    private lateinit var etCustom: EditText
    private lateinit var swCustom: SwitchMaterial

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(FontScaleHelper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_content)

        etHeading = findViewById(R.id.etHeading)
        etCustom = findViewById(R.id.etCustom)
        swCustom = findViewById(R.id.swCustom)
        val btnSave: Button = findViewById(R.id.btnSaveContent)

        val prefs = WatermarkPrefs.get()
        etHeading.setText(prefs.fields.headingText)
        etCustom.setText(prefs.fields.customText)
        swCustom.isChecked = prefs.fields.showCustomText
        // The enabled state is synced once here because the listener below fires only on later
        // toggles.
        etCustom.isEnabled = swCustom.isChecked
        swCustom.setOnCheckedChangeListener { _, on -> etCustom.isEnabled = on }

        btnSave.setOnClickListener { save() }
    }

    private fun save() {
        val prefs = WatermarkPrefs.get()
        // Input is trimmed, and null text becomes an empty string.
        val heading = etHeading.text?.toString()?.trim().orEmpty()
        val custom = etCustom.text?.toString()?.trim().orEmpty()
        // Only the three text fields change, and everything else is carried over by copy.
        // showCustomText is stored as true only when the switch is on and the trimmed text is
        // non-empty, so whitespace-only text with the switch on is saved as hidden.
        prefs.config = prefs.config.copy(
            fields = prefs.fields.copy(
                headingText = heading,
                customText = custom,
                showCustomText = swCustom.isChecked && custom.isNotEmpty()
            )
        )
        Toast.makeText(this, R.string.content_saved, Toast.LENGTH_SHORT).show()
        finish()
    }
}
