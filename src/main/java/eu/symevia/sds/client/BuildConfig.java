package eu.symevia.sds.client;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean(null);
    public static final String APPLICATION_ID = "de.m.net";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "branding";
    public static final int VERSION_CODE = 100001302;
    public static final String VERSION_NAME = "4.3.0";
    public static final long BUILD_TIME = 1508504614466L;
    public static final String BRANDING_ID = "YOUR_BRANDING_ID";
    public static final boolean OAUTH_ENABLED = false;
}
