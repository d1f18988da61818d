package ru.melnovio.app;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "ru.melnovio.app";
    public static final String BUILD_TYPE = "release";
    public static final String WEB_BASE_URL = "https://portal.example";
    public static final String START_PATH = "/";
    public static final String UPDATE_PATH = "/mobile-app/download";
    public static final String VERSION_NAME = "0.2.3";
    public static final int VERSION_CODE = 9;
    public static final boolean IS_MESSENGER = Boolean.parseBoolean("false");
}
