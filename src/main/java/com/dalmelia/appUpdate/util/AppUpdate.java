/*
 * Checks a server for a newer build of an installed app and, when one is offered, opens the update
 * dialog. A single shared instance is initialized with a Context, either for the running app or
 * for a named package. init reads that package's version code and label into fields, then posts
 * the package name and version code to an update endpoint. A response whose code is 1 is turned
 * back into JSON and handed to DialogFragmentUtils as a dialog action; failures and errors are
 * only logged.
 */
package com.dalmelia.appUpdate.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.dalmelia.apdemo.util.DialogFragmentConstants;
import com.dalmelia.apdemo.util.DialogFragmentUtils;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.appUpdate.domain.UpdateInfo;
import com.example.mylibrary.utils.JsonUtil;
import com.example.mylibrary.utils.OkHttpStopCallback;
import com.example.mylibrary.utils.OkHttpUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;

public class AppUpdate {
    static AppUpdate appUpdate = null;
    ProgressDialog pd;
    Context context;
    String TAG = "AppUpdate-->";
    int versionCode;
    String packageName;
    String appName;

    /**
     * Created on the first call and reused afterwards, so each init call overwrites the context
     * and package fields of that one instance.
     */
    public static AppUpdate getInstance() {
        if (appUpdate == null) {
            appUpdate = new AppUpdate();
        }
        return appUpdate;
    }

    /**
     * Any lookup failure here is only printed and the request still goes out, so versionCode keeps
     * its prior value, which is 0 on a fresh instance.
     */
    public void init(Context contexts) {
        this.context = contexts;
        pd = new ProgressDialog(context);
        pd.setCancelable(false);
        try {
            packageName = context.getPackageName();
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(packageName, 0);
            versionCode = pi.versionCode;
            appName = context.getResources().getString(pi.applicationInfo.labelRes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        getAppUpdateInfo();
    }

    /**
     * Unlike the other init, this one creates no progress dialog, and it sends nothing when the
     * named package is not installed.
     */
    public void init(Context contexts, String packageName) {
        this.context = contexts;
        try {
            this.packageName = packageName;
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(packageName, 0);
            versionCode = pi.versionCode;
            appName = context.getResources().getString(pi.applicationInfo.labelRes);
        } catch (PackageManager.NameNotFoundException e) {
            // A package that is not installed has no version to compare.
            e.printStackTrace();
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
        getAppUpdateInfo();
    }

    private void getAppUpdateInfo() {
        String url = "http://appstore.example:81";
        String language = context.getResources().getConfiguration().locale.getLanguage();
        Locale locale = context.getResources().getConfiguration().locale;
        String country = Locale.getDefault().getCountry();
        language = language + "-" + country;
        StringBuffer surl = new StringBuffer(url);
        // Three listed package names post to the shorter updateandnews path and all others to the
        // apps path; with no package name no request is sent at all.
        if (packageName != null) {
            if (packageName.equals("com.app.appstoreclient") || packageName.equals("com.dalmelia.appsphone") || packageName.equals("com.dratafen.robotU")) {
                surl = surl.append("/api/appstore/updateandnews");
            } else {
                surl = surl.append("/api/appstore/apps/updateandnews");
            }
        } else {
            return;
        }

            Log.e("updatelog", "AppUpdate-url\u951b\ufffd" + surl.toString());


        // Sent as form fields with the version as text, e.g. version code 12 goes out as "12".
        Map<String, String> map = new HashMap<>();
        map.put("package_name", packageName);
        map.put("version_code", versionCode + "");


        OkHttpUtils
                .getInstance()
                .post(surl.toString(), map, UpdateInfo.class,
                        new OkHttpStopCallback<UpdateInfo>() {
                            @Override
                            public void onSuccess(Response response, UpdateInfo info) {
                                // Only code 1 opens the dialog; any other code ends here without a
                                // trace.
                                if (info.getCode() == 1) {
                                    Bundle bundle = new Bundle();
                                    // The Bundle carries the info as a JSON string under
                                    // dialog_fragment_data, next to the action code that selects
                                    // the update dialog.
                                    String infoJson = JsonUtil.toJson(info);
                                    bundle.putInt("dialog_fragment_action",
                                            DialogFragmentConstants.FRAGMENT_APP_UPDATE);
                                    bundle.putString(
                                            "dialog_fragment_data", infoJson);
                                    DialogFragmentUtils.startActivity(bundle, context);

                                }
                            }

                            @Override
                            public void onFailure(Request request, Exception e) {
                                // After the base handler runs, a null exception is logged as
                                // "unknown exception".
                                super.onFailure(request, e);
                                LogMgr.d(TAG
                                        + (e == null ? "unknown exception" : e.toString()));
                            }

                            @Override
                            public void onError(Response response, int code, Exception e) {
                                super.onError(response, code, e);
                                LogMgr.d(TAG + code
                                        + "-->"
                                        + (e == null ? "unknown exception" : e.toString()));
                            }
                        });
    }


}
