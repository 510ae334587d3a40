/*
 * Hosts the Unity player and sets up the native side of the app on a fresh launch: the QR scan
 * task, the shared Unity bridge handler, a loading image laid over the Unity view, and the
 * connector. A launch that only brings an existing task to the front is finished at once, so the
 * running instance keeps its state. The lifecycle callbacks report pause and resume to the
 * analytics agent. They close the scan when the app leaves the foreground or the screen is off,
 * and they close the TCP connection when a fully set up instance is destroyed.
 */
package com.dratafen.robotU;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.widget.ImageView;

import com.dalmelia.apdemo.api.DalmeliaConnector;
import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.umeng.analytics.MobclickAgent;
import com.unity3d.player.UnityPlayerActivity;

import java.util.List;

public class MainActivity extends UnityPlayerActivity {
	
	public static final String UNITYOBJNAME = "root";
	/**
	 * Static, so one bridge outlives any single activity object; each fresh onCreate rebinds it to
	 * the new instance through Init.
	 */
	public static UnityWrapperHandler unityWrapperHandler=new UnityWrapperHandler();
	private Context mContext;
	
	private ImageView bgView=null;
	
	/**
	 * Only written in onStop, from isRunningForeground.
	 */
	private boolean isCurrentRunningForeground = true;
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
			finish();
		} else {
			mContext = this;
			ScanQRAsyncTask.getAsyncTask().init(this);
			unityWrapperHandler.Init(this);
			bgView=new ImageView(this);
			// The drawable is looked up by name at run time, so a resource named "loading" must
			// exist in this package for the splash to show an image.
			int loading = getResources().getIdentifier("loading", "drawable", getPackageName());
			bgView.setBackgroundResource(loading);
			// The image sits over the Unity view until Unity asks for its removal, which arrives
			// through the bridge as MsgType_HideSplash and ends in RemoveViewSplash.
			mUnityPlayer.addView(bgView);
			//友盟
			MobclickAgent.setScenarioType(mContext, MobclickAgent.EScenarioType.E_UM_NORMAL);
			DalmeliaConnector.initialize(this);
		}
	}

	public void RemoveViewSplash() {
		if(bgView!=null){
			mUnityPlayer.removeView(bgView);
			// Clearing the field makes repeated calls do nothing.
			bgView=null;
		}
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 关闭TCP连接及环境
		// An instance that only brought the task to the front set up nothing, and the running
		// instance still uses the connection.
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) == 0) {
			TCPAsyncTask.getAsyncTask().close();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(mContext);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(mContext);
	}
	
	
	@Override
    protected void onStop() {  
        super.onStop();  
        // onStop also runs when another activity covers this one, so the foreground check
        // separates leaving the app from a covered screen.
        isCurrentRunningForeground = isRunningForeground();//判断应用当前是否显示 ，true 则在前台显示， false则在后台运行
        if (!isCurrentRunningForeground) {// 如果在后台运行 
        	ScanQRAsyncTask.getAsyncTask().closeScan();
    	}else{
    		// 在前台运行
    		PowerManager pm = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
    	    boolean isScreenOn = pm.isScreenOn();  
    	    // Still in the foreground but with the screen off, for example on lock, the scan is
    	    // closed as well.
    	    if(!isScreenOn){
    	    	ScanQRAsyncTask.getAsyncTask().closeScan();
    	    }
    	}
		
        
    }
	
	
	/**
     * 判断应用当前是否显示 
     */
    public boolean isRunningForeground() {
    	 
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcessInfos = activityManager.getRunningAppProcesses();
         
      /// 枚举进程 
        for(ActivityManager.RunningAppProcessInfo appProcessInfo : appProcessInfos){ 
            // Returns true only when a process at foreground importance has this app's process
            // name; every other case falls through to false.
            if(appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND){
                if(appProcessInfo.processName.equals(getApplicationInfo().processName)){
                    return true;
                }
            } 
        } 
         
        return false;
    }
	
}
