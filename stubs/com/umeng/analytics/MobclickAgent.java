/*
 * Stand-in for the Umeng analytics SDK (com.umeng.analytics.MobclickAgent): it sends nothing anywhere and
 * only logs the calls.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
    public enum EScenarioType {
        E_UM_NORMAL
    }

    public static void setScenarioType(Context context, EScenarioType type) {
        Log.d("MobclickAgent", "setScenarioType " + type);
    }

    public static void onResume(Context context) {
        Log.d("MobclickAgent", "onResume");
    }

    public static void onPause(Context context) {
        Log.d("MobclickAgent", "onPause");
    }
}
