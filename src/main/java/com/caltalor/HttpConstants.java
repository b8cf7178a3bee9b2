package com.caltalor;

/**
 * Constants used in the http communication.
 */
public class HttpConstants {
    // Protocols
    public static final String PROTOCOL_HTTP = "http://";
    public static final String PROTOCOL_HTTPS = "https://";

    // Configuration files
    public static final String VIDEO_INSTR_CONFIG_PATH = "/instructions.json";

}
