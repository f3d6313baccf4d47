package com.calsania.watermark

import android.Manifest
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.impl.CameraCaptureSessionImpl
import android.location.Location
import android.location.LocationManager
import android.media.MediaRecorder
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.calsania.watermark.TestSupport.addCamera
import com.calsania.watermark.TestSupport.amapDown
import com.calsania.watermark.TestSupport.amapUp
import com.calsania.watermark.TestSupport.cameraReady
import com.calsania.watermark.TestSupport.context
import com.calsania.watermark.TestSupport.field
import com.calsania.watermark.TestSupport.freshPrefs
import com.calsania.watermark.TestSupport.grant
import com.calsania.watermark.TestSupport.idle
import com.calsania.watermark.TestSupport.jpeg
import com.calsania.watermark.TestSupport.launchCamera
import com.calsania.watermark.TestSupport.waitUntil
import com.calsania.watermark.camera.Camera2Controller
import com.calsania.watermark.data.PhotoAspect
import com.calsania.watermark.data.WatermarkPrefs
import com.calsania.watermark.ui.CameraActivity
import com.calsania.watermark.ui.CaptureReviewActivity
import com.calsania.watermark.ui.TemplatePreviewView
import com.calsania.watermark.watermark.WatermarkOverlayView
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
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowCameraManager
import org.robolectric.shadows.ShadowCaptureResult
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowTotalCaptureResult
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraActivityTest {

    private lateinit var prefs: WatermarkPrefs

    @Before
    fun setUp() {
        prefs = freshPrefs()
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK, flash = true)
    }

    private fun CameraActivity.tip() = findViewById<TextView>(R.id.tvTip).text.toString()
    private fun CameraActivity.overlay() = findViewById<WatermarkOverlayView>(R.id.watermarkOverlay)
    private fun CameraActivity.click(id: Int) = findViewById<View>(id).performClick()
    private fun resId(view: ImageView) = shadowOf(view.drawable).createdFromResId
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun fix(lat: Double, lng: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat
        longitude = lng
        altitude = 15.0
        accuracy = 5f
        time = System.currentTimeMillis()
    }

    private fun launchWithLocation(): ActivityController<CameraActivity> {
        grant(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.RECORD_AUDIO)
        shadowOf(context.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        return launchCamera()
    }

    @Test
    fun previewStartsAndTheOverlayFollowsSettingsAndTime() {
        grant(Manifest.permission.CAMERA)
        val controller = launchCamera()
        val a = controller.get()
        assertTrue(cameraReady(a))
        val overlay = a.overlay()
        assertEquals(prefs.fields, overlay.fields)
        assertEquals(prefs.style, overlay.style)
        val shown = overlay.data.timestamp
        Thread.sleep(5)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(overlay.data.timestamp > shown)

        controller.pause()
        assertNull(field<Camera2Controller?>(a, "camera"))
        prefs.applyTemplate(WatermarkTemplates.byId(WatermarkTemplates.ID_SAFETY)!!)
        controller.resume()
        assertEquals(prefs.style, overlay.style)
        assertEquals(prefs.fields, overlay.fields)
        assertTrue(cameraReady(a))
    }

    @Test
    fun overlayDragSavesThePositionAndTapSwitchesTemplate() {
        grant(Manifest.permission.CAMERA)
        val a = launchCamera().get()
        val overlay = a.overlay()
        val block = WatermarkRenderer.computeBlockBounds(overlay.width, overlay.height, overlay.data, overlay.fields, overlay.style)!!
        fun touch(action: Int, x: Float, y: Float) =
            overlay.dispatchTouchEvent(MotionEvent.obtain(0L, SystemClock.uptimeMillis(), action, x, y, 0))
        touch(MotionEvent.ACTION_DOWN, block.centerX(), block.centerY())
        touch(MotionEvent.ACTION_MOVE, block.centerX() + 40f, block.centerY() - 100f)
        touch(MotionEvent.ACTION_UP, block.centerX() + 40f, block.centerY() - 100f)
        val moved = prefs.style.position as WatermarkPosition.Free
        assertEquals((block.centerX() + 40f) / overlay.width, moved.centerX, 0.01f)
        assertEquals("水印位置已保存", a.tip())

        val now = WatermarkRenderer.computeBlockBounds(overlay.width, overlay.height, overlay.data, overlay.fields, overlay.style)!!
        // A touch the system cancels is no tap.
        touch(MotionEvent.ACTION_DOWN, now.centerX(), now.centerY())
        touch(MotionEvent.ACTION_CANCEL, now.centerX(), now.centerY())
        idle()
        assertNull(ShadowDialog.getLatestDialog())
        touch(MotionEvent.ACTION_DOWN, now.centerX(), now.centerY())
        touch(MotionEvent.ACTION_UP, now.centerX(), now.centerY())
        idle()
        val dialog = latestDialog()
        val cards = dialog.findViewById<View>(R.id.cardName)!!.parent.parent as ViewGroup
        assertEquals(WatermarkTemplates.ALL.size, cards.childCount)
        // Each card previews its own template on the sample photo.
        val preview = cards.getChildAt(0).findViewById<TemplatePreviewView>(R.id.cardPreview)
        val backdrop = Bitmap.createBitmap(preview.width, preview.height, Bitmap.Config.ARGB_8888)
        preview.template = null
        preview.draw(Canvas(backdrop))
        val drawn = Bitmap.createBitmap(preview.width, preview.height, Bitmap.Config.ARGB_8888)
        preview.template = WatermarkTemplates.ALL[0]
        preview.draw(Canvas(drawn))
        assertFalse(backdrop.sameAs(drawn))

        val travel = WatermarkTemplates.ALL.indexOfFirst { it.id == WatermarkTemplates.ID_TRAVEL }
        cards.getChildAt(travel).performClick()
        idle()
        assertEquals(WatermarkTemplates.ID_TRAVEL, prefs.templateId)
        assertEquals(prefs.style, overlay.style)
    }

    @Test
    fun refusedCameraOffersRetrySettingsAndExit() {
        val a = launchCamera().get()
        val request = shadowOf(a).lastRequestedPermission
        val denied = IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED }
        fun refuse(): AlertDialog {
            a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied)
            return latestDialog().also {
                assertEquals("拍照需要相机权限，请允许后继续使用。", it.findViewById<TextView>(android.R.id.message)!!.text.toString())
            }
        }
        val dialog = refuse()
        shadowOf(a).clearNextStartedActivities()
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        idle()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(a).nextStartedActivity.action)
        refuse().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(shadowOf(a).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.CAMERA))
        refuse().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(a.isFinishing)
        assertNull(field<Camera2Controller?>(a, "camera"))
    }

    @Test
    fun shutterSendsTheShotToReviewAndADiscardIsReported() {
        grant(Manifest.permission.CAMERA)
        val a = launchCamera().get()
        assertTrue(cameraReady(a))
        a.click(R.id.btnShutter)
        assertEquals("正在拍照…", a.tip())
        a.onPhotoCaptured(jpeg(300, 400))
        idle()
        val started = shadowOf(a).nextStartedActivityForResult
        val intent = started.intent
        assertEquals(CaptureReviewActivity::class.java.name, intent.component!!.className)
        val file = File(intent.getStringExtra("jpeg_path")!!)
        assertTrue(file.exists())
        assertEquals(720f / 1280f, intent.getFloatExtra("preview_aspect", 0f), 0.001f)
        assertFalse(intent.getBooleanExtra("from_front_camera", true))
        assertTrue(System.currentTimeMillis() - intent.getLongExtra("timestamp", 0) < 60_000)

        shadowOf(a).receiveResult(intent, CaptureReviewActivity.RESULT_DISCARDED, null)
        assertEquals("已放弃本张照片", a.tip())
    }

    @Test
    fun withoutACameraTheErrorShowsAndShutterAndRecordSayNotReady() {
        shadowOf(context.getSystemService(android.hardware.camera2.CameraManager::class.java)).removeCamera("0")
        grant(Manifest.permission.CAMERA)
        val a = launchCamera().get()
        idle()
        assertEquals("未检测到可用摄像头", a.tip())
        a.click(R.id.btnShutter)
        assertEquals("相机尚未就绪", a.tip())
        a.click(R.id.btnFlash)
        assertEquals("当前镜头不支持闪光灯", a.tip())
        a.click(R.id.btnModeToggle)
        a.click(R.id.btnShutter)
        assertEquals("相机未就绪，无法录像", a.tip())
    }

    @Test
    fun flashRatioAndLensSwitch() {
        addCamera("1", CameraCharacteristics.LENS_FACING_FRONT, flash = false)
        grant(Manifest.permission.CAMERA)
        val a = launchCamera().get()
        assertTrue(cameraReady(a))
        val flash = a.findViewById<ImageButton>(R.id.btnFlash)
        a.click(R.id.btnFlash)
        assertEquals(R.drawable.ic_flash_on, resId(flash))
        assertEquals("闪光灯：开", a.tip())
        a.click(R.id.btnFlash)
        assertEquals(R.drawable.ic_flash_off, resId(flash))
        assertEquals("闪光灯：关", a.tip())

        val ratio = a.findViewById<TextView>(R.id.btnRatio)
        for ((aspect, label) in listOf(PhotoAspect.RATIO_3_4 to "3:4", PhotoAspect.RATIO_9_16 to "9:16", PhotoAspect.MATCH_PREVIEW to "跟随")) {
            a.click(R.id.btnRatio)
            assertEquals(aspect, prefs.config.photoAspect)
            assertEquals(label, ratio.text.toString())
            assertEquals("照片比例：$label", a.tip())
        }

        a.click(R.id.btnSwitchCamera)
        assertTrue(cameraReady(a))
        assertTrue(field<Camera2Controller>(a, "camera").isFrontCamera)
        a.click(R.id.btnFlash)
        assertEquals("当前镜头不支持闪光灯", a.tip())
    }

    @Test
    @Config(shadows = [RecordingCaptureSession::class])
    fun aFlashShotMetersOnceAndWaitsForTheExposureToSettle() {
        grant(Manifest.permission.CAMERA)
        val a = launchCamera().get()
        assertTrue(cameraReady(a))
        a.click(R.id.btnFlash)
        val sent = RecordingCaptureSession.sent.apply { clear() }
        a.click(R.id.btnShutter)
        fun CaptureRequest.triggers() =
            get(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER) == CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START
        assertEquals(1, sent.count { it.request.triggers() })
        val metering = sent.single { it.repeating }
        assertFalse(metering.request.triggers())

        val session = field<CameraCaptureSession>(field<Camera2Controller>(a, "camera"), "captureSession")
        fun frame(aeState: Int) = metering.callback!!.onCaptureCompleted(session, metering.request,
            ShadowTotalCaptureResult.newTotalCaptureResult().also {
                Shadow.extract<ShadowCaptureResult>(it).set(CaptureResult.CONTROL_AE_STATE, aeState)
            })
        fun stills() = sent.count { it.request.get(CaptureRequest.JPEG_QUALITY) != null }
        frame(CaptureResult.CONTROL_AE_STATE_PRECAPTURE)
        assertEquals(0, stills())
        frame(CaptureResult.CONTROL_AE_STATE_CONVERGED)
        assertEquals(1, stills())
    }

    @Test
    fun switchingBackBeforeTheOtherLensOpensLeavesOnlyTheLastCameraOpen() {
        addCamera("1", CameraCharacteristics.LENS_FACING_FRONT, flash = false)
        grant(Manifest.permission.CAMERA)
        val a = launchCamera().get()
        assertTrue(cameraReady(a))
        val cameraThread = shadowOf(field<HandlerThread>(field<Camera2Controller>(a, "camera"), "backgroundThread").looper)
        cameraThread.pause()
        a.click(R.id.btnSwitchCamera)
        a.click(R.id.btnSwitchCamera)
        cameraThread.unPause()
        @Suppress("UNCHECKED_CAST")
        val devices = ShadowCameraManager::class.java.getDeclaredField("createdCameras")
            .apply { isAccessible = true }.get(null) as Set<CameraDevice>
        fun openIds() = devices.toList().filterNot { field<Boolean>(Shadow.extract(it), "closed") }.map { it.id }
        assertTrue(openIds().toString(), waitUntil { openIds() == listOf("0") })
        assertTrue(cameraReady(a))
        assertFalse(field<Camera2Controller>(a, "camera").isFrontCamera)
    }

    @Test
    fun videoModeRecordsIntoTheGallery() {
        grant(Manifest.permission.CAMERA)
        val a = launchCamera().get()
        assertTrue(cameraReady(a))
        a.click(R.id.btnModeToggle)
        assertEquals("录像", a.findViewById<TextView>(R.id.tvModeLabel).text.toString())
        assertEquals(R.drawable.ic_mode_video, resId(a.findViewById(R.id.ivModeIcon)))
        val shutter = a.findViewById<View>(R.id.btnShutter)
        assertEquals(R.drawable.bg_shutter_video, shadowOf(shutter.background).createdFromResId)

        a.click(R.id.btnShutter)
        val indicator = a.findViewById<View>(R.id.recordingIndicator)
        assertTrue(waitUntil { indicator.visibility == View.VISIBLE })
        val recorder = field<MediaRecorder>(a, "recorder")
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).state)
        // No RECORD_AUDIO: the video is silent.
        assertEquals(MediaRecorder.AudioSource.DEFAULT, shadowOf(recorder).audioSource)
        assertEquals(R.drawable.bg_shutter_recording, shadowOf(shutter.background).createdFromResId)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100))
        assertEquals("00:02", a.findViewById<TextView>(R.id.tvRecordingTime).text.toString())

        a.click(R.id.btnShutter)
        assertEquals(View.GONE, indicator.visibility)
        assertTrue(a.tip(), a.tip().startsWith("视频已保存到相册：WM_"))
        val resolver = shadowOf(context.contentResolver)
        val insert = resolver.insertStatements.single { it.uri == MediaStore.Video.Media.EXTERNAL_CONTENT_URI }
        assertEquals("video/mp4", insert.contentValues.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        val published: ContentValues = resolver.updateStatements.last().contentValues
        assertEquals(0, published.getAsInteger(MediaStore.MediaColumns.IS_PENDING))
    }

    @Test
    fun aFixAfterComingBackFillsAddressAndWeatherAndTheChooserPicksACandidate() {
        amapUp()
        val controller = launchWithLocation()
        val a = controller.get()
        val overlay = a.overlay()
        val locations = shadowOf(context.getSystemService(LocationManager::class.java))
        locations.simulateLocation(fix(31.2340, 121.5050))
        assertTrue(waitUntil { overlay.data.latitude != null })
        assertNull(overlay.data.address)
        controller.pause()
        prefs.applyTemplate(WatermarkTemplates.byId(WatermarkTemplates.ID_OFFLINE)!!)
        controller.resume()
        locations.simulateLocation(fix(30.2580, 120.1500))
        assertTrue("${overlay.data}", waitUntil { overlay.data.weather != null })
        assertEquals("晴", overlay.data.weather)
        assertEquals("25", overlay.data.temperature)
        assertEquals(15.0, overlay.data.altitude!!, 0.01)
        val fetched = "浙江省杭州市西湖区北山街道断桥残雪"
        assertEquals(fetched, overlay.data.address)
        assertEquals(fetched, a.findViewById<TextView>(R.id.tvAddressLabel).text.toString())

        a.click(R.id.btnAddress)
        val labels = cards(latestDialog()).map { it.findViewById<TextView>(R.id.addressCardLabel).text.toString() }
        assertEquals(listOf("西湖区北山街道断桥残雪", "西湖区北山街道西湖风景名胜区", "西湖区北山街道黄龙体育中心", fetched), labels)
        cards(latestDialog())[1].performClick()
        assertEquals("西湖区北山街道西湖风景名胜区", overlay.data.address)
        assertEquals("西湖区北山街道西湖风景名胜区", a.findViewById<TextView>(R.id.tvAddressLabel).text.toString())
        assertEquals("已选择地址：西湖区北山街道西湖风景名胜区", a.tip())

        a.click(R.id.btnAddress)
        latestDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        idle()
        assertEquals(fetched, overlay.data.address)
    }

    private fun cards(dialog: AlertDialog): List<View> {
        val root = dialog.findViewById<View>(R.id.addressCardRoot)!!.parent as android.view.ViewGroup
        return (0 until root.childCount).map { root.getChildAt(it) }
    }

    @Test
    fun withoutLocationOrAmapTheCameraGoesOnWithoutAddress() {
        grant(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECORD_AUDIO)
        val locations = shadowOf(context.getSystemService(LocationManager::class.java))
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        val off = launchCamera().get()
        assertEquals("定位服务未开启", off.tip())
        off.finish()

        amapDown()
        prefs.applyTemplate(WatermarkTemplates.byId(WatermarkTemplates.ID_OFFLINE)!!)
        val a = launchWithLocation().get()
        shadowOf(context.getSystemService(LocationManager::class.java)).simulateLocation(fix(30.2580, 120.1500))
        assertTrue(waitUntil { a.overlay().data.latitude != null })
        Thread.sleep(500)
        idle()
        assertNull(a.overlay().data.address)
        assertNull(a.overlay().data.weather)
        a.click(R.id.btnAddress)
        assertEquals("暂无可选地址，请稍后重试", a.tip())
    }
}

/** Keeps what the camera code sends to its capture session, which Robolectric's session drops. */
@Implements(CameraCaptureSessionImpl::class)
class RecordingCaptureSession : ShadowCameraCaptureSessionImpl() {
    class Sent(val repeating: Boolean, val request: CaptureRequest, val callback: CameraCaptureSession.CaptureCallback?)

    @Implementation
    override fun setRepeatingRequest(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int {
        sent.add(Sent(true, request, callback))
        return 1
    }

    @Implementation
    override fun capture(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int {
        sent.add(Sent(false, request, callback))
        return 1
    }

    companion object {
        val sent = CopyOnWriteArrayList<Sent>()
    }
}
