/*
 * Checks the content page and the privacy page. The content page loads heading and custom text
 * from WatermarkPrefs, enables the custom field only while its switch is on, and on save trims
 * both texts, stores them with the switch state, shows a toast and finishes. The privacy page
 * shows the policy text and closes on its back button. Prefs are reset before each test and seeded
 * before each activity is built.
 */
package com.calsania.watermark

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.calsania.watermark.TestSupport.freshPrefs
import com.calsania.watermark.data.WatermarkPrefs
import com.calsania.watermark.ui.ContentActivity
import com.calsania.watermark.ui.PrivacyActivity
import com.google.android.material.switchmaterial.SwitchMaterial
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** Content and privacy pages. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SimpleScreensTest {

    private lateinit var prefs: WatermarkPrefs

    @Before
    fun setUp() {
        prefs = freshPrefs()
    }

    @Test
    fun contentLoadsAndSavesTrimmedText() {
        prefs.fields = prefs.fields.copy(headingText = "巡检", customText = "旧备注", showCustomText = false)
        val a = Robolectric.buildActivity(ContentActivity::class.java).setup().get()
        val heading = a.findViewById<EditText>(R.id.etHeading)
        val custom = a.findViewById<EditText>(R.id.etCustom)
        val switch = a.findViewById<SwitchMaterial>(R.id.swCustom)
        assertEquals("巡检", heading.text.toString())
        assertEquals("旧备注", custom.text.toString())
        // The custom field starts disabled because showCustomText was stored off, and turning the
        // switch on enables it at once.
        assertFalse(custom.isEnabled)
        switch.isChecked = true
        assertTrue(custom.isEnabled)
        // Leading and trailing spaces on both fields are stripped on save.
        heading.setText("  设备维保 ")
        custom.setText(" 3号机组  ")
        a.findViewById<Button>(R.id.btnSaveContent).performClick()
        assertEquals("文字内容已保存", ShadowToast.getTextOfLatestToast())
        assertTrue(a.isFinishing)
        assertEquals("设备维保", prefs.fields.headingText)
        assertEquals("3号机组", prefs.fields.customText)
        assertTrue(prefs.fields.showCustomText)
    }

    @Test
    fun emptyCustomTextSavesTheSwitchOff() {
        prefs.fields = prefs.fields.copy(customText = "备注", showCustomText = true)
        val a = Robolectric.buildActivity(ContentActivity::class.java).setup().get()
        // Text of only spaces trims to empty, and saving then stores the switch off even though it
        // was stored on.
        a.findViewById<EditText>(R.id.etCustom).setText("   ")
        a.findViewById<Button>(R.id.btnSaveContent).performClick()
        assertEquals("", prefs.fields.customText)
        assertFalse(prefs.fields.showCustomText)
    }

    @Test
    fun privacyPageShowsThePolicyAndBackCloses() {
        val a = Robolectric.buildActivity(PrivacyActivity::class.java).setup().get()
        val body = a.findViewById<TextView>(R.id.tvPrivacyBody).text.toString()
        assertTrue(body.startsWith("水印相机隐私政策"))
        // The body must mention Amap by its Chinese name.
        assertTrue(body.contains("高德"))
        a.findViewById<Button>(R.id.btnBack).performClick()
        assertTrue(a.isFinishing)
    }
}
