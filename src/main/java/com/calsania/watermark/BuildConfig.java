package com.calsania.watermark;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.calsania.watermark";
    public static final String BUILD_TYPE = "release";

    public static final int VERSION_CODE = 48;
    public static final String VERSION_NAME = "1.8.8";

    /** 高德 SDK Key。 */
    public static final String AMAP_KEY = "YOUR_AMAP_KEY";
}
