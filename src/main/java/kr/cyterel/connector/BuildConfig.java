package kr.cyterel.connector;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "kr.cyterel.connector";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.0.13";
    public static final int VERSION_CODE = 10013;
    public static final String API_ORIGIN = "https://server.vendor.example/api";
    public static final String WEB_ORIGIN = "https://vendor.example";
}
