package com.dalmelia.appUpdate.domain;

/** App-store answer to the update check (read and written by gson). */
public class UpdateInfo {
    /** 1: a newer version exists at apk_url. */
    private int code;
    private String apk_url;

    public int getCode() {
        return code;
    }

    public String getApk_url() {
        return apk_url;
    }
}
