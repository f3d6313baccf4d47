package com.calsania.watermark.ads

/**
 * 开屏广告入口 —— 当前未接任何广告 SDK，[provider] 总是空实现。
 */
object SplashAds {

    /** 广告 App ID，未配置时为空。*/
    const val APP_ID = ""

    /** 「开屏」广告位 ID，未配置时为空。*/
    const val SPLASH_SLOT_ID = ""

    /** [APP_ID] 与 [SPLASH_SLOT_ID] 都已填写时为 true。*/
    val isConfigured: Boolean
        get() = APP_ID.isNotBlank() && SPLASH_SLOT_ID.isNotBlank()

    /** 当前使用的开屏广告实现。*/
    val provider: SplashAdProvider
        get() = NoopSplashAdProvider
}
