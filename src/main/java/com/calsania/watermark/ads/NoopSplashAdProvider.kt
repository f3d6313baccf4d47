/*
 * SplashAdProvider that shows nothing: load calls onUnavailable synchronously, never calls
 * onDismiss, and leaves the container untouched.
 */
package com.calsania.watermark.ads

import android.app.Activity
import android.view.ViewGroup

/** 没有接广告 SDK 时的占位实现：总是回调 onUnavailable。 */
object NoopSplashAdProvider : SplashAdProvider {
    override fun load(
        activity: Activity,
        container: ViewGroup,
        onDismiss: () -> Unit,
        onUnavailable: () -> Unit,
    ) {
        onUnavailable()
    }
}
