package com.calsania.watermark

import android.Manifest
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.calsania.watermark.TestSupport.context
import com.calsania.watermark.TestSupport.freshPrefs
import com.calsania.watermark.TestSupport.idle
import com.calsania.watermark.data.WatermarkPrefs
import com.calsania.watermark.ui.CameraActivity
import com.calsania.watermark.ui.PrivacyActivity
import com.calsania.watermark.ui.SplashActivity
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** The README's start command: the launcher activity comes up and the app goes on as on a phone. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {

    @Before
    fun setUp() {
        freshPrefs(privacyAccepted = false)
    }

    @Test
    fun launcherOpensSplashThenCameraWhichAsksForConsentFirst() {
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        assertEquals(SplashActivity::class.java.name, launch.component!!.className)

        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(CameraActivity::class.java.name, next.component!!.className)
        assertTrue(splash.isFinishing)

        val camera = Robolectric.buildActivity(CameraActivity::class.java, next).setup().get()
        // Nothing runs before consent: no permission request yet.
        assertNull(shadowOf(camera).lastRequestedPermission)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)

        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        idle()
        assertEquals(PrivacyActivity::class.java.name, shadowOf(camera).nextStartedActivity.component!!.className)
        assertFalse(WatermarkPrefs.get().privacyAccepted)

        val again = ShadowDialog.getLatestDialog() as AlertDialog
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(WatermarkPrefs.get().privacyAccepted)
        assertTrue(shadowOf(camera).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.CAMERA))
    }

    @Test
    fun refusingConsentClosesTheApp() {
        val camera = Robolectric.buildActivity(CameraActivity::class.java).setup().get()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(camera.isFinishing)
        assertFalse(WatermarkPrefs.get().privacyAccepted)
    }
}
