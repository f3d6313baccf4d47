/*
 * Drives the settings screen under Robolectric against a freshly reset WatermarkPrefs. It checks
 * that the controls load the stored watermark config, and that edits and template picks are in
 * prefs once the activity pauses. It also checks that opening and leaving unchanged keeps each
 * template's config equal, that reset stores the default template at once, and that the large-font
 * switch recreates the screen at a 1.3 font scale. Each test seeds prefs before open() builds the
 * activity, because the controls are filled from prefs during setup.
 */
package com.calsania.watermark

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView
import com.calsania.watermark.TestSupport.freshPrefs
import com.calsania.watermark.TestSupport.idle
import com.calsania.watermark.data.PhotoAspect
import com.calsania.watermark.data.WatermarkPrefs
import com.calsania.watermark.ui.PrivacyActivity
import com.calsania.watermark.ui.SettingsActivity
import com.calsania.watermark.watermark.WatermarkLayoutKind
import com.calsania.watermark.watermark.WatermarkTemplates
import com.google.android.material.switchmaterial.SwitchMaterial
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsActivityTest {

    private lateinit var prefs: WatermarkPrefs

    @Before
    fun setUp() {
        // Resetting the prefs singleton before each test keeps values stored by one test from
        // reaching the next, with privacy accepted by default.
        prefs = freshPrefs()
    }

    /**
     * setup() runs create, start, postCreate, resume and visible, so the returned controller holds
     * an activity whose controls are already filled from prefs.
     */
    private fun open(): ActivityController<SettingsActivity> =
        Robolectric.buildActivity(SettingsActivity::class.java).setup()

    private fun SettingsActivity.switch(id: Int) = findViewById<SwitchMaterial>(id)

    /** Cards of the 3-column grid, in catalogue order. */
    private fun SettingsActivity.cards(): List<View> {
        val grid = findViewById<LinearLayout>(R.id.llTemplates)
        // Each child of llTemplates is a row layout whose children are flattened row by row. Any
        // child without a cardName view is dropped, so list index i is the card of
        // WatermarkTemplates.ALL[i], as the first test checks.
        return (0 until grid.childCount).flatMap { r ->
            val row = grid.getChildAt(r) as LinearLayout
            (0 until row.childCount).map { row.getChildAt(it) }
        }.filter { it.findViewById<View>(R.id.cardName) != null }
    }

    /**
     * The selected card is told apart by the resource its background drawable was created from,
     * read through the Robolectric shadow, not by any colour.
     */
    private fun View.isHighlighted() =
        shadowOf(background).createdFromResId == R.drawable.bg_template_card_selected

    @Test
    fun controlsShowTheStoredConfigAndPauseSavesEdits() {
        // Seeds the offline template, then a 9:16 aspect and saveOriginal off, all before the
        // activity is built.
        prefs.applyTemplate(WatermarkTemplates.byId(WatermarkTemplates.ID_OFFLINE)!!)
        prefs.config = prefs.config.copy(photoAspect = PhotoAspect.RATIO_9_16)
        prefs.saveOriginal = false
        val controller = open()
        val a = controller.get()
        assertTrue(a.switch(R.id.swAddress).isChecked)
        assertFalse(a.switch(R.id.swLatLon).isChecked)
        // Progress 5 shows size 13 here, and progress 10 saves 18sp below, so both pairs fit a
        // size of progress plus 8.
        assertEquals(5, a.findViewById<SeekBar>(R.id.sbTextSize).progress)
        assertEquals("字号：13", a.findViewById<TextView>(R.id.tvTextSizeLabel).text.toString())
        assertTrue(a.switch(R.id.swBackground).isChecked)
        // The stored portrait ratio 9:16 checks the 16x9 button; likewise, checking 4x3 below
        // stores RATIO_3_4.
        assertEquals(R.id.rbAspect16x9, a.findViewById<RadioGroup>(R.id.rgPhotoAspect).checkedRadioButtonId)
        assertFalse(a.switch(R.id.swSaveOriginal).isChecked)
        assertEquals(3, a.findViewById<LinearLayout>(R.id.llTemplates).childCount)
        val cards = a.cards()
        assertEquals(WatermarkTemplates.ALL.size, cards.size)
        // Exactly one card is highlighted: the one at the offline template's catalogue index.
        assertEquals(listOf(WatermarkTemplates.ALL.indexOfFirst { it.id == WatermarkTemplates.ID_OFFLINE }),
            cards.indices.filter { cards[it].isHighlighted() })
        assertTrue(a.findViewById<TextView>(R.id.tvVersion).text.contains("1.8.8"))
        assertTrue(a.findViewById<TextView>(R.id.tvVersion).text.contains("48"))
        // The built-in Amap key is present, so the hint stays hidden whatever the switches say.
        a.switch(R.id.swWeather).isChecked = true
        assertEquals(View.GONE, a.findViewById<View>(R.id.tvAmapHint).visibility)

        a.switch(R.id.swTime).isChecked = false
        a.findViewById<SeekBar>(R.id.sbTextSize).progress = 10
        a.switch(R.id.swBackground).isChecked = false
        a.findViewById<RadioGroup>(R.id.rgPhotoAspect).check(R.id.rbAspect4x3)
        a.switch(R.id.swSaveOriginal).isChecked = true
        // The edits are read from prefs only after pause(), the point at which the screen has
        // stored them.
        controller.pause()
        assertFalse(prefs.fields.showTime)
        assertEquals(18f, prefs.style.textSizeSp)
        assertFalse(prefs.style.hasBackground)
        assertEquals(PhotoAspect.RATIO_3_4, prefs.config.photoAspect)
        assertTrue(prefs.saveOriginal)
        // The edited look matches no template, so the stored template id stays.
        assertEquals(WatermarkTemplates.ID_OFFLINE, prefs.templateId)
    }

    @Test
    fun pickingATemplateFillsTheControlsAndLeavingStoresItsLook() {
        prefs.fields = prefs.fields.copy(customText = "我的备注")
        val controller = open()
        val a = controller.get()
        val index = WatermarkTemplates.ALL.indexOfFirst { it.id == WatermarkTemplates.ID_OFFLINE }
        // Clicking a card updates the controls and the highlight straight away; the template's
        // style is checked in prefs only after pause.
        a.cards()[index].performClick()
        val template = WatermarkTemplates.ALL[index]
        assertEquals("已套用模板：${template.name}", ShadowToast.getTextOfLatestToast())
        assertTrue(a.cards()[index].isHighlighted())
        assertTrue(a.switch(R.id.swAddress).isChecked)
        assertEquals(5, a.findViewById<SeekBar>(R.id.sbTextSize).progress)
        controller.pause()
        assertEquals(template.style, prefs.style)
        assertEquals(WatermarkLayoutKind.STACKED, prefs.style.layout)
        assertEquals(WatermarkTemplates.ID_OFFLINE, prefs.templateId)
        // The user's own custom text stays, as with the camera screen's chooser.
        assertEquals("我的备注", prefs.fields.customText)
    }

    @Test
    fun leavingWithoutAChangeKeepsTheStoredWatermark() {
        // Opens and leaves the screen untouched once per template, with custom and secure-mark
        // text set. Any field the controls fail to load and save back would change the config, and
        // the template id names the failing case.
        for (template in WatermarkTemplates.ALL) {
            prefs.applyTemplate(template)
            prefs.fields = prefs.fields.copy(customText = "备注", secureMarkText = "存档")
            val before = prefs.config
            open().pause().stop().destroy()
            assertEquals(template.id, before, prefs.config)
        }
    }

    @Test
    fun resetRestoresTheDefaultTemplate() {
        prefs.applyTemplate(WatermarkTemplates.byId(WatermarkTemplates.ID_SAFETY)!!)
        val a = open().get()
        // Reset is checked without pausing, so the click itself writes the default template to
        // prefs and refreshes the controls (the default leaves address off).
        a.findViewById<Button>(R.id.btnReset).performClick()
        assertEquals(WatermarkTemplates.DEFAULT.id, prefs.templateId)
        assertEquals(WatermarkTemplates.DEFAULT.style, prefs.style)
        assertEquals("已恢复默认设置", ShadowToast.getTextOfLatestToast())
        assertFalse(a.switch(R.id.swAddress).isChecked)
    }

    @Test
    fun largeFontRecreatesAtLargerScaleAndPrivacyLineOpensThePolicy() {
        val controller = open()
        val first = controller.get()
        assertEquals(1f, first.resources.configuration.fontScale)
        first.switch(R.id.swLargeFont).isChecked = true
        // Flipping the switch recreates the activity through the main looper, so idle() must run
        // before the controller hands back the new instance.
        idle()
        assertTrue(prefs.largeFont)
        val second = controller.get()
        assertNotSame(first, second)
        assertEquals(1.3f, second.resources.configuration.fontScale)
        assertTrue(second.switch(R.id.swLargeFont).isChecked)

        second.findViewById<TextView>(R.id.tvPrivacy).performClick()
        // Robolectric records the privacy row's intent instead of starting it, and the target
        // class is read back from that intent.
        assertEquals(PrivacyActivity::class.java.name, shadowOf(second).nextStartedActivity.component!!.className)
    }
}
