package lux.valtezo;

public final class BuildConfig {
    public static final String APPLICATION_ID = "lux.valtezo";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 29900777;
    public static final String VERSION_NAME = "1.0.0";
    public static final String API_BASE = "https://mirror-a.example:8443";
}
