package com.bridalor.nexachat;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.bridalor.nexachat";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0.0";

    // The system properties nexachat.webAppUrl and nexachat.profileImageBaseUrl point the app at another server.
    public static final String WEB_APP_URL = System.getProperty("nexachat.webAppUrl", "https://messaging-api.example/");
    public static final String PROFILE_IMAGE_BASE_URL = System.getProperty("nexachat.profileImageBaseUrl", "https://messaging-api.example/uploads/profiles/");

    public static final String TURN_URL_TCP = "turn:203.0.113.10:3478?transport=tcp";
    public static final String TURN_URL_UDP = "turn:203.0.113.10:3478?transport=udp";
    public static final String TURN_USERNAME = "nexachat";
    public static final String TURN_CREDENTIAL = "YOUR_TURN_CREDENTIAL";
}
