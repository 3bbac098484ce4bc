package com.brinolor.infinity;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.brinolor.infinity";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "0.0.7";
    public static final int VERSION_CODE = 64;
}
