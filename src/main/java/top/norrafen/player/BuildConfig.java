package top.norrafen.player;

public final class BuildConfig {
    public static final String APPLICATION_ID = "top.norrafen.music";

    public static final boolean SHOW_ONLINE = false;

    /** 是否是 debug 构建。*/
    public static final boolean DEBUG = Boolean.parseBoolean("true");

    /** 构建类型。*/
    public static final String BUILD_TYPE = "debug";

    /** 产品 flavor。*/
    public static final String FLAVOR = "store";

    /** 是否检查更新。*/
    public static final boolean CHECK_UPDATE = true;

    /** 是否强制英文 UI。*/
    public static final boolean FORCE_ENGLISH = true;

    /** 是否使用 Google Play in-app billing。*/
    public static final boolean USE_GOOGLE_BILLING = true;

    /** Google Sign-In 用的 OAuth 2.0 Web Client ID。*/
    public static final String GOOGLE_WEB_CLIENT_ID =
            "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com";

    public static final int VERSION_CODE = 2;
    public static final String VERSION_NAME = "1.1.0";
}
