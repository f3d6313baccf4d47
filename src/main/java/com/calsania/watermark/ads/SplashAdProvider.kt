package com.calsania.watermark.ads

import android.app.Activity
import android.view.ViewGroup

/**
 * 开屏广告接口 —— 把"UI/逻辑"和"具体广告 SDK"隔开。
 *
 * 接入广告渠道时，写一个实现此接口的类，再把 [SplashAds.provider] 指向它。
 */
interface SplashAdProvider {

    /**
     * 展示开屏广告。
     *
     * @param onDismiss 广告正常结束或被用户关闭时调用。
     * @param onUnavailable 当前不可用时调用（如 SDK 未配置 / 加载失败）。
     */
    fun load(
        activity: Activity,
        container: ViewGroup,
        onDismiss: () -> Unit,
        onUnavailable: () -> Unit,
    )
}
