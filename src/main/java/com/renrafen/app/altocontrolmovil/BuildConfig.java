package com.renrafen.app.altocontrolmovil;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.renrafen.app.altocontrolmovil";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "movil";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "3.10.31.2";
}
