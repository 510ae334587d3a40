package com.dalmelia.apdemo.api;

import android.content.Context;
import android.content.Intent;

import com.dalmelia.apdemo.sri.service.DownLoadService;
import com.dalmelia.appUpdate.util.AppUpdate;

/**
 * Entry point of the SDK for the host app.
 */
public class DalmeliaConnector {
    private static DalmeliaConnector connector;
    private Context mContext;

    private DalmeliaConnector() {
    }

    /**
     * May be called more than once; there is one connector.
     */
    public static void initialize(Context context) {
        if (connector == null) {
            connector = new DalmeliaConnector();
            // Watches every download: logs it and restarts the failed ones.
            context.startService(new Intent(context, DownLoadService.class));
        }
        connector.mContext = context.getApplicationContext();
    }

    public static DalmeliaConnector getConnector() {
        return connector;
    }

    public RobotMediaPlayer getRobotMediaPlayer() {
        return RobotMediaPlayer.getPlayer();
    }

    /**
     * Asks the app store whether a newer version of the package exists and offers it.
     */
    public void checkAppUpdate(String packageName) {
        AppUpdate.getInstance().init(mContext, packageName);
    }
}
