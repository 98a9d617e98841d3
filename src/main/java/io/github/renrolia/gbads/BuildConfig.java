package io.github.renrolia.gbads;

/**
 * Constants controlled by the build spec.
 */
public final class BuildConfig {
  // Fields from default config.
  public static final String APPLICATION_ID = "io.github.renrolia.gbads";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final int VERSION_CODE = 916;
  public static final String VERSION_NAME = "1.7.1";
}
