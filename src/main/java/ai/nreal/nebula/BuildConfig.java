package ai.nreal.nebula;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String ANALYTICS_APP_KEY = "a";
  public static final String CRASH_APP_ID = "a";
  public static final String MESSAGE_SECRET = "a";
  public static final String APPLICATION_ID = "ai.nreal.nebula.universal";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 5124;
  public static final String VERSION_NAME = "3.8.1";
  public static final String FLAVOR_platform = "Universal";
  public static final boolean FLAVOR_bundle = true;
  public static final String FLAVOR_scope = "Combine";
  public static final String FLAVOR_pid = "QA";
  public static final boolean FLAVOR_multiResumeMode = true;
  public static final String APP_BUILD_TIME = "202410171852";
  public static final String CHANNEL = "Universal";
}
