/*
 * Shows one of three dialog-style screens. The string extra is that screen's data: the sync
 * fragment gets it as given, the update screen parses it as UpdateInfo JSON, and the Wi-Fi prompt
 * ignores it. A missing extra reads as -1 and closes the activity at once unless a constant equals
 * it. Each screen sets its own layout and ends through its own buttons.
 */
package com.dalmelia.apdemo.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.sri.view.SyncRobotFileFragment;
import com.dalmelia.apdemo.util.DialogFragmentConstants;
import com.dalmelia.apdemo.util.Utils;
import com.dalmelia.appUpdate.domain.UpdateInfo;
import com.dalmelia.appUpdate.util.AppUpdateThreadUtils;
import com.example.mylibrary.utils.JsonUtil;

/**
 * Dialog-style screen chosen by int extra "dialog_fragment_action" (DialogFragmentConstants):
 * voice-file sync (SyncRobotFileFragment), app update, or the "connect to Wi-Fi" prompt.
 */
public class FragmentDialogActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int action = getIntent().getIntExtra("dialog_fragment_action", -1);
        String data = getIntent().getStringExtra("dialog_fragment_data");
        if (action == DialogFragmentConstants.FRAGMENT_SYNC_VOICE) {
            // The frame id is looked up by name in this layout, so the fragment is added only
            // after setContentView has run.
            setContentView(Utils.getResourceIdByName("R.layout.fragment_dialog_activity"));
            getSupportFragmentManager().beginTransaction()
                    .add(Utils.getResourceIdByName("R.id.fragemtn_dialog_activity_frame"),
                            SyncRobotFileFragment.newInstance(data))
                    .commit();
        } else if (action == DialogFragmentConstants.FRAGMENT_APP_UPDATE) {
            // JsonUtil returns an Object, hence the cast. The parsed UpdateInfo is captured by the
            // confirm listener and used on every tap.
            showAppUpdate((UpdateInfo) JsonUtil.toObject(data, UpdateInfo.class));
        } else if (action == DialogFragmentConstants.FRAGMENT_WIFI_SETING
                || action == DialogFragmentConstants.FRAGMENT_WIFI_SETING_F12) {
            // Both Wi-Fi actions share one layout. The flag only picks which message string is
            // shown.
            showWifiSetting(action == DialogFragmentConstants.FRAGMENT_WIFI_SETING_F12);
        } else {
            // Any other action has nothing to show, so the screen closes before it is drawn.
            finish();
        }
    }

    /** Confirm downloads the APK (AppUpdateThreadUtils closes this screen once the download starts). */
    private void showAppUpdate(final UpdateInfo updateInfo) {
        setContentView(Utils.getResourceIdByName("R.layout.app_update_fragment"));
        findViewById(Utils.getResourceIdByName("R.id.tv_update_show")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity itself is passed so the update thread can close it. Each tap starts
                // a new thread.
                new AppUpdateThreadUtils(FragmentDialogActivity.this, updateInfo).start();
            }
        });
        findViewById(Utils.getResourceIdByName("R.id.tv_cancel_show")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /** Confirm opens the system Wi-Fi settings. */
    private void showWifiSetting(boolean isF12) {
        setContentView(Utils.getResourceIdByName("R.layout.seting_wifi_dialog"));
        TextView content = (TextView) findViewById(Utils.getResourceIdByName("R.id.seting_wifi_content"));
        // setText with an int treats it as a string resource id, so the R.string name must resolve
        // to a real resource.
        content.setText(Utils.getResourceIdByName(isF12 ? "R.string.txt_f_is_connect_wifi" : "R.string.txt_brain_d_no_wifi"));
        findViewById(Utils.getResourceIdByName("R.id.seting_wifi_confirm")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Settings are opened from this activity's context before it finishes.
                ScanQRAsyncTask.getAsyncTask().openWifiSettings(FragmentDialogActivity.this);
                finish();
            }
        });
        findViewById(Utils.getResourceIdByName("R.id.seting_wifi_cancel")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
