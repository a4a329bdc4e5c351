package com.solsato.lib.liveness;

/**
 * This class is used to store important constants for the liveness module. It
 * has an attribute for knowing the SDK version.
 */
public final class BuildConfig {

    /* Shows the current SDK version. */
    public static final String SDK_VERSION = "2.0.2-rc3";
    /* Shows the current build type. */
    public static final String BUILD_TYPE = "release";
    /* Shows the library package name. */
    public static final String LIBRARY_PACKAGE_NAME = "com.solsato.lib.liveness";
    public static final boolean DEBUG = false;
}
