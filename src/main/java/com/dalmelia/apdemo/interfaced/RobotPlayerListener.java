package com.dalmelia.apdemo.interfaced;

/**
 * RobotMediaPlayer events. Error codes: 1001 no file, 1002 no target path, 1003-1007 transfer failures,
 * 1008 continue while not paused.
 */
public interface RobotPlayerListener {
    void onStart(int totalTime);

    void onPause();

    void onStop();

    void onContinue();

    void onEnd();

    void onFileNotExist();

    void onError(int code, String msg);

    void onProgress(int progress);

    void onTransforStart();

    void onTransforSuccess();
}
