/*
 * Model, language and version here match the three arguments of DownLoadPath.setJsonFileName, and
 * json_data carries the data itself as a string.
 */
package com.dalmelia.apdemo.sri.domain;

/** Answer of ApiConstantPath.stmUpdateUrl (read by gson). */
public class RobotUpdateInfo {
    private String model;
    private String lang;
    private String version;
    private String json_data;

    public String getModel() {
        return model;
    }

    public String getLang() {
        return lang;
    }

    public String getVersion() {
        return version;
    }

    public String getJson_data() {
        return json_data;
    }
}
