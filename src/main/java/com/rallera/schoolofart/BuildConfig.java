package com.rallera.schoolofart;

/**
 * Build-time configuration shared by every screen.
 */
public final class BuildConfig {

    public static final String API_URL  = "https://app-backend.example/api/index.php";
    public static final String SITE_URL = "https://app-backend.example";

    public static final String API_KEY  = "YOUR_API_KEY";

    public static final String VERSION_NAME  = "1.0.0";
    public static final int    VERSION_CODE  = 1;
    public static final String APPLICATION_ID = "com.rallera.schoolofart";
    public static final String BUILD_TYPE = "debug";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
}
