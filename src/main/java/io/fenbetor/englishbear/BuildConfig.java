package io.fenbetor.englishbear;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {

    public static final boolean DEBUG = false;

    public static final String BUILD_TYPE = "release";

    public static final String APPLICATION_ID = "io.fenbetor.englishbear";

    public static final int VERSION_CODE = 6100;

    public static final String VERSION_NAME = "6.1.0";

    public static final String UTSVersion = "41314336383944";

    public static final String OAK = "YOUR_APP_KEY";
}
