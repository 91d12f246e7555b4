package kz.dalteto;

/**
 * Stands for the class the Android Gradle plugin generates (there is no Gradle build here), and
 * holds the app's build settings, among them the one server setting: {@link #SERVER_URL}, the
 * address of the replacement server on this machine's loopback.
 */
public final class BuildConfig {
    public static final boolean DEBUG = true;
    public static final String APPLICATION_ID = "kz.dalteto";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";

    /**
     * Website, API and auth endpoint of the server the app talks to.
     */
    public static final String SERVER_URL = "http://127.0.0.1:18080";

    /**
     * When false, Google Analytics hits are built but not sent (dry run).
     */
    public static final boolean REPORT_ANALYTICS = false;
}
