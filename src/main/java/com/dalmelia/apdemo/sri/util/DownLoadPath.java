package com.dalmelia.apdemo.sri.util;

import android.content.Context;

import com.dalmelia.apdemo.util.PathUtils;
import com.dalmelia.apdemo.util.SharedPreferencesUtils;

/**
 * Where the voice sync keeps its files. The JSON file is named after the model, language and
 * version the server last answered with (model_lang_version), kept in SharedPreferences.
 */
public class DownLoadPath {
    private static final String KEY_JSON_FILE_NAME = "key_json_file_name";

    /** The saved JSON file; a path that does not exist while no name was saved. */
    public static String getJsonFile(Context context) {
        return PathUtils.PATH + "/json/" + getJsonFileName(context) + ".json";
    }

    /** Folder of the downloaded voice files. */
    public static String getDownLoadAudio(Context context) {
        return PathUtils.PATH + "/audio";
    }

    public static String getJsonFileName(Context context) {
        return SharedPreferencesUtils.getString(context, KEY_JSON_FILE_NAME, "");
    }

    /** Model names may hold '_' ("m1_1"), so SendFileUtils reads language and version from the right. */
    public static void setJsonFileName(Context context, String model, String lang, String version) {
        SharedPreferencesUtils.putString(context, KEY_JSON_FILE_NAME, model + "_" + lang + "_" + version);
    }
}
