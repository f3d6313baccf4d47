/*
 * Drives a single Camera2 camera that shows its preview on a PreviewTextureView, takes JPEG stills
 * through an ImageReader and can swap in a session that also feeds a recorder Surface. start leads
 * to openCamera, which picks a camera id, negotiates the sizes, sets the preview aspect, rebuilds
 * the reader and opens the device asynchronously. deviceStateCallback.onOpened then calls
 * createCaptureSession, whose onConfigured starts the repeating preview and reports ready. capture
 * either submits a still directly or first runs a flash precapture, and the reader's listener
 * copies each JPEG into Callback.onPhotoCaptured. The camera, session and reader fields are shared
 * between the caller's thread and the background handler, and pendingCapture keeps stills from
 * overlapping. start must come before capture or startRecording, and release comes last.
 */
package com.calsania.watermark.camera

import android.content.Context
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.params.StreamConfigurationMap
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.util.Size
import android.view.Surface
import android.view.TextureView
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max

/**
 * Camera2 底层控制器。负责打开/关闭相机、维护预览会话、拍照抓取与录像会话。
 *
 * TextureView 可用并选定摄像头后，[createCaptureSession] 建立预览会话，之后一直保持，
 * 直到 [release]。相机回调都在独立的后台线程上执行。
 */
class Camera2Controller(
    private val context: Context,
    private val textureView: PreviewTextureView,
    private val callback: Callback,
) {
    /**
     * onCameraReady and onPhotoCaptured come from camera callbacks on the background thread;
     * onCameraError can also arrive on whatever thread called start, switchCamera or capture.
     */
    interface Callback {
        fun onCameraReady()
        fun onCameraError(message: String)
        fun onPhotoCaptured(jpegBytes: ByteArray)
    }

    private val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    /**
     * Started at construction; camera, session, capture and image callbacks and the delayed
     * timeout and restore runnables all run on its looper, and after release's quitSafely further
     * posts to it are not run.
     */
    private val backgroundThread = HandlerThread(THREAD_NAME).apply { start() }
    private val backgroundHandler = Handler(backgroundThread.looper)

    /**
     * Set only in onOpened once the device matches the requested id; cleared by closeCamera,
     * onDisconnected and onError.
     */
    private var cameraDevice: CameraDevice? = null
    private var captureSession: CameraCaptureSession? = null
    private var imageReader: ImageReader? = null
    /**
     * Id of the most recent open request; onOpened compares against it to drop stale opens, and
     * computeJpegOrientation reads it.
     */
    private var cameraId: String? = null

    /**
     * Both sizes start at 1280x720 and change only when negotiateSizes gets a stream configuration
     * map.
     */
    private var previewSize: Size = Size(DEFAULT_PREVIEW_WIDTH, DEFAULT_PREVIEW_HEIGHT)
    private var captureSize: Size = Size(DEFAULT_PREVIEW_WIDTH, DEFAULT_PREVIEW_HEIGHT)

    /**
     * The requested facing, not necessarily the real one, because selectCameraId can fall back to
     * a camera facing the other way.
     */
    private var lensFacing = CameraCharacteristics.LENS_FACING_BACK
    val isFrontCamera: Boolean
        get() = lensFacing == CameraCharacteristics.LENS_FACING_FRONT

    /**
     * Only toggleFlash flips this, and switchCamera resets it to false.
     */
    @get:JvmName("isFlashOn")
    var flashOn: Boolean = false
        private set

    /**
     * Recomputed on every openCamera from FLASH_INFO_AVAILABLE; every flash rule below checks it
     * first.
     */
    @get:JvmName("isFlashSupported")
    var flashSupported: Boolean = false
        private set
    /**
     * True from openCamera's request until onOpened or a failure; it blocks duplicate opens and
     * lets onOpened reject a device whose open closeCamera abandoned.
     */
    private var opening = false

    /** 当前预览的 宽/高 比例。 */
    @Volatile
    var previewAspect: Float = 0f
        /**
         * Stays 0 until applyPreviewAspect gets a positive ratio; it is written during openCamera
         * and may be read on other threads.
         */
        private set

    /**
     * Opens the camera once the texture exists; size changes are ignored, and returning true lets
     * TextureView release the SurfaceTexture itself.
     */
    private val surfaceTextureListener = object : TextureView.SurfaceTextureListener {
        override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
            openCamera()
        }

        override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) = Unit
        override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean = true
        override fun onSurfaceTextureUpdated(surface: SurfaceTexture) = Unit
    }

    /** 启动相机（开始预览） */
    fun start() {
        // The listener is installed first so that a texture arriving later still opens the camera;
        // a texture that is already available is opened directly, and openCamera's guard makes a
        // repeated call harmless.
        textureView.surfaceTextureListener = surfaceTextureListener
        if (textureView.isAvailable) {
            openCamera()
        }
    }

    /** 相机输出的预览尺寸 */
    fun cameraOutputSize(): Size = Size(previewSize.width, previewSize.height)

    /** 是否有前摄（选摄像头时的退回第一个摄像头不算） */
    fun hasFrontCamera(): Boolean = selectCameraId(CameraCharacteristics.LENS_FACING_FRONT)
        ?.let { runCatching { cameraManager.getCameraCharacteristics(it) }.getOrNull() }
        ?.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT

    /** 切换前后摄，重新打开相机 */
    fun switchCamera() {
        // Any facing other than BACK, including an external lens, switches to BACK.
        lensFacing = if (lensFacing == CameraCharacteristics.LENS_FACING_BACK) {
            CameraCharacteristics.LENS_FACING_FRONT
        } else {
            CameraCharacteristics.LENS_FACING_BACK
        }
        // Cleared so the torch state does not carry over to a camera that may lack a flash.
        flashOn = false
        // closeCamera clears the device and opening, so openCamera gets past its guard; the reader
        // is replaced inside openCamera.
        closeCamera()
        openCamera()
    }

    /** 翻转闪光灯并应用。返回新的开关状态 */
    fun toggleFlash(): Boolean {
        // Without a flash, flashOn is left unchanged and false is returned.
        if (!flashSupported) return false
        flashOn = !flashOn
        // Reissues the preview request so the torch follows flashOn at once; it does nothing while
        // no session exists.
        refreshRepeatingRequest()
        return flashOn
    }

    /** 后台抓取当前帧。带闪光灯开启时先预触发点闪，等自动曝光就绪后再抓帧，这样闪光灯才真正照亮画面 */
    fun capture() {
        // The recording session is built without the reader surface, so no still can be taken
        // during it.
        if (recordingSession) return
        val session = captureSession ?: return
        val device = cameraDevice ?: return
        val reader = imageReader ?: return

        // With no flash in play a single still request is enough, and it claims pendingCapture
        // itself.
        if (!flashSupported || !flashOn) {
            submitStillCapture(device, session, reader, withPrecapture = false)
            return
        }

        startFlashPrecapture(device, session, reader)
    }

    /**
     * 闪光灯预触发：以强制闪光模式触发一次预曝光，轮询 AE 状态，等到就绪（或超时）后再发起静止抓拍。
     */
    private fun startFlashPrecapture(
        device: CameraDevice,
        session: CameraCaptureSession,
        reader: ImageReader,
    ) {
        // Claims the capture slot, so a second tap while a flash capture is pending returns here.
        if (!pendingCapture.compareAndSet(false, true)) return

        try {
            // Targets only the preview surface, so metering frames never reach the ImageReader.
            val request = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                previewSurface?.let { addTarget(it) }
                set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO)
                set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH)
                set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_SINGLE)
            }
            // Shared by the trigger capture and the repeating request; fired allows at most one
            // still from this callback, while the timeout path is guarded by pendingCapture
            // instead.
            val callback = object : CameraCaptureSession.CaptureCallback() {
                private var fired = false
                override fun onCaptureCompleted(
                    s: CameraCaptureSession,
                    req: CaptureRequest,
                    result: TotalCaptureResult,
                ) {
                    if (fired) return
                    val state = result.get(CaptureResult.CONTROL_AE_STATE)
                    // 兼容 null（拿不到 AE 状态时直接抓拍），保证不会因此永远卡住；PRECAPTURE 表示仍在测光，继续等
                    val ready = state == null ||
                        state == CaptureResult.CONTROL_AE_STATE_CONVERGED ||
                        state == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED
                    if (ready) {
                        fired = true
                        submitStillCapture(device, s, reader, withPrecapture = true)
                    }
                }
            }
            // Built before the trigger key is set, so the repeating request carries no trigger.
            val repeating = request.build()
            // The trigger goes out once, in a single capture ahead of the repeating request, so
            // every result the callback sees comes after it; sent on every frame, it would
            // restart metering.
            request.set(
                CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START,
            )
            session.capture(request.build(), callback, backgroundHandler)
            // Replaces the normal preview request with this forced-flash one until
            // refreshRepeatingRequest runs after the still.
            session.setRepeatingRequest(repeating, callback, backgroundHandler)
            // 兜底超时：即使 AE 一直未就绪，也最终会触发抓拍
            backgroundHandler.postDelayed({
                if (pendingCapture.get()) {
                    submitStillCapture(device, session, reader, withPrecapture = true)
                }
            }, FLASH_PRECAPTURE_TIMEOUT_MS)
        } catch (e: CameraAccessException) {
            // Releasing the flag lets a later capture start again.
            pendingCapture.set(false)
            callback.onCameraError("闪光灯准备失败：${e.message}")
        } catch (e: IllegalStateException) {
            pendingCapture.set(false)
            callback.onCameraError("相机尚未就绪，请稍后重试")
        }
    }

    /** 是否有抓拍正在进行，避免并发重复抓拍 */
    private val pendingCapture = AtomicBoolean(false)

    /**
     * Sends one JPEG request; the flag is cleared in finally, and the normal preview is restored
     * 800 ms later whether or not the request succeeded.
     */
    private fun submitStillCapture(
        device: CameraDevice,
        session: CameraCaptureSession,
        reader: ImageReader,
        withPrecapture: Boolean,
    ) {
        // 普通路径下（withPrecapture=false）需要先抢占、避免并发抓两张。
        if (!withPrecapture && !pendingCapture.compareAndSet(false, true)) return
        // 预触发路径下标志已由 startFlashPrecapture 置位；已被复位说明本次抓拍已完成（AE 回调与超时只抓一次）
        if (withPrecapture && !pendingCapture.get()) return

        try {
            // The preview target is included so the preview keeps receiving frames during the
            // shot.
            val request = device.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE).apply {
                addTarget(reader.surface)
                previewSurface?.let { addTarget(it) }
                set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO)
                set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
                set(CaptureRequest.JPEG_ORIENTATION, computeJpegOrientation())
                set(CaptureRequest.JPEG_QUALITY, JPEG_QUALITY)
                if (withPrecapture) {
                    // 与预触发一致：强制闪光，单次闪光
                    set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH)
                    set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_SINGLE)
                } else {
                    // capture only takes this path when the flash is off or unsupported, so here
                    // it sets AE on and turns the flash off where a flash exists.
                    applyFlashForStillCapture(this)
                }
            }
            // No capture callback is needed because the image arrives through the reader listener,
            // which calls onPhotoCaptured.
            session.capture(request.build(), null, backgroundHandler)
        } catch (e: CameraAccessException) {
            callback.onCameraError("拍照失败：${e.message}")
        } catch (e: IllegalStateException) {
            callback.onCameraError("相机尚未就绪，请稍后重试")
        } finally {
            // 复位抓拍标志，延迟恢复常规闪光策略与重复预览
            pendingCapture.set(false)
            // Puts back the torch or off preview request in place of the forced-flash repeating
            // request from the precapture path.
            backgroundHandler.postDelayed({ refreshRepeatingRequest() }, PREVIEW_RESTORE_DELAY_MS)
        }
    }

    /** 释放所有资源 */
    fun release() {
        // The session and device are closed before the reader; quitSafely then lets already-due
        // messages run and drops delayed ones such as the preview restore.
        closeCamera()
        imageReader?.close()
        imageReader = null
        backgroundThread.quitSafely()
    }

    // region 相机生命周期

    private fun openCamera() {
        if (opening || cameraDevice != null) return
        // Null only when the id list cannot be read or is empty.
        val targetId = selectCameraId(lensFacing) ?: run {
            callback.onCameraError("未检测到可用摄像头")
            return
        }
        opening = true
        // Recorded before the asynchronous open so that onOpened can tell whether its device is
        // still wanted.
        cameraId = targetId

        try {
            val characteristics = cameraManager.getCameraCharacteristics(targetId)
            // The == true comparison turns a missing key into false.
            flashSupported = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
            val sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION)
                ?: DEFAULT_SENSOR_ORIENTATION
            val map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            // With a null map the previous sizes stay, which may be the other camera's.
            negotiateSizes(map)
            applyPreviewAspect(sensorOrientation)
            // The reader is rebuilt on each open to match this camera's capture size.
            prepareImageReader()

            // The result arrives through deviceStateCallback on the background thread.
            cameraManager.openCamera(targetId, deviceStateCallback, backgroundHandler)
        } catch (e: CameraAccessException) {
            // Clearing opening allows a later openCamera to try again.
            opening = false
            callback.onCameraError("打开相机失败：${e.message}")
        } catch (e: SecurityException) {
            opening = false
            callback.onCameraError("缺少相机权限")
        }
    }

    /**
     * Each close is wrapped so that one failure does not skip the rest; clearing opening makes an
     * open still in flight close its device in onOpened.
     */
    private fun closeCamera() {
        runCatching { captureSession?.close() }
        captureSession = null
        runCatching { cameraDevice?.close() }
        cameraDevice = null
        previewSurface?.release()
        previewSurface = null
        opening = false
    }

    private fun selectCameraId(lens: Int): String? {
        // Returns null only when the id list cannot be read or is empty. Otherwise it falls back
        // to the first id, which may face the other way; hasFrontCamera checks the facing again.
        val ids = runCatching { cameraManager.cameraIdList }.getOrNull() ?: return null
        // 优先匹配镜头朝向，其次退回第一个摄像头
        for (id in ids) {
            // An id whose characteristics cannot be read is skipped for matching but can still be
            // returned as the fallback first id.
            val chars = runCatching { cameraManager.getCameraCharacteristics(id) }.getOrNull() ?: continue
            val facing = chars.get(CameraCharacteristics.LENS_FACING)
            if (facing == lens) return id
        }
        return ids.firstOrNull()
    }

    /**
     * Preview sizes come from SurfaceTexture outputs and still sizes from JPEG outputs; each falls
     * back to 1280x720 when no size is chosen.
     */
    private fun negotiateSizes(map: StreamConfigurationMap?) {
        if (map == null) return
        val previewOutputs = map.getOutputSizes(SurfaceTexture::class.java)?.toList().orEmpty()
        val captureOutputs = map.getOutputSizes(ImageFormat.JPEG)?.toList().orEmpty()
        previewSize = chooseSize(previewOutputs, maxLongSide = MAX_PREVIEW_LONG_SIDE)
            ?: Size(DEFAULT_PREVIEW_WIDTH, DEFAULT_PREVIEW_HEIGHT)
        captureSize = chooseSize(captureOutputs, maxLongSide = MAX_CAPTURE_LONG_SIDE)
            ?: Size(DEFAULT_PREVIEW_WIDTH, DEFAULT_PREVIEW_HEIGHT)
    }

    /**
     * Example: for 4032x3024, 1920x1080 and 1280x720 with a limit of 1920, the sizes within the
     * limit are 1920x1080 and 1280x720, and the larger area wins, giving 1920x1080. If every size
     * exceeds the limit, the smallest area is taken. Areas are computed as Long so the product
     * cannot overflow Int.
     */
    private fun chooseSize(sizes: List<Size>, maxLongSide: Int): Size? {
        if (sizes.isEmpty()) return null
        val withinBudget = sizes.filter { max(it.width, it.height) <= maxLongSide }
        return if (withinBudget.isNotEmpty()) {
            withinBudget.maxByOrNull { it.width.toLong() * it.height }
        } else {
            sizes.minByOrNull { it.width.toLong() * it.height }
        }
    }

    private fun prepareImageReader() {
        imageReader?.close()
        // Up to 2 images can be queued; the listener closes each one right after copying it.
        imageReader = ImageReader.newInstance(
            captureSize.width,
            captureSize.height,
            ImageFormat.JPEG,
            MAX_QUEUED_IMAGES,
        ).apply {
            setOnImageAvailableListener({ reader ->
                val image = reader.acquireNextImage() ?: return@setOnImageAvailableListener
                val bytes = try {
                    val buffer = image.planes[0].buffer
                    // Plane 0 of a JPEG image holds the compressed bytes; they are copied out so
                    // the image can be closed before the callback sees them.
                    ByteArray(buffer.remaining()).also { buffer.get(it) }
                } finally {
                    // Closing in finally returns the buffer to the reader even when the copy
                    // throws.
                    image.close()
                }
                callback.onPhotoCaptured(bytes)
            }, backgroundHandler)
        }
    }

    // endregion

    // region 捕获会话

    private var previewSurface: Surface? = null

    private val deviceStateCallback = object : CameraDevice.StateCallback() {
        override fun onOpened(device: CameraDevice) {
            // An open that closeCamera gave up on (a pause, or a lens switch before it arrived) is
            // closed at once, so only the camera asked for last is kept.
            if (!opening || device.id != cameraId) {
                device.close()
                return
            }
            opening = false
            cameraDevice = device
            // The device is stored first because createCaptureSession reads cameraDevice.
            createCaptureSession()
        }

        // The field is cleared only when this is the current device, so a stale device's event
        // cannot drop a newer camera; no error is reported here.
        override fun onDisconnected(device: CameraDevice) {
            opening = false
            device.close()
            if (cameraDevice === device) cameraDevice = null
        }

        override fun onError(device: CameraDevice, error: Int) {
            opening = false
            device.close()
            if (cameraDevice === device) cameraDevice = null
            // Same identity check as onDisconnected, and this case is also reported to the
            // callback.
            callback.onCameraError("相机发生错误（错误码 $error），请重新进入应用")
        }
    }

    /**
     * Needs the device, the texture and the reader, and returns silently if any is missing; the
     * session outputs both the preview and the reader surface.
     */
    private fun createCaptureSession() {
        val device = cameraDevice ?: return
        val texture = textureView.surfaceTexture ?: return
        val reader = imageReader ?: return
        // Makes the texture's buffers match the negotiated preview stream size.
        texture.setDefaultBufferSize(previewSize.width, previewSize.height)
        val surface = Surface(texture)
        // The previous session's Surface (stopRecording rebuilds the session) is released first.
        previewSurface?.release()
        previewSurface = surface

        try {
            @Suppress("DEPRECATION")
            device.createCaptureSession(
                listOf(surface, reader.surface),
                object : CameraCaptureSession.StateCallback() {
                    override fun onConfigured(session: CameraCaptureSession) {
                        // If the camera closed before configuration finished, the session is not
                        // stored and no ready event is sent.
                        if (cameraDevice == null) return
                        captureSession = session
                        startRepeatingRequest(session, surface)
                        callback.onCameraReady()
                    }

                    override fun onConfigureFailed(session: CameraCaptureSession) {
                        callback.onCameraError("相机预览配置失败，请重试")
                    }
                },
                backgroundHandler,
            )
        } catch (e: CameraAccessException) {
            callback.onCameraError("创建相机会话失败：${e.message}")
        }
    }

    /**
     * Builds the preview request from the current flashOn and recordingSurface; it serves the
     * first preview, the recording session and every refresh.
     */
    private fun startRepeatingRequest(session: CameraCaptureSession, surface: Surface) {
        val device = cameraDevice ?: return
        try {
            val request = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                addTarget(surface)
                // Non-null only inside a recording session, where the recorder then receives every
                // preview frame.
                recordingSurface?.let { addTarget(it) }
                // 自动模式 + 连续对焦，闪光相关由 applyFlashForPreview 设置
                set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO)
                set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
                applyFlashForPreview(this)
            }
            session.setRepeatingRequest(request.build(), null, backgroundHandler)
        } catch (e: CameraAccessException) {
            callback.onCameraError("预览启动失败：${e.message}")
        } catch (e: IllegalStateException) {
            // 会话已关闭时 setRepeatingRequest 会抛，直接忽略
        }
    }

    /** 按当前状态重新下发重复预览请求 */
    private fun refreshRepeatingRequest() {
        // Does nothing after closeCamera, because both fields are null then.
        val session = captureSession ?: return
        val surface = previewSurface ?: return
        startRepeatingRequest(session, surface)
    }

    /** 预览时闪光灯：开启则常亮，关闭则关闭闪光 */
    private fun applyFlashForPreview(builder: CaptureRequest.Builder) {
        // The flash mode is only touched when a flash exists; while flashOn is set, torch mode
        // keeps it lit continuously in the preview.
        builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON)
        if (!flashSupported) return
        builder.set(
            CaptureRequest.FLASH_MODE,
            if (flashOn) CaptureRequest.FLASH_MODE_TORCH else CaptureRequest.FLASH_MODE_OFF,
        )
    }

    /** 静态抓拍时的闪光设置（未走预触发路径时） */
    private fun applyFlashForStillCapture(builder: CaptureRequest.Builder) {
        if (!flashSupported || !flashOn) {
            // 自动曝光，支持闪光时明确关闭闪光
            builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON)
            if (flashSupported) {
                builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF)
            }
            return
        }
        // 闪光开启：强制闪光
        builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH)
    }

    /**
     * Example: a back sensor at 90 with the display at 90 gives (90-90+360)%360=0, and a front
     * sensor at 270 with the display at 90 gives (270+90)%360=0; adding 360 keeps the back result
     * non-negative, so a sensor at 90 with the display at 270 gives 180.
     */
    private fun computeJpegOrientation(): Int {
        val characteristics = cameraId?.let { runCatching { cameraManager.getCameraCharacteristics(it) }.getOrNull() }
        val sensorOrientation = characteristics?.get(CameraCharacteristics.SENSOR_ORIENTATION)
            ?: DEFAULT_SENSOR_ORIENTATION
        val displayRotation = currentDisplayRotationDegrees()
        // 前摄镜像后旋转方向需反转
        return if (lensFacing == CameraCharacteristics.LENS_FACING_FRONT) {
            (sensorOrientation + displayRotation) % 360
        } else {
            (sensorOrientation - displayRotation + 360) % 360
        }
    }

    private fun currentDisplayRotationDegrees(): Int {
        // A view without a display is treated as rotation 0.
        val display = textureView.display
        val rotation = display?.rotation ?: Surface.ROTATION_0
        return when (rotation) {
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }
    }

    private fun applyPreviewAspect(sensorOrientation: Int) {
        // 按传感器方向换算出竖屏的 宽/高 比
        val aspect = PreviewFit.uprightAspect(previewSize.width, previewSize.height, sensorOrientation)
        // Only a positive ratio is applied; otherwise the previous aspect stays in both places.
        if (aspect > 0) {
            previewAspect = aspect
            textureView.uprightAspect = aspect
        }
    }

    // endregion

    // region 录像（视频会话）

    private var recordingSurface: Surface? = null
    /**
     * True from the recording session's onConfigured until stopRecording; capture refuses stills
     * while it is set.
     */
    private var recordingSession = false

    /**
     * 为录像启动视频会话：同时向预览与录像 [recorderSurface] 出图。
     * 配置成功则进入「录像会话」状态，直到 [stopRecording] 重建预览会话。
     */
    fun startRecording(recorderSurface: Surface, onReady: (Boolean) -> Unit) {
        val device = cameraDevice
        val preview = previewSurface
        // Without an open device and a preview surface, onReady(false) is called synchronously on
        // the caller's thread.
        if (device == null || preview == null) {
            onReady(false)
            return
        }
        try {
            @Suppress("DEPRECATION")
            device.createCaptureSession(
                listOf(preview, recorderSurface),
                object : CameraCaptureSession.StateCallback() {
                    override fun onConfigured(session: CameraCaptureSession) {
                        if (cameraDevice == null) {
                            onReady(false)
                            return
                        }
                        // The new session takes the place of the preview session, which loses its
                        // outputs, including the reader.
                        captureSession = session
                        recordingSession = true
                        recordingSurface = recorderSurface
                        // recordingSurface is set just before this call, so the repeating request
                        // targets the recorder too.
                        startRepeatingRequest(session, preview)
                        onReady(true)
                    }

                    override fun onConfigureFailed(session: CameraCaptureSession) {
                        callback.onCameraError("录像会话配置失败，请重试")
                        // Failure leaves the recording state unchanged.
                        onReady(false)
                    }
                },
                backgroundHandler,
            )
        } catch (e: CameraAccessException) {
            callback.onCameraError("开启录像失败：${e.message}")
            onReady(false)
        }
    }

    /** 停止录像：按纯预览会话重建，录像 Surface 移除 */
    fun stopRecording() {
        // Does nothing unless a recording session is active.
        if (!recordingSession) return
        recordingSession = false
        recordingSurface = null
        // Builds a new preview Surface from the texture, releases the old one and puts the reader
        // surface back into the session.
        createCaptureSession()
    }

    // endregion

    companion object {
        private const val THREAD_NAME = "watermark-camera"
        private const val DEFAULT_PREVIEW_WIDTH = 1280
        private const val DEFAULT_PREVIEW_HEIGHT = 720
        private const val MAX_PREVIEW_LONG_SIDE = 1920
        private const val MAX_CAPTURE_LONG_SIDE = 2560
        private const val MAX_QUEUED_IMAGES = 2
        /**
         * A Byte because CaptureRequest.JPEG_QUALITY takes a Byte value.
         */
        private const val JPEG_QUALITY: Byte = 90
        /**
         * Used when a camera reports no SENSOR_ORIENTATION, both for the preview aspect and for
         * JPEG orientation.
         */
        private const val DEFAULT_SENSOR_ORIENTATION = 90

        // 闪光预触发等待 AE 就绪的超时
        private const val FLASH_PRECAPTURE_TIMEOUT_MS = 400L

        // 抓拍后延迟恢复连续预览
        private const val PREVIEW_RESTORE_DELAY_MS = 800L
    }
}
