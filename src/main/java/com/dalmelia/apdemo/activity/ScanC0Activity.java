/*
 * In scan mode the screen registers a shared UDP callback and sends the discovery frame. It fills
 * a list from the answers, one entry per IP. A tap asks the service to send a heartbeat to that
 * robot. The connect broadcasts then close the list or show the failure prompt. In upgrade mode
 * the list is hidden and SendFileAsyncTask reports progress to this screen. In both modes the kill
 * broadcast closes it. The static field scanning links the long-lived UDP callback to the list now
 * on screen.
 */
package com.dalmelia.apdemo.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalmelia.apdemo.async.UDPAsyncTask;
import com.dalmelia.apdemo.braind.Beans.RobotBean;
import com.dalmelia.apdemo.control.SendFileAsyncTask;
import com.dalmelia.apdemo.data.DataProcess;
import com.dalmelia.apdemo.enums.RobotEnum;
import com.dalmelia.apdemo.service.DalmeliaService;
import com.dalmelia.apdemo.util.ActivityConfigs;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.RobotClass;
import com.dalmelia.apdemo.util.Utils;
import com.dalmelia.apdemo.util.WIFIUtil;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * BrainD screens. Extra "activity_action": 1003 lists the BrainD robots that answer the discovery
 * broadcast and connects the one picked; 1011 shows the progress of a firmware upgrade.
 */
public class ScanC0Activity extends Activity {

    /**
     * Default when the extra is absent, so a plain start shows the robot list.
     */
    public static final int ACTION_SCAN = 1003;
    public static final int ACTION_UPGRADE = 1011;

    /**
     * UDPAsyncTask keeps its callbacks for good, so one callback serves the robot list showing.
     */
    private static ScanC0Activity scanning;
    /**
     * Calls can come from any thread, so the robot is built here and added on the UI thread.
     */
    private static final UDPAsyncTask.UDPResultCallback discoverCallback = new UDPAsyncTask.UDPResultCallback() {
        @Override
        public void onSuccess(InetAddress fromIp, int fromPort, byte[] data) {
            // Read once so an onDestroy that clears the field meanwhile cannot null it halfway
            // through.
            final ScanC0Activity activity = scanning;
            // Keeps valid frames whose bytes 5 and 6 are A0 30, the answer to discovery, and whose
            // type byte 4 is a BrainD robot. Other traffic on the shared callback is ignored.
            if (activity == null || data == null || !Utils.isValidateData(data)
                    || data[5] != (byte) 0xA0 || data[6] != 0x30 || !RobotClass.isBranDRobot(data[4])) {
                return;
            }
            final RobotBean robot = new RobotBean();
            robot.ip = fromIp.getHostAddress();
            robot.type = data[4];
            // The payload is the version text; trim drops surrounding whitespace and NUL bytes.
            robot.version = new String(DataProcess.getData(data)).trim();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.addRobot(robot);
                }
            });
        }

        @Override
        public void onFailure(String msg) {
        }
    };

    /**
     * Touched only on the UI thread, by addRobot, the adapter and the click listener.
     */
    private final List<RobotBean> robots = new ArrayList<RobotBean>();
    private RobotAdapter adapter;
    private ProgressBar progressBar;
    private TextView progressText;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Registered in both modes. VersionUpdator's closeStm32UpdateDialog sends this event, for
     * example.
     */
    private final BroadcastReceiver killReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    /**
     * The end of the connect to the robot picked: the list closes on success and stays for another
     * pick after a failure.
     */
    private final BroadcastReceiver connectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ActivityConfigs.BROADCAST_EVENT_SHOW_CONNECT_FAILED.equals(intent.getAction())) {
                DalmeliaService.service.showConnectFailedPrompt(intent);
            } else {
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Utils.getResourceIdByName("R.layout.activity_c0"));
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.registerReceiver(killReceiver,
                new IntentFilter(ActivityConfigs.BROADCAST_EVENT_KILL_SCANC0ACTIVITY));
        ListView listView = (ListView) findViewById(Utils.getResourceIdByName("R.id.id_robot_list"));
        progressBar = (ProgressBar) findViewById(Utils.getResourceIdByName("R.id.id_update_progressbar"));
        progressText = (TextView) findViewById(Utils.getResourceIdByName("R.id.id_update_progress_text"));
        // Upgrade mode registers no connect receiver, sets no scanning and sends no discovery
        // frame.
        if (getIntent().getIntExtra("activity_action", ACTION_SCAN) == ACTION_UPGRADE) {
            listView.setVisibility(View.GONE);
            // Shows 0% until the first progress callback arrives.
            showProgress(0);
            // The callbacks set views directly, so they must be delivered on the UI thread.
            SendFileAsyncTask.getAsyncTask().setSendFileListener(upgradeCallBack);
        } else {
            progressBar.setVisibility(View.GONE);
            progressText.setVisibility(View.GONE);
            adapter = new RobotAdapter();
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The position indexes robots directly because the adapter shows the list in
                    // the same order.
                    DalmeliaService.service.sendHeartBeatMessage(robots.get(position));
                }
            });
            IntentFilter connectFilter = new IntentFilter(ActivityConfigs.BROADCAST_EVENT_SHOW_CONNECT_SUCCESS);
            connectFilter.addAction(ActivityConfigs.BROADCAST_EVENT_SHOW_CONNECT_FAILED);
            localBroadcastManager.registerReceiver(connectReceiver, connectFilter);
            // Set before the callback is registered so the first answers already find this
            // activity.
            scanning = this;
            // addIfAbsent keeps a single registration when the scan screen is opened again.
            UDPAsyncTask.getAsyncTask().addUDPResultCallback(discoverCallback);
            // 00 30 to the Wi-Fi's broadcast address: every BrainD robot answers A0 30 with its version
            GlobalConfig.QUADS = WIFIUtil.getBroadcastAddress(this);
            // The payload is the phone's local IP, with robot type BRAIN_TYPE and cmd 00 30. The
            // robot takes it on 7777, and the app listens on 9999. QUADS is set just before so the
            // send has its target.
            UDPAsyncTask.getAsyncTask().sendMore(GlobalConfig.BROADCAST_IP, 7777, 9999,
                    Utils.getLocalIp(), GlobalConfig.BRAIN_TYPE, 0, 0x30);
        }
    }

    @Override
    protected void onDestroy() {
        // Cleared only if no newer scan screen has taken the field over, so that screen keeps
        // getting robots.
        if (scanning == this) {
            scanning = null;
        }
        // In upgrade mode connectReceiver was never registered; LocalBroadcastManager ignores a
        // receiver it does not hold.
        localBroadcastManager.unregisterReceiver(killReceiver);
        localBroadcastManager.unregisterReceiver(connectReceiver);
        super.onDestroy();
    }

    private void showProgress(int progress) {
        progressBar.setProgress(progress);
        // A progress of 42 shows the updating text followed by 42%.
        progressText.setText(getString(Utils.getResourceIdByName("R.string.txt_c_updating")) + progress + "%");
    }

    private void addRobot(RobotBean robot) {
        // Matches by IP, so a robot that answers more than once is listed once.
        for (RobotBean known : robots) {
            if (known.ip.equals(robot.ip)) {
                return;
            }
        }
        LogMgr.d("ScanC0Activity found " + robot.ip + " type " + robot.type + " " + robot.version);
        robots.add(robot);
        // Safe for the ListView because discoverCallback calls addRobot on the UI thread.
        adapter.notifyDataSetChanged();
    }

    private final SendFileAsyncTask.SendFileCallBack upgradeCallBack = new SendFileAsyncTask.SendFileCallBack() {
        @Override
        public void onSuccess(byte[] bytes) {
            progressText.setText(Utils.getResourceIdByName("R.string.txt_c_update_success"));
        }

        @Override
        public void onFailure(int status, String message) {
            progressText.setText(Utils.getResourceIdByName("R.string.txt_c_update_failed"));
        }

        @Override
        public void updateProgress(float progress) {
            // The cast truncates: 57.9 shows 57%.
            showProgress((int) progress);
        }
    };

    private class RobotAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return robots.size();
        }

        @Override
        public Object getItem(int position) {
            return robots.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids are not stable across list changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled; both texts are always rewritten, so no old text remains.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(Utils.getResourceIdByName("R.layout.robot_list_item"), parent, false);
            }
            RobotBean robot = robots.get(position);
            TextView name = (TextView) convertView.findViewById(Utils.getResourceIdByName("R.id.id_robot_name"));
            TextView ip = (TextView) convertView.findViewById(Utils.getResourceIdByName("R.id.id_robot_ip"));
            // Name comes from the type byte via RobotEnum, followed by the version text.
            name.setText(RobotEnum.getRobotType(robot.type).getName() + " " + robot.version);
            ip.setText(robot.ip);
            return convertView;
        }
    }
}
