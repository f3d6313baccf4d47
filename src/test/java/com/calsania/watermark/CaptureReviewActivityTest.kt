/*
 * Drives CaptureReviewActivity under Robolectric on a real two-colour JPEG written to the cache,
 * then checks loading, saving, sharing, retaking, touch gestures and the filling of address and
 * weather. Each case adjusts the prefs from freshPrefs first, because the activity reads its crop
 * aspect, fields, style and save options from them. Each case then opens the activity through its
 * intent factory and waits for a bitmap or for finishing. Gestures are synthesized MotionEvents
 * sent straight to the review view, aimed at a block whose bounds are recomputed with
 * WatermarkRenderer from the view's private imageRect.
 */
package com.calsania.watermark

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import android.media.ExifInterface
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import com.calsania.watermark.TestSupport.amapDown
import com.calsania.watermark.TestSupport.amapUp
import com.calsania.watermark.TestSupport.context
import com.calsania.watermark.TestSupport.field
import com.calsania.watermark.TestSupport.freshPrefs
import com.calsania.watermark.TestSupport.idle
import com.calsania.watermark.TestSupport.waitUntil
import com.calsania.watermark.data.PhotoAspect
import com.calsania.watermark.data.WatermarkPrefs
import com.calsania.watermark.ui.CaptureReviewActivity
import com.calsania.watermark.ui.CaptureReviewView
import com.calsania.watermark.watermark.WatermarkData
import com.calsania.watermark.watermark.WatermarkPosition
import com.calsania.watermark.watermark.WatermarkRenderer
import com.calsania.watermark.watermark.WatermarkTemplates
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileOutputStream

/**
 * Native graphics mode makes Canvas drawing, JPEG compression and getPixel produce real colours,
 * which every pixel assertion here depends on.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CaptureReviewActivityTest {

    private lateinit var prefs: WatermarkPrefs
    /**
     * Fixed capture data that carries no address or weather, so comparing the view's data with it
     * shows whether anything was filled in later.
     */
    private val data = WatermarkData(timestamp = 1_700_000_000_000L, latitude = 30.2580, longitude = 120.1500)

    @Before
    fun setUp() {
        prefs = freshPrefs()
    }

    /** A JPEG whose left half is red and right half blue, as the camera would leave it in the cache. */
    private fun shot(width: Int = 400, height: Int = 300, orientation: Int? = null): File {
        // Blue covers the whole frame, then red is drawn only inside the left-half clip: for
        // 400×300, columns 0–199 are red and 200–399 blue.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply {
            drawColor(Color.BLUE)
            clipRect(0, 0, width / 2, height)
            drawColor(Color.RED)
        }
        val file = File.createTempFile("capture_", ".jpg", context.cacheDir)
        // Quality 95 is still lossy, so colours are checked with the loose thresholds of isRed and
        // isBlue and sampled away from the red–blue edge.
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        // The orientation tag is written after compression, since ExifInterface edits the saved
        // file in place and saveAttributes rewrites it.
        orientation?.let { ExifInterface(file.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "$it"); saveAttributes() } }
        return file
    }

    private fun open(file: File, front: Boolean = false, previewAspect: Float = 0.75f, data: WatermarkData = this.data):
        ActivityController<CaptureReviewActivity> {
        val intent = CaptureReviewActivity.intent(context, file.path, data, true, previewAspect, front)
        val controller = Robolectric.buildActivity(CaptureReviewActivity::class.java, intent).setup()
        // A load failure finishes the activity without ever setting a bitmap, so waiting on the
        // bitmap alone would stall the missing-file case.
        waitUntil { controller.get().review().bitmap != null || controller.get().isFinishing }
        return controller
    }

    private fun Activity.review() = findViewById<CaptureReviewView>(R.id.reviewView)
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * Loose channel bounds that still separate the two source colours after JPEG rounding and any
     * blending near the watermark.
     */
    private fun isRed(c: Int) = Color.red(c) > 180 && Color.blue(c) < 80
    private fun isBlue(c: Int) = Color.blue(c) > 180 && Color.red(c) < 80

    /** Draws the view as the screen would and returns where its watermark block sits, in view pixels. */
    private fun drawAndLocateBlock(view: CaptureReviewView): RectF {
        // The view is drawn once into a throwaway bitmap of its own size before imageRect is read,
        // so the rect comes from a real draw pass.
        view.draw(Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)))
        val image = field<RectF>(view, "imageRect")
        // Bounds come back relative to an image of imageRect's size; offsetting by imageRect's
        // corner turns them into view coordinates that touches can hit.
        val block = WatermarkRenderer.computeBlockBounds(image.width().toInt(), image.height().toInt(), view.data, view.fields, view.style)!!
        block.offset(image.left, image.top)
        return block
    }

    private fun touch(view: View, action: Int, vararg points: Pair<Float, Float>) {
        // Pointer ids equal their index, so the finger at index 1 keeps id 1 across the down, move
        // and up events of a pinch.
        val props = Array(points.size) { i -> MotionEvent.PointerProperties().apply { id = i; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(points.size) { i -> MotionEvent.PointerCoords().apply { x = points[i].first; y = points[i].second; pressure = 1f; size = 1f } }
        val now = SystemClock.uptimeMillis()
        // Only the action bits and the coordinates are varied; dispatchTouchEvent sends the event
        // through the view's normal touch handling.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, points.size, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
    }

    @Test
    fun theShotLoadsMirroredCroppedUprightAndWithTheStoredWatermark() {
        // RATIO_3_4 on a 400×300 landscape shot keeps the full height and a width of 300 × 0.75 =
        // 225.
        prefs.config = prefs.config.copy(photoAspect = PhotoAspect.RATIO_3_4)
        // front = true asks for a mirrored image, so the red half should end up on the right.
        val a = open(shot(), front = true).get()
        val bitmap = a.review().bitmap!!
        assertEquals(225, bitmap.width)
        assertEquals(300, bitmap.height)
        // Mirrored: the red half of the sensor image is now on the right.
        assertTrue(isBlue(bitmap.getPixel(5, 150)))
        // Column 220 falls inside the 225-pixel width and lies on the side that mirroring turns
        // red.
        assertTrue(isRed(bitmap.getPixel(220, 150)))
        assertEquals(prefs.fields, a.review().fields)
        assertEquals(prefs.style, a.review().style)
        assertEquals(data, a.review().data)
        // A positive width shows the stored fields and style actually produce a drawable block.
        assertTrue(drawAndLocateBlock(a.review()).width() > 0)

        // EXIF "rotate 90" is honoured; the preview-matched aspect then needs no crop.
        prefs.config = prefs.config.copy(photoAspect = PhotoAspect.MATCH_PREVIEW)
        // A 90° rotation turns 400×300 into 300×400, which is 300/400 = 0.75, equal to the default
        // previewAspect, so MATCH_PREVIEW leaves it uncropped.
        val upright = open(shot(orientation = ExifInterface.ORIENTATION_ROTATE_90)).get().review().bitmap!!
        assertEquals(300, upright.width)
        assertEquals(400, upright.height)
        // After the rotation the red left half becomes the top half, so (150, 5) is red and (150,
        // 395) is blue.
        assertTrue(isRed(upright.getPixel(150, 5)))
        assertTrue(isBlue(upright.getPixel(150, 395)))
    }

    @Test
    fun aMissingOrUnreadableShotSaysSoAndCloses() {
        // A path with no file behind it and a text file named .jpg must both finish the activity;
        // only the first case checks the toast text.
        val missing = open(File(context.cacheDir, "nothing.jpg")).get()
        assertTrue(missing.isFinishing)
        assertEquals("照片加载失败", ShadowToast.getTextOfLatestToast())
        val garbage = File(context.cacheDir, "garbage.jpg").apply { writeText("not a jpeg") }
        assertTrue(open(garbage).get().isFinishing)
    }

    @Test
    fun saveStoresTheWatermarkedPictureAndTheOriginal() {
        // The same save flow runs twice, once with the original kept and once without.
        for (saveOriginal in listOf(true, false)) {
            prefs.saveOriginal = saveOriginal
            val file = shot()
            val controller = open(file)
            val a = controller.get()
            val resolver = shadowOf(context.contentResolver)
            // Statement counts are taken before the click, so the drop calls below see only the
            // rows from this iteration.
            val (inserted, published) = resolver.insertStatements.size to resolver.updateStatements.size
            a.click(R.id.btnSave)
            assertTrue(waitUntil { a.isFinishing })
            assertEquals(CaptureReviewActivity.RESULT_SAVED, shadowOf(a).resultCode)
            val names = resolver.insertStatements.drop(inserted).map { it.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) }
            // Each update statement is taken as one published picture and decoded from its uri, so
            // names and pictures should pair up one to one.
            val pictures = resolver.updateStatements.drop(published).map {
                BitmapFactory.decodeStream(context.contentResolver.openInputStream(it.uri))
            }
            assertEquals(names.size, pictures.size)
            if (saveOriginal) {
                assertEquals("水印照片与原图已保存到相册", ShadowToast.getTextOfLatestToast())
                assertEquals(2, names.toSet().size)
                // Destructuring expects the watermarked picture to be published before the
                // original.
                val (marked, original) = pictures
                // The original keeps the unmirrored red-left layout of the shot.
                assertTrue(isRed(original.getPixel(5, 150)) && isBlue(original.getPixel(original.width - 5, 150)))
                var differ = 0
                // Every third pixel is sampled; red and blue both have little green, so a green
                // difference above 40 marks pixels changed by the watermark.
                for (y in 0 until original.height step 3) for (x in 0 until original.width step 3) {
                    if (Math.abs(Color.green(marked.getPixel(x, y)) - Color.green(original.getPixel(x, y))) > 40) differ++
                }
                assertTrue(differ > 50)
            } else {
                assertEquals("照片已保存到相册", ShadowToast.getTextOfLatestToast())
                assertEquals(1, names.size)
            }
            assertTrue(names.all { it.startsWith("WM_") && it.endsWith(".jpg") })
            // Tearing down the lifecycle is expected to remove the cached shot, which the next
            // assertion checks.
            controller.pause().stop().destroy()
            assertFalse(file.exists())
        }
    }

    @Test
    fun shareSavesThenOpensThePictureAndRetakeDiscards() {
        val a = open(shot()).get()
        // Sharing has to save before it opens the picture, so the result is RESULT_SAVED and an
        // image/jpeg ACTION_VIEW intent is started.
        a.click(R.id.btnShare)
        assertTrue(waitUntil { a.isFinishing })
        val view = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("image/jpeg", view.type)
        assertEquals(CaptureReviewActivity.RESULT_SAVED, shadowOf(a).resultCode)

        val b = open(shot()).get()
        // Retake finishes at once, without waiting, and reports RESULT_DISCARDED.
        b.click(R.id.btnRetake)
        assertTrue(b.isFinishing)
        assertEquals(CaptureReviewActivity.RESULT_DISCARDED, shadowOf(b).resultCode)
    }

    @Test
    fun dragStoresAFreePositionPinchStoresTheSizeAndTapSwitchesTemplate() {
        val a = open(shot()).get()
        val view = a.review()
        var block = drawAndLocateBlock(view)
        // Dragging from the block centre by (+60, −80) should leave a Free position both in the
        // view and in prefs.
        touch(view, MotionEvent.ACTION_DOWN, block.centerX() to block.centerY())
        touch(view, MotionEvent.ACTION_MOVE, block.centerX() + 60f to block.centerY() - 80f)
        touch(view, MotionEvent.ACTION_UP, block.centerX() + 60f to block.centerY() - 80f)
        val moved = prefs.style.position as WatermarkPosition.Free
        assertEquals(view.style.position, moved)
        val image = field<RectF>(view, "imageRect")
        // centerX is the new centre as a fraction of the image width; for example, with the image
        // at left 0 and 300 wide, a centre of 150 + 60 gives 210 / 300 = 0.7.
        assertEquals((block.centerX() + 60f - image.left) / image.width(), moved.centerX, 0.02f)

        val size = prefs.style.textSizeSp
        block = drawAndLocateBlock(view)
        val (x, y) = block.centerX() to block.centerY()
        touch(view, MotionEvent.ACTION_DOWN, x to y)
        // The second finger goes down at index 1, encoded in the action bits, 50 px to the right
        // of the first.
        touch(view, MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), x to y, x + 50f to y)
        // Spreading the fingers from 50 to 75 px apart is a 1.5× pinch, expected to scale
        // textSizeSp by exactly that factor.
        touch(view, MotionEvent.ACTION_MOVE, x to y, x + 75f to y)
        touch(view, MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), x to y, x + 75f to y)
        touch(view, MotionEvent.ACTION_UP, x to y)
        assertEquals(size * 1.5f, prefs.style.textSizeSp, 0.01f)
        // The first finger stays put during the pinch, so the stored position must not move.
        assertEquals(moved, prefs.style.position)

        block = drawAndLocateBlock(view)
        // A touch the system cancels is no tap.
        touch(view, MotionEvent.ACTION_DOWN, block.centerX() to block.centerY())
        // A cancelled touch must not count as a tap, so no dialog may appear yet.
        touch(view, MotionEvent.ACTION_CANCEL, block.centerX() to block.centerY())
        assertNull(ShadowDialog.getLatestDialog())
        touch(view, MotionEvent.ACTION_DOWN, block.centerX() to block.centerY())
        touch(view, MotionEvent.ACTION_UP, block.centerX() to block.centerY())
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The template cards are taken as the grandparent of the first card's name view, and their
        // order is assumed to follow WatermarkTemplates.ALL.
        val cards = dialog.findViewById<View>(R.id.cardName)!!.parent.parent as ViewGroup
        val daily = WatermarkTemplates.ALL.indexOfFirst { it.id == WatermarkTemplates.ID_DAILY }
        cards.getChildAt(daily).performClick()
        // Lets the main looper run any work posted by the card click before prefs and the view are
        // compared.
        idle()
        assertEquals(WatermarkTemplates.ID_DAILY, prefs.templateId)
        assertEquals(prefs.style, view.style)
        assertEquals(prefs.fields, view.fields)
        assertEquals("水印样式已应用", ShadowToast.getTextOfLatestToast())
        assertFalse(dialog.isShowing)
    }

    @Test
    fun missingAddressAndWeatherAreFilledOnlyForShownFields() {
        // With amapUp in effect and the offline template applied, the missing address and weather
        // should be looked up and merged into the view's data.
        amapUp()
        prefs.applyTemplate(WatermarkTemplates.byId(WatermarkTemplates.ID_OFFLINE)!!)
        val a = open(shot()).get()
        assertTrue(waitUntil { a.review().data.weather != null })
        assertEquals("浙江省杭州市西湖区北山街道断桥残雪", a.review().data.address)
        assertEquals("25", a.review().data.temperature)
        assertEquals("已补全地址与天气", ShadowToast.getTextOfLatestToast())

        ShadowToast.reset()
        prefs.fields = prefs.fields.copy(showAddress = false, showWeather = false)
        val off = open(shot()).get()
        // Sleeping gives any background lookup time to run, and idle then runs its main-thread
        // callbacks, so late changes to the data would still be caught.
        Thread.sleep(1500)
        idle()
        // With address and weather hidden, the data stays exactly as captured and no toast is
        // shown.
        assertEquals(data, off.review().data)
        assertNull(ShadowToast.getTextOfLatestToast())

        // With amapDown in effect the lookup yields nothing: the data stays unchanged and the
        // activity stays open.
        amapDown()
        prefs.applyTemplate(WatermarkTemplates.byId(WatermarkTemplates.ID_OFFLINE)!!)
        val down = open(shot()).get()
        Thread.sleep(1000)
        idle()
        assertEquals(data, down.review().data)
        assertFalse(down.isFinishing)
    }
}
