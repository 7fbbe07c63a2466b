package ai.nreal.firmwareDownloadManagerlib;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final boolean ENABLE_LOG = true;

  public static final String LIBRARY_PACKAGE_NAME = "ai.nreal.firmwareDownloadManagerlib";
  public static final String BUILD_TYPE = "release";
}
