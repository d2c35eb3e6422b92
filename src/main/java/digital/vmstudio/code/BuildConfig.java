package digital.vmstudio.code;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final String APPLICATION_ID = "digital.vmstudio.code.debug";

  public static final String BUILD_TYPE = "debug";

  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final boolean VERBOSE_DIAGNOSTICS = true;

  public static final int VERSION_CODE = 213;

  public static final String VERSION_NAME = "0.24.3";
}
