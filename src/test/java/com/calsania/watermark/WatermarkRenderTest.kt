/*
 * Renders watermarks onto a plain grey 1080×1440 bitmap and compares pixels with the source. For
 * every template and layout it checks where WatermarkRenderer puts the block, that backgrounds
 * other than NONE fill it, and that a free position centres it. It also checks that the brand
 * badge and secure mark appear only when switched on, and that nothing is drawn when there is
 * nothing to show. Two tests skip pixels: one lays out the hero panel through a measurer with
 * fixed character widths, the other checks hemisphere words in hero coordinates.
 */
package com.calsania.watermark

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.RectF
import com.calsania.watermark.watermark.HeroGeometry
import com.calsania.watermark.watermark.HeroLine
import com.calsania.watermark.watermark.HeroTextMeasurer
import com.calsania.watermark.watermark.HeroWatermarkContent
import com.calsania.watermark.watermark.HeroWatermarkLayout
import com.calsania.watermark.watermark.TextMeasurement
import com.calsania.watermark.watermark.WatermarkAnchor
import com.calsania.watermark.watermark.WatermarkContent
import com.calsania.watermark.watermark.WatermarkBackground
import com.calsania.watermark.watermark.WatermarkData
import com.calsania.watermark.watermark.WatermarkFields
import com.calsania.watermark.watermark.WatermarkIcon
import com.calsania.watermark.watermark.WatermarkLayoutKind
import com.calsania.watermark.watermark.WatermarkPosition
import com.calsania.watermark.watermark.WatermarkRenderer
import com.calsania.watermark.watermark.WatermarkStyle
import com.calsania.watermark.watermark.WatermarkTemplates
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Native mode makes Canvas drawing change bitmap pixels, which every pixel comparison here depends
 * on.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WatermarkRenderTest {

    /**
     * Fixed data with address, weather and temperature, so every field has text to draw.
     */
    private val data = WatermarkData(
        timestamp = 1_700_000_000_000L, latitude = 30.2595, longitude = 120.1515, altitude = 12.0,
        address = "浙江省杭州市西湖区北山街道断桥残雪", weather = "晴", temperature = "25",
    )

    private fun photo() = Bitmap.createBitmap(1080, 1440, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }

    private fun changedIn(before: Bitmap, after: Bitmap, r: RectF): Int {
        var n = 0
        // Samples every second pixel in both directions, so a 100 × 100 rect is read at 50 × 50 =
        // 2500 points.
        for (y in r.top.toInt() until r.bottom.toInt() step 2) for (x in r.left.toInt() until r.right.toInt() step 2) {
            if (before.getPixel(x, y) != after.getPixel(x, y)) n++
        }
        return n
    }

    @Test
    fun everyTemplateDrawsItsBlockInTheCornerItNames() {
        for (t in WatermarkTemplates.ALL) {
            // Badge and secure mark are off, so any change outside the block could only come from
            // the block's own drawing.
            val fields = t.fields.copy(showSecureMark = false, showBrand = false, customText = "巡检备注")
            val source = photo()
            val out = WatermarkRenderer.render(source, data, fields, t.style)
            val block = WatermarkRenderer.computeBlockBounds(1080, 1440, data, fields, t.style)!!
            // More than 50 changed sample points inside the bounds show that the block was drawn
            // where computeBlockBounds says.
            assertTrue(t.id, changedIn(source, out, block) > 50)
            // Every template must use an anchored position; a free one would throw
            // ClassCastException here.
            val anchor = (t.style.position as WatermarkPosition.Anchored).anchor
            val left = anchor == WatermarkAnchor.TOP_LEFT || anchor == WatermarkAnchor.BOTTOM_LEFT
            val top = anchor == WatermarkAnchor.TOP_LEFT || anchor == WatermarkAnchor.TOP_RIGHT
            // The block centre must fall on the anchor's side of the canvas midlines, x 540 and y
            // 720.
            assertEquals(t.id, left, block.centerX() < 540f)
            assertEquals(t.id, top, block.centerY() < 720f)
            // Nothing is drawn outside the block when badge and secure mark are off.
            val opposite = RectF(if (left) 700f else 10f, if (top) 1100f else 10f, if (left) 1070f else 380f, if (top) 1430f else 340f)
            assertEquals(t.id, 0, changedIn(source, out, opposite))
            // The source photo is never touched.
            assertEquals(Color.GRAY, source.getPixel(block.centerX().toInt(), block.centerY().toInt()))
        }
    }

    @Test
    fun backgroundsFillTheBlockExceptNone() {
        for (layout in WatermarkLayoutKind.entries) for (bg in WatermarkBackground.entries) {
            val style = WatermarkStyle(background = bg, layout = layout)
            val fields = WatermarkFields(showSecureMark = false, showBrand = false)
            val source = photo()
            val out = WatermarkRenderer.render(source, data, fields, style)
            val block = WatermarkRenderer.computeBlockBounds(1080, 1440, data, fields, style)!!
            // A point inside the block's bottom edge band, away from the text.
            val px = out.getPixel(block.right.toInt() - 12, block.bottom.toInt() - 4)
            if (bg == WatermarkBackground.NONE) assertEquals("$layout $bg", Color.GRAY, px)
            else assertNotEquals("$layout $bg", Color.GRAY, px)
        }
    }

    @Test
    fun freePositionCentresTheBlockOnItsPoint() {
        val style = WatermarkStyle(position = WatermarkPosition.Free(0.5f, 0.4f))
        val fields = WatermarkFields(showSecureMark = false, showBrand = false)
        for (layout in WatermarkLayoutKind.entries) {
            val block = WatermarkRenderer.computeBlockBounds(1080, 1440, data, fields, style.copy(layout = layout))!!
            // Free(0.5, 0.4) maps to 0.5 × 1080 = 540 and 0.4 × 1440 = 576, within 2 px, for every
            // layout.
            assertEquals(540f, block.centerX(), 2f)
            assertEquals(576f, block.centerY(), 2f)
        }
    }

    @Test
    fun brandBadgeAndSecureMarkFollowTheirSwitches() {
        // A strip along the top-right corner and a wide central area; both lie clear of the
        // default block, since the plain render changes neither.
        val corner = RectF(700f, 20f, 1060f, 90f)
        val middle = RectF(100f, 300f, 980f, 800f)
        for (layout in WatermarkLayoutKind.entries) {
            val style = WatermarkStyle(layout = layout)
            val source = photo()
            val plain = WatermarkRenderer.render(source, data, WatermarkFields(showSecureMark = false, showBrand = false), style)
            assertEquals(0, changedIn(source, plain, corner))
            assertEquals(0, changedIn(source, plain, middle))
            // Default WatermarkFields leave both brand and secure mark on, so turning off just one
            // tests the other alone: the badge lands in the corner, the secure mark across the
            // middle.
            val branded = WatermarkRenderer.render(source, data, WatermarkFields(showSecureMark = false), style)
            assertTrue(changedIn(source, branded, corner) > 20)
            val marked = WatermarkRenderer.render(source, data, WatermarkFields(showBrand = false), style)
            assertTrue(changedIn(source, marked, middle) > 100)
        }
    }

    @Test
    fun heroPanelHoldsItsSideLinesWithoutTheTimeAndItsIconLinesWhenShrunk() {
        fun width(text: String, size: Float) = text.length * size * 0.6f
        // Widths are 0.6 × size per character, with ascent −size and descent 0.2 × size, so
        // layouts can be checked by arithmetic; for example, "2023-11-15" at size 40 is 10 × 40 ×
        // 0.6 = 240 wide.
        val measurer = HeroTextMeasurer { text, size, _ -> TextMeasurement(width(text, size), -size, size * 0.2f) }
        fun layout(content: HeroWatermarkContent) = HeroWatermarkLayout.compute(1080, 1440, content, WatermarkStyle(), measurer)!!
        // Text ends inside the panel's right padding; a small allowance covers float rounding.
        fun HeroGeometry.innerRight() = right - (headingLeft - left) + 0.5f
        val date = "2023-11-15"
        val side = layout(HeroWatermarkContent(sideLines = listOf(date, "星期三")))
        assertTrue(side.sideLeft + width(date, side.sideSize) <= side.innerRight())
        // The line is wider than the canvas, so the whole panel is scaled down.
        val long = data.address!!.repeat(3)
        // The address has 17 characters, so three copies measure 51 × 0.6 = 30.6 × size, for
        // example 1224 at size 40.
        val body = layout(HeroWatermarkContent(bodyLines = listOf(HeroLine(long, WatermarkIcon.LOCATION))))
        assertTrue(body.right - body.left < 1080f)
        // After shrinking, the body line must still end inside the panel's padding.
        assertTrue(body.bodyLeft + width(long, body.bodySize) <= body.innerRight())
    }

    @Test
    fun heroCoordinatesNameTheirHemisphere() {
        val south = WatermarkData(timestamp = data.timestamp, latitude = -33.8688, longitude = -70.6483)
        val lines = WatermarkContent.buildHeroContent(south, WatermarkFields()).bodyLines.map { it.text }
        // Negative longitude and latitude give the west and south words with absolute values to
        // six decimals, longitude first. With no address or weather, this is the only body line.
        assertEquals(listOf("西经 70.648300°  南纬 33.868800°"), lines)
    }

    @Test
    fun nothingToShowDrawsNothing() {
        val empty = WatermarkFields(
            showTime = false, showDate = false, showWeekday = false, showLatLon = false,
            showBrand = false, showSecureMark = false,
        )
        for (layout in WatermarkLayoutKind.entries) {
            val style = WatermarkStyle(layout = layout)
            // With every show flag off and empty data there are no bounds, and no pixel of the
            // whole canvas changes.
            assertNull(WatermarkRenderer.computeBlockBounds(1080, 1440, WatermarkData(), empty, style))
            val source = photo()
            assertEquals(0, changedIn(source, WatermarkRenderer.render(source, WatermarkData(), empty, style), RectF(0f, 0f, 1080f, 1440f)))
        }
    }
}
