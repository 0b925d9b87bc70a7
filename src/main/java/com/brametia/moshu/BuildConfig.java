package com.brametia.moshu;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.brametia.moshu";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String VERSION_NAME = "3.02.03";
  public static final int VERSION_CODE = 42074;
}
