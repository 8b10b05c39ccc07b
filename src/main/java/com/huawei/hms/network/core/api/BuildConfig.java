package com.huawei.hms.network.core.api;

public final class BuildConfig {
    public static final String BUILD_DATE = "2022-10-14";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "";
    public static final String LIBRARY_PACKAGE_NAME = "com.huawei.hms.network.core.api";
    @Deprecated
    public static final String PACKAGE_NAME = "com.huawei.hms.network.core.api";
    public static final String VERSION_NAME = "6.0.7.300";
    public static final Integer VERSION_INDEX = 11;
    public static final int VERSION_CODE = 60007300;
}
