package com.solredor.hq;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.solredor.hq";
    public static final String BUILD_TYPE = "debug";
    public static final String CF_SHELL = "webview";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final int VERSION_CODE = 771;
    public static final String VERSION_NAME = "0.7.71";
}
