/*
 * Checks how WatermarkPrefs stores WatermarkConfig in the "watermark_prefs" SharedPreferences:
 * full round trips, the legacy show_background flag, fallbacks for unknown stored names, and the
 * effects of applying and resetting templates. Raw keys are written directly through stored with
 * commit, and the results are read back through freshPrefs(). Each assertion therefore reflects a
 * new read of the stored values rather than an object still in memory.
 */
package com.calsania.watermark

import android.content.Context
import com.calsania.watermark.TestSupport.context
import com.calsania.watermark.TestSupport.freshPrefs
import com.calsania.watermark.data.PhotoAspect
import com.calsania.watermark.data.WatermarkConfig
import com.calsania.watermark.watermark.WatermarkAnchor
import com.calsania.watermark.watermark.WatermarkBackground
import com.calsania.watermark.watermark.WatermarkFields
import com.calsania.watermark.watermark.WatermarkLayoutKind
import com.calsania.watermark.watermark.WatermarkPosition
import com.calsania.watermark.watermark.WatermarkStyle
import com.calsania.watermark.watermark.WatermarkTemplates
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigPersistenceTest {

    /**
     * A getter, so each use looks the preferences up again by name.
     */
    private val stored get() = context.getSharedPreferences("watermark_prefs", Context.MODE_PRIVATE)

    @Before
    fun setUp() {
        freshPrefs()
    }

    @Test
    fun configRoundTripsThroughPrefs() {
        // The values differ from the defaults in every group, so a field that is dropped or mixed
        // up on save or load breaks the equality.
        val config = WatermarkConfig(
            fields = WatermarkFields(showAddress = true, showWeather = true, customText = "备注", showCustomText = true,
                headingText = "巡检", secureMarkText = "仅供存档", secureMarkAlpha = 30),
            style = WatermarkStyle(position = WatermarkPosition.Free(0.3f, 0.7f), textSizeSp = 18f,
                background = WatermarkBackground.OUTLINE, accentColor = 0xFF00FF00.toInt(), textColor = 0xFF000000.toInt(),
                timeFirst = true, inline = true, layout = WatermarkLayoutKind.STACKED),
            templateId = WatermarkTemplates.ID_SAFETY,
            photoAspect = PhotoAspect.RATIO_9_16,
        )
        // Written through one instance and read through another, so equality shows persistence,
        // not a cached object.
        freshPrefs().config = config
        assertEquals(config, freshPrefs().config)
        // Anchored positions round-trip as well.
        val anchored = config.copy(style = config.style.copy(position = WatermarkPosition.Anchored(WatermarkAnchor.TOP_RIGHT)))
        freshPrefs().config = anchored
        assertEquals(anchored, freshPrefs().config)
    }

    @Test
    fun legacyShowBackgroundIsReadWhenNoStyleIsStored() {
        // With no style stored, false maps to NONE and true to SCRIM.
        stored.edit().putBoolean("show_background", false).commit()
        assertEquals(WatermarkBackground.NONE, freshPrefs().style.background)
        stored.edit().putBoolean("show_background", true).commit()
        assertEquals(WatermarkBackground.SCRIM, freshPrefs().style.background)
        // A blank stored style still falls through to the legacy flag.
        stored.edit().putBoolean("show_background", false).putString("background_style", " ").commit()
        assertEquals(WatermarkBackground.NONE, freshPrefs().style.background)
        // Once a style is stored, the legacy flag no longer counts.
        stored.edit().putString("background_style", "HEADER").commit()
        assertEquals(WatermarkBackground.HEADER, freshPrefs().style.background)
    }

    @Test
    fun unknownStoredNamesFallBack() {
        // Every enum key holds a name that matches no value, and position_type matches neither
        // known kind.
        stored.edit()
            .putBoolean("show_background", false)
            .putString("background_style", "NEON")
            .putString("layout_kind", "GRID")
            .putString("anchor", "CENTER")
            .putString("photo_aspect", "RATIO_1_1")
            .putString("position_type", "magnetic")
            .commit()
        val config = freshPrefs().config
        // Even with show_background false, an unknown non-blank style falls back to SCRIM, not to
        // the legacy flag.
        assertEquals(WatermarkBackground.SCRIM, config.style.background)
        assertEquals(WatermarkLayoutKind.HERO, config.style.layout)
        // An unknown position type falls back to Anchored at BOTTOM_LEFT, whatever the stored
        // anchor.
        assertEquals(WatermarkPosition.Anchored(WatermarkAnchor.BOTTOM_LEFT), config.style.position)
        assertEquals(PhotoAspect.MATCH_PREVIEW, config.photoAspect)
        // A free position with no stored centre x falls back to the middle, 0.5 on both axes.
        stored.edit().putString("position_type", "free").remove("free_center_x").commit()
        assertEquals(WatermarkPosition.Free(0.5f, 0.5f), freshPrefs().style.position)
    }

    @Test
    fun applyingATemplateKeepsUserTextSecureMarkAndAspect() {
        val prefs = freshPrefs()
        prefs.config = WatermarkConfig(fields = WatermarkFields(customText = "我的备注"), photoAspect = PhotoAspect.RATIO_3_4)
        val template = WatermarkTemplates.byId(WatermarkTemplates.ID_MAINTENANCE)!!
        // Applying a template replaces the style and heading text but keeps the user's custom text
        // and the photo aspect.
        prefs.applyTemplate(template)
        assertEquals(template.style, prefs.style)
        assertEquals(template.fields.headingText, prefs.fields.headingText)
        assertEquals("我的备注", prefs.fields.customText)
        assertEquals(PhotoAspect.RATIO_3_4, prefs.config.photoAspect)
        // Custom text does not stop the look from matching its template; a moved block does.
        assertEquals(WatermarkTemplates.ID_MAINTENANCE, prefs.matchTemplateId())
        prefs.updatePosition(WatermarkPosition.Free(0.2f, 0.2f))
        assertNull(prefs.matchTemplateId())
        assertEquals(WatermarkTemplates.ID_MAINTENANCE, prefs.templateId)

        prefs.fields = prefs.fields.copy(showSecureMark = false, secureMarkText = "暗纹", secureMarkAlpha = 40)
        // Resetting switches templateId back to the default, yet the secure-mark switch, text and
        // alpha all stay as the user set them.
        prefs.resetToDefault()
        assertEquals(WatermarkTemplates.DEFAULT.id, prefs.templateId)
        assertEquals(listOf(false, "暗纹", 40), prefs.fields.let { listOf(it.showSecureMark, it.secureMarkText, it.secureMarkAlpha) })
    }
}
