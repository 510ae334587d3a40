package com.dalmelia.apdemo.async;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;

import com.dalmelia.apdemo.braind.EspWifiAdminSimple;
import com.dalmelia.apdemo.control.SendFileAsyncTask;
import com.dalmelia.apdemo.sri.ApiUtils.ApiConstantPath;
import com.dalmelia.apdemo.util.ActivityConfigs;
import com.dalmelia.apdemo.util.ActivityUtils;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.PathUtils;
import com.dalmelia.apdemo.util.RobotClass;
import com.dalmelia.apdemo.util.SharedPreferencesUtils;
import com.dalmelia.apdemo.util.Utils;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Robot firmware updates. The server answers a firmware check (form model, version) with JSON
 * {code, version, url}; code 1 means url holds a newer firmware than the version sent.
 * BrainD: asked once per connection, the user confirms, the firmware goes to the robot over the
 * heartbeat channel. F1/F2: the newest firmware is kept on the phone for getFUpdatePath.
 */
public class VersionUpdator {

    private static final int FILE_TYPE_FIRMWARE = 10;

    private static VersionUpdator instance;
    private Context mContext;
    private final OkHttpClient client = new OkHttpClient();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Dialog updateDialog;
    private volatile boolean isCheckingF12 = false;

    private VersionUpdator() {
    }

    public static synchronized VersionUpdator getInstance(Context context) {
        if (instance == null) {
            instance = new VersionUpdator();
        }
        // Once it has an activity, only another activity replaces it: the update dialog needs one.
        if (context instanceof Activity || instance.mContext == null) {
            instance.mContext = context;
        }
        return instance;
    }

    /**
     * Blocking: asks the server for a firmware newer than version and downloads it as
     * PATH/firmware/MODEL/NEW_VERSION.bin. Returns the file, or null when there is nothing newer or
     * the check failed.
     */
    private File fetchNewerFirmware(String model, String version) {
        try {
            Request request = new Request.Builder().url(ApiConstantPath.firmwareUpdateUrl)
                    .post(new FormBody.Builder().add("model", model).add("version", version).build())
                    .build();
            JSONObject info;
            try (Response response = client.newCall(request).execute()) {
                info = new JSONObject(response.body().string());
            }
            LogMgr.d("VersionUpdator " + model + " " + version + " -> " + info);
            if (info.optInt("code") != 1) {
                return null;
            }
            String url = info.getString("url");
            File file = new File(PathUtils.PATH + "/firmware/" + model, info.getString("version") + ".bin");
            file.getParentFile().mkdirs();
            try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
                if (!response.isSuccessful()) {
                    throw new IOException("HTTP " + response.code() + " " + url);
                }
                try (InputStream in = response.body().byteStream();
                     FileOutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                }
            }
            return file;
        } catch (Exception e) {
            LogMgr.e("VersionUpdator " + model + " " + e);
            return null;
        }
    }

    /**
     * On a Wi-Fi other than an F robot's own "DrataFen_" one, keeps the newest F1 and F2 firmware on
     * the phone.
     */
    public void checkF12Update() {
        if (mContext == null || isCheckingF12) {
            return;
        }
        String ssid = new EspWifiAdminSimple(mContext).getWifiConnectedSsid();
        if (ssid == null || ssid.startsWith("DrataFen_")) {
            return;
        }
        isCheckingF12 = true;
        new Thread() {
            public void run() {
                checkFUpdate(RobotClass.TYPE_F1, "F1");
                checkFUpdate(RobotClass.TYPE_F2, "F2");
                isCheckingF12 = false;
            }
        }.start();
    }

    /**
     * The version of the kept firmware is its file name.
     */
    private void checkFUpdate(int type, String model) {
        String oldPath = getFUpdatePath(type, null);
        String version = oldPath == null ? "0" : new File(oldPath).getName().replaceFirst("\\.[^.]*$", "");
        File file = fetchNewerFirmware(model, version);
        if (file == null) {
            return;
        }
        if (oldPath != null && !oldPath.equals(file.getPath())) {
            new File(oldPath).delete();
        }
        SharedPreferencesUtils.putString(mContext, "key_f_firmware_path_" + type, file.getPath());
    }

    /**
     * The F1/F2 firmware downloaded by checkF12Update, or null.
     */
    public String getFUpdatePath(int type, String updateMac) {
        if (mContext == null) {
            return null;
        }
        String path = SharedPreferencesUtils.getString(mContext, "key_f_firmware_path_" + type, "");
        return !"".equals(path) && new File(path).exists() ? path : null;
    }

    /**
     * Once per BrainD connection: offers a newer firmware for the connected robot.
     */
    public void checkBrianDUpdate(final int type, final String stm32Version) {
        if (mContext == null || stm32Version == null || "".equals(stm32Version)) {
            return;
        }
        new Thread() {
            public void run() {
                final File file = fetchNewerFirmware(String.valueOf(type), stm32Version);
                if (file != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showUpdateDialog(file);
                        }
                    });
                }
            }
        }.start();
    }

    private void showUpdateDialog(final File file) {
        closeDialog();
        updateDialog = new Dialog(mContext);
        updateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        updateDialog.setContentView(Utils.getResourceIdByName("R.layout.dialog_brain_d_new_version_notify"));
        updateDialog.setCancelable(false);
        updateDialog.findViewById(Utils.getResourceIdByName("R.id.id_btn_update")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialog();
                SendFileAsyncTask.getAsyncTask().sendFile2C0(FILE_TYPE_FIRMWARE, 0, file.getPath(), file.getName(),
                        false, sendFileCallBack);
            }
        });
        updateDialog.findViewById(Utils.getResourceIdByName("R.id.id_btn_cancel")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialog();
            }
        });
        updateDialog.show();
    }

    private void closeDialog() {
        if (updateDialog != null) {
            updateDialog.dismiss();
            updateDialog = null;
        }
    }

    /**
     * Closes the update question and the firmware progress screen.
     */
    public void closeStm32UpdateDialog() {
        closeDialog();
        if (mContext != null) {
            ActivityUtils.sendBroadCast(mContext, ActivityConfigs.BROADCAST_EVENT_KILL_SCANC0ACTIVITY, null);
        }
    }

    /**
     * ScanC0Activity takes the progress over once it is shown.
     */
    private final SendFileAsyncTask.SendFileCallBack sendFileCallBack = new SendFileAsyncTask.SendFileCallBack() {
        @Override
        public void onSuccess(byte[] bytes) {
            LogMgr.d("VersionUpdator firmware sent");
        }

        @Override
        public void onFailure(int status, String message) {
            LogMgr.e("VersionUpdator firmware send failed " + status);
        }

        @Override
        public void updateProgress(float progress) {
        }
    };
}
