package fi.lanrovia.hbx.api.client;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.tv";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "sapphire";
  public static final int VERSION_CODE = 582;
  public static final String VERSION_NAME = "20.09-release-build2020102210";
  public static final boolean DEBUG_HAL_COMMUNICATION = false;
  public static final boolean DEBUG_STRICT_MODE = false;
}
