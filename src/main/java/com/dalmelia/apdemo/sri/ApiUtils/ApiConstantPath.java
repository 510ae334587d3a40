package com.dalmelia.apdemo.sri.ApiUtils;

/**
 * Endpoints on the same web server as the app store. The voice-file sync ones take a form POST
 * with model, lang and version.
 */
public class ApiConstantPath {
    private static final String BASE_URL = "http://appstore.example:81";
    /** Compares the robot's JSON version with the newest: code 1 + sync_list when newer files exist. */
    public static String stmContrastUrl = BASE_URL + "/api/stm/contrast";
    /** The newest JSON data of a model and language. */
    public static String stmUpdateUrl = BASE_URL + "/api/stm/update";
    /** Robot firmware check (VersionUpdator): form model, version; code 1 + version + url when newer. */
    public static String firmwareUpdateUrl = BASE_URL + "/api/firmware/update";
}
