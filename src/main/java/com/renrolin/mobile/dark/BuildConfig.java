package com.renrolin.mobile.dark;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.gtareborn.laucher";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 3159;
    public static final String VERSION_NAME = "0.0.164";
    public static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;

    public static final String APP_BUILD_VERSION = "0.0.164";
}
