/*
 * Keeps the shared screen flags in GlobalConfig current from screen-on, screen-off and unlock
 * broadcasts, and only while the app is in the foreground. Screen off also clears
 * IS_CARRY_OUT_OFF, sends the broadcast that closes dialog activities and closes the QR scan task.
 * Screen on and unlock both go through reconnect, which starts an offline connect through
 * ScanQRAsyncTask unless IS_CARRY_OUT_OFF is set.
 */
package com.dalmelia.apdemo.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.util.ActivityConfigs;
import com.dalmelia.apdemo.util.ActivityUtils;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.Utils;

public class ScreenBroadcastReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        // Broadcasts that arrive while the app is in the background are dropped entirely, so the
        // flags are not updated then.
        if (Utils.isAppOnForeground(context))
        {
            if (Intent.ACTION_SCREEN_ON.equals(action))
            {
                // 开屏
                LogMgr.d("");
                GlobalConfig.IS_SCREEN_ON = true;
                reconnect(context);

            }
            else if (Intent.ACTION_SCREEN_OFF.equals(action))
            {
                // 锁屏
                LogMgr.d("");
                GlobalConfig.IS_SCREEN_ON = false;
                // Clearing this flag lets the next screen-on or unlock reach offLineConnect,
                // unless something sets it again in between.
                GlobalConfig.IS_CARRY_OUT_OFF = false;
                // 关闭对话框Activity
                ActivityUtils.sendBroadCast(context, ActivityConfigs.BROADCAST_EVENT_KILL_DIALOGACTIVITY, null);
                ScanQRAsyncTask.getAsyncTask().closeScan();
                LogMgr.d("GlobalConfig.IS_SCREEN_ON:" + GlobalConfig.IS_SCREEN_ON);

            }
            else if (Intent.ACTION_USER_PRESENT.equals(action))
            {
                // 解锁
                LogMgr.d("");
                GlobalConfig.IS_SCREEN_ON = true;
                reconnect(context);
            }
        }

    }

    private void reconnect(Context mContext)
    {
        // While the flag is set, reconnect only logs and leaves the connection alone.
        if (GlobalConfig.IS_CARRY_OUT_OFF)
        {
            LogMgr.d("GlobalConfig.IS_CARRY_OUT_OFF:" + GlobalConfig.IS_CARRY_OUT_OFF);
        }
        else
        {
            GlobalConfig.IS_SCREEN_ON = true;
            ScanQRAsyncTask.getAsyncTask().offLineConnect(mContext);

        }
    }


}
