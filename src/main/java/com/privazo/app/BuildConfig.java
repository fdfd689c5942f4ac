package com.privazo.app;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String  APPLICATION_ID = "com.privazo.app";
    public static final String  BUILD_TYPE = "debug";
    public static final int     VERSION_CODE = 6;
    public static final String  VERSION_NAME = "1.0.4";
    public static final String  API_BASE_URL = "http://192.168.1.4:8090";
    public static final String  WS_URL = "ws://192.168.1.4:8090/ws";
}
