/*
 * Helpers shared by the Robolectric tests. They reset the WatermarkPrefs singleton, run the main
 * looper until work from other threads lands, make JPEG bytes, grant permissions, register cameras
 * with the shadow CameraManager, launch the camera screen with a preview surface, and read private
 * fields. They also point the Amap base URL either at a local server or at a closed port; that
 * server is a child JVM started on first use of amapUp and kept for the whole run.
 */
package com.calsania.watermark

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import com.calsania.watermark.camera.PreviewTextureView
import com.calsania.watermark.ui.CameraActivity
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowCameraCharacteristics
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import org.robolectric.RuntimeEnvironment
import com.calsania.watermark.data.WatermarkPrefs
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream

/** Shared test helpers: a fresh prefs singleton per test, looper idling, JPEG fixtures. */
object TestSupport {

    /**
     * A getter, so each use returns the application of the test now running rather than the first
     * one.
     */
    val context: Context get() = RuntimeEnvironment.getApplication()

    /** WatermarkPrefs is a process singleton; each test gets one bound to its own application. */
    fun freshPrefs(privacyAccepted: Boolean = true): WatermarkPrefs {
        // Nulls the private static field named instance by reflection, so init binds a new object
        // to this test's application; renaming that field breaks every test.
        WatermarkPrefs::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        WatermarkPrefs.init(context)
        return WatermarkPrefs.get().also { it.privacyAccepted = privacyAccepted }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Idles the main looper until [condition] holds, for work finished on other threads. */
    fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            idle()
            if (condition()) return true
            Thread.sleep(20)
        }
        // One last idle and check after the deadline lets a condition met during the final sleep
        // still count. On timeout it returns false rather than throwing, so callers must assert
        // the result.
        idle()
        return condition()
    }

    fun jpeg(width: Int, height: Int, color: Int = Color.rgb(40, 120, 60)): ByteArray {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }.toByteArray()
    }

    fun grant(vararg permissions: String) = shadowOf(context as Application).grantPermissions(*permissions)

    fun addCamera(id: String, facing: Int, flash: Boolean) {
        val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(chars).set(CameraCharacteristics.LENS_FACING, facing)
        shadowOf(chars).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash)
        shadowOf(context.getSystemService(CameraManager::class.java)).addCamera(id, chars)
    }

    /** Opens the camera screen with a preview surface, as the phone's compositor would give it. */
    fun launchCamera(): ActivityController<CameraActivity> {
        val controller = Robolectric.buildActivity(CameraActivity::class.java).create()
        // The surface texture is attached after create and before start and resume, so the preview
        // already has a surface when the later lifecycle steps run.
        controller.get().findViewById<PreviewTextureView>(R.id.preview).setSurfaceTexture(SurfaceTexture(0))
        return controller.start().resume().visible()
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> field(target: Any, name: String): T =
        target.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(target) as T

    /**
     * Polls the activity's private cameraReady flag, idling the main looper between reads.
     */
    fun cameraReady(activity: CameraActivity) = waitUntil { field<Boolean>(activity, "cameraReady") }

    /** Starts stubs/AmapStub.java once and points AmapClient at it; [amapDown] points it at a closed port. */
    fun amapUp() {
        // Reading AmapStand.port runs the object's init on first access only, so the server starts
        // once per test JVM.
        System.setProperty("amap.base.url", "http://127.0.0.1:${AmapStand.port}")
    }

    fun amapDown() {
        // Binding port 0 gets a free port that is closed again at once, so requests to it are
        // refused.
        val closed = ServerSocket(0).use { it.localPort }
        System.setProperty("amap.base.url", "http://127.0.0.1:$closed")
    }

    private object AmapStand {
        /**
         * A free port is taken and released the same way, then handed to the child server.
         */
        val port: Int = ServerSocket(0).use { it.localPort }

        init {
            val java = File(System.getProperty("java.home"), "bin/java").path
            // Runs AmapStub.java as a single-file source program with the test JVM's own java.
            // Both paths are relative, so tests must run from the folder holding stubs.
            val process = ProcessBuilder(java, "stubs/AmapStub.java", port.toString(), "stubs")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
            // The hook stops the child when the test JVM exits.
            Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
            val end = System.currentTimeMillis() + 30_000
            // Polls every 100 ms until a socket connects; check throws IllegalStateException once
            // the child has died or 30 s have passed.
            while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
                check(process.isAlive && System.currentTimeMillis() < end) { "Amap stand-in did not start" }
                Thread.sleep(100)
            }
        }
    }
}
