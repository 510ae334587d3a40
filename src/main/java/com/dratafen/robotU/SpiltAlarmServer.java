/*
 * Broadcast receiver whose onReceive ignores every intent it gets.
 */
package com.dratafen.robotU;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SpiltAlarmServer extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
	}
}
