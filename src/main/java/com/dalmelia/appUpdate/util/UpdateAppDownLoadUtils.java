/*
 * Opens the system package installer on a downloaded APK under PathUtils.APP_UPGRADE.
 */
package com.dalmelia.appUpdate.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.dalmelia.apdemo.util.PathUtils;

import java.io.File;

public class UpdateAppDownLoadUtils {

    /** Asks the system to install the downloaded APK; apkName is "/name.apk" under PathUtils.APP_UPGRADE. */
    public static void installApk(Context context, String apkName) {
        // apkName is appended without a separator, so it must start with "/".
        File apk = new File(PathUtils.APP_UPGRADE + apkName);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
        // FLAG_ACTIVITY_NEW_TASK lets startActivity run from a context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
