package io.myface;

/** Build-time constants for the bundled library. */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "io.myface";
    public static final String BUILD_TYPE = "release";
}
