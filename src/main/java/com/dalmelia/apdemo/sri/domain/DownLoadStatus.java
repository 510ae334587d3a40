/*
 * Three download states with int values 0 to 2, which fit the int status field of LoadFileInfo.
 */
package com.dalmelia.apdemo.sri.domain;

public enum DownLoadStatus {
    NOT_DOWNLOAD(0), DOWN_LOADING(1), DOWNLOAD_FINISH(2);

    private final int value;

    DownLoadStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
