package com.dalmelia.apdemo.sri.domain;

import java.util.List;

/** Answer of ApiConstantPath.stmContrastUrl (read by gson). */
public class RobotJsonInfo {
    /** 1: the robot's files are older, sync_list holds the urls to download. */
    private int code;
    private String model;
    private String lang;
    private String ver_name;
    private String json_data;
    private List<String> sync_list;

    public int getCode() {
        return code;
    }

    public String getModel() {
        return model;
    }

    public String getLang() {
        return lang;
    }

    public String getVer_name() {
        return ver_name;
    }

    public String getJson_data() {
        return json_data;
    }

    public List<String> getSync_list() {
        return sync_list;
    }
}
