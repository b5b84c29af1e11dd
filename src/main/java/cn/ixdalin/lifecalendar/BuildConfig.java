package cn.ixdalin.lifecalendar;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "cn.ixdalin.lifecalendar";
    public static final String BUILD_TYPE = "debug";
    public static final String UPDATE_URL = "https://app-updates.example/update.json";
    public static final int VERSION_CODE = 15;
    public static final String VERSION_NAME = "0.4.10";
}
