package com.dalmelia.apdemo.sri.domain;

/** One file of a voice sync: where it was downloaded and from which url. */
public class LoadFileInfo {
    private String filePath;
    private String fileName;
    private int status;
    private String uri;

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }
}
