package ru.telrerex.app;

/**
 * Build-time configuration fields used by release builds.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "ru.telrerex.app";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 27;
    public static final String VERSION_NAME = "1.1.25";
    public static final String API_BASE_URL = "https://doorservice.example/api/";
}
