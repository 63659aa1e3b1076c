package com.talvevex.aster;

/** Valores fijados en tiempo de compilación. */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.talvevex.aster";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 11;
    public static final String VERSION_NAME = "0.11";
    public static final String ASTER_SERVIDOR = "https://servidor.example";
}
