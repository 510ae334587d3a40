/*
 * Bridges the Unity scene and the robot networking layer. Most Unity-facing methods post a Message
 * whose what code is handled in the inner Handler's switch; a few call the scan or TCP tasks
 * directly. Results arrive asynchronously through callback objects built in Init and are forwarded
 * with UnityPlayer.UnitySendMessage to the game object named in mStrUnityGameObjName, as "1"/"0",
 * "Connect"/"Disconnect", version strings or Base64 payloads. Init must run before any message is
 * handled, because the handler reads mContext, mActivity, robotMediaPlayer and the callbacks that
 * Init creates. Unity2Platform_InitScanLib then names the receiving object and registers the UDP
 * listener.
 */
package com.dratafen.robotU;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import com.dalmelia.apdemo.api.DalmeliaConnector;
import com.dalmelia.apdemo.api.RobotMediaPlayer;
import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dalmelia.apdemo.async.UDPAsyncTask;
import com.dalmelia.apdemo.control.SendFileAsyncTask;
import com.dalmelia.apdemo.control.SendMessageAsyncTask;
import com.dalmelia.apdemo.enums.FuncTypeEnum;
import com.dalmelia.apdemo.enums.MediaTypeEnum;
import com.dalmelia.apdemo.interfaced.ConnectStateChangeCallback;
import com.dalmelia.apdemo.interfaced.Listening201Callback;
import com.dalmelia.apdemo.interfaced.RobotPlayerListener;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.apdemo.util.RobotClass;
import com.dalmelia.apdemo.util.Utils;
import com.unity3d.player.UnityPlayer;

import java.net.InetAddress;
import java.util.Locale;

public class UnityWrapperHandler implements Listening201Callback{
	
	Context mContext;
	MainActivity mActivity;
	/**
	 * Every UnitySendMessage in this class targets this name; it keeps this default until a
	 * MsgType_Init message replaces it.
	 */
	String mStrUnityGameObjName = "RecvDataManager";
	SendFileAsyncTask.SendFileCallBack mSendFileResultCallback;
	SendFileAsyncTask.SendFileCallBack mSendPicFileResultCallback;
	SendMessageAsyncTask.SendMessageCallBack mTcpCallBack;
	ConnectStateChangeCallback mConnectStatecallback;
	UDPAsyncTask.UDPResultCallback mUDPRecsultCallBack;
	/**
	 * Message codes carried in msg.what; a code with no case in handleMessage reaches default and
	 * does nothing.
	 */
	static final int MsgType_Instance = 1000;
	static final int MsgType_Init = 1001;
	static final int MsgType_SendFile = 1002;
	static final int MsgType_StartScan = 1003;
	static final int MsgType_SendData = 1008;
	static final int MsgType_Cls_Socket = 1009;
	static final int MsgType_GetStm32 = 1010;
	static final int MsgType_HideSplash=1012;
	static final int MsgType_GetVersion=1013;
	static final int MsgType_SendPicFile2Brain=1014;
	static final int MsgType_UpdateApp=1015;
	static final int MsgType_SnapPhoto=1016;
	static final int MsgType_StartScanWithLessonType=1017;
	private RobotMediaPlayer robotMediaPlayer;

	
	
	/**
	 * A Handler built with no argument runs handleMessage on the Looper of the thread that
	 * constructs this object, so every posted request runs there one at a time.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MsgType_Init:
				// The name is set before the UDP listener is registered, so data received after
				// this point goes to the new object.
				mStrUnityGameObjName = (String) msg.obj;
				Log.e("mStrUnityGameObjName\u951b\ufffd", mStrUnityGameObjName);
				UDPAsyncTask.getAsyncTask().addUDPResultCallback(
						mUDPRecsultCallBack);
				break;
			case MsgType_SendFile:
				String filePath = (String) msg.obj;
				// The outcome reaches Unity through mSendFileResultCallback as "1" or "0" on
				// Platform2Unity_OnDownLoadFileResult.
				TCPAsyncTask.getAsyncTask().sendFileMessage(0, 4, filePath,
						mSendFileResultCallback);				
				break;
			case MsgType_StartScan:
				// msg.obj holds the Integer boxed from Integer.parseInt in
				// Unity2Platform_StartScanning, and the cast unboxes it.
				int appType = (Integer) msg.obj;
				Log.e("SaoMaOpenData", "SaoMa->"+appType);
				// The connection callback is registered before the scan starts, so scan results
				// reach mConnectStatecallback.
				ScanQRAsyncTask.setScanQRCallBack(mConnectStatecallback);
				ScanQRAsyncTask.getAsyncTask().setType(RobotClass.TYPE_201);
				// This path passes a fixed version string, while the lesson scan below passes the
				// installed versionName.
				ScanQRAsyncTask.getAsyncTask().startScan(appType, "1.1.0.1",FuncTypeEnum.APP_U_FUNC_CONNECT_ROBOT);
				break;
			case MsgType_StartScanWithLessonType:
				int curappType = (Integer) msg.obj;
				Log.e("SaoMaOpenData", "SaoMa->"+curappType);
				ScanQRAsyncTask.setScanQRCallBack(mConnectStatecallback);
				ScanQRAsyncTask.getAsyncTask().setType(RobotClass.TYPE_201);
				String pkName = mContext.getPackageName();
				// If the package lookup fails, the trace is printed, the lesson scan is not
				// started and Unity gets no reply.
				try {
					String versionName = mContext.getPackageManager()
					        .getPackageInfo(pkName, 0).versionName;
					ScanQRAsyncTask.getAsyncTask().startScan(curappType, versionName,FuncTypeEnum.APP_U_FUNC_LESSON_STUDY);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				break;
			case MsgType_SendData:
				
				byte[] data = (byte[]) msg.obj;
				Log.e("SendDataMessage", Utils.bytesToString(data,data.length)+"->appType"+GlobalConfig.APP_TYPE);
				// Both port arguments are 9999, the port that MsgType_Cls_Socket closes and the
				// first port that the UDP callback checks.
				UDPAsyncTask.getAsyncTask().sendOnceReceiveMore(
						GlobalConfig.ROBOT_IP,9999, 9999, data);
				break;
			case MsgType_Cls_Socket:
				Log.e("lz", "Cls Socket");
				UDPAsyncTask.getAsyncTask().closeSocket(9999);
				break;
			case MsgType_GetStm32:
				// 获取STM32的固件版本号
				Log.e("stm32", TCPAsyncTask.getAsyncTask().getSTM32Version());
				UnityPlayer.UnitySendMessage(mStrUnityGameObjName, "Platform2Unity_OnGetStm32", TCPAsyncTask.getAsyncTask().getSTM32Version());
				// 如果是Brain也可以获取Brain的固件版本号
				Log.e("stm32", "BrainVersion"+TCPAsyncTask.getAsyncTask().getBrainVersion());
				// Appending "" turns the Brain version into the String that UnitySendMessage
				// takes.
				UnityPlayer.UnitySendMessage(mStrUnityGameObjName, "Platform2Unity_OnGetBrainVersion", TCPAsyncTask.getAsyncTask().getBrainVersion()+"");
			break;
			case MsgType_HideSplash:
				// mActivity is set in Init, so this case depends on Init having run.
				mActivity.RemoveViewSplash();
			break;
			case MsgType_GetVersion:
				// Any exception is swallowed, and Unity then receives no version reply.
				try {
					Log.e("Unity2Platform_GetPackVersionNum","Unity2Platform_GetPackVersionNum::");
					String strpkName = mContext.getPackageName();
					String strversionName = mContext.getPackageManager()
					        .getPackageInfo(strpkName, 0).versionName;
					UnityPlayer.UnitySendMessage(mStrUnityGameObjName,"Platform2Unity_returnPackVersionNum", strversionName);
				} catch (Exception e) {
					}
			break;
			case MsgType_SendPicFile2Brain:
				String filePicPath = (String)msg.obj;
				// Requires robotMediaPlayer from Init; the outcome comes back through the
				// listener's onTransforSuccess or onError.
				robotMediaPlayer.play(MediaTypeEnum.MEDIA_IMAGE, RobotMediaPlayer.MEDIA_DIR_DEFAULT, filePicPath);
			break;
			case MsgType_UpdateApp:
				Log.e("Update App:", UnityPlayer.currentActivity.getPackageName());
				// The package name comes from UnityPlayer.currentActivity rather than mContext.
				DalmeliaConnector.getConnector().checkAppUpdate(UnityPlayer.currentActivity.getPackageName());
				break;
				case MsgType_SnapPhoto:
					// Only logs; no photo is taken.
					Log.e("Snap Photo:", "Snap Photo");
					break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Builds every callback before any registration that uses them, then wires the media player
	 * listener and the listening callback. mContext comes from UnityPlayer.currentActivity rather
	 * than from the parameter.
	 */
	public void Init(MainActivity context){
		mActivity = context;
		mContext = UnityPlayer.currentActivity;
		InitSendFileResultCallBack();
		InitSendPicFileResultCallBack();
		InitConnectStateCallBack();
		InitRecvDataCallBack();
		TCPRecvDataCallBack();
		// MainActivity.onCreate calls initialize again after this method returns.
		DalmeliaConnector.initialize(mActivity);
		robotMediaPlayer = DalmeliaConnector.getConnector().getRobotMediaPlayer();
		// Only onError and onTransforSuccess report to Unity, as "0" and "1" on
		// Platform2Unity_OnSendMediaResult; every other player event is ignored.
		robotMediaPlayer.setRobotPlayerListener(new RobotPlayerListener() {
			
			@Override
			public void onStop() {
				
				
			}
			
			@Override
			public void onStart(int totalSize) {
				
			}
			
			@Override
			public void onProgress(int progressNum) {
				
				
			}
			
			@Override
			public void onPause() {
				
				
			}
			
			@Override
			public void onFileNotExist() {
				
				
			}
			
			@Override
			public void onEnd() {
				
				
			}
			
			@Override
			public void onError(int code, String msg) {
				Log.e("lz", "Pic File Send Failed");
				UnityPlayer.UnitySendMessage(mStrUnityGameObjName, "Platform2Unity_OnSendMediaResult", "0");
			}
			
			@Override
			public void onContinue() {
				
				
			}

			@Override
			public void onTransforSuccess() {
				Log.e("lz", "Pic File Send OK");
				UnityPlayer.UnitySendMessage(mStrUnityGameObjName, "Platform2Unity_OnSendMediaResult", "1");
			}

			@Override
			public void onTransforStart() {
				
			}
		});
		// Registers this object for onSeting and onConnectStateFinish.
		ScanQRAsyncTask.setListening201Callback(this);
	}
	
	//发送字节数组来控制机器人
		public void Unity2Platform_SendData(byte[] data){
			// The array is handed over by reference and sent later on the handler thread, so the
			// caller should not change it after this call.
			Message msg = new Message();
			msg.what = MsgType_SendData;
			msg.obj = data;
			handler.sendMessage(msg);
		}
		
		//初始化扫码封装的Lib
		public void Unity2Platform_InitScanLib(String strValue){
			Message msg = new Message();
			msg.what = MsgType_Init;
			msg.obj = strValue;
			handler.sendMessage(msg);
		}
		
		//发送文件给Brain
		public void Unity2Platform_SendFileToRobot(String strValue) {
			Message msg = new Message();
			Log.e("Crobot", strValue);
			msg.what = MsgType_SendFile;
			msg.obj = strValue;
			handler.sendMessage(msg);
		}
		
		//获取STM32版本和固件版本数据
		public void Unity2Platform_GetStm32VersionData(){
			Message msg = new Message();
			msg.what = MsgType_GetStm32;
			handler.sendMessage(msg);
		}
		
		//隐藏启动界面
		public void Unity2Platform_HideSplash(){
			Message msg = new Message();
			msg.what = MsgType_HideSplash;
			handler.sendMessage(msg);
		}
		
		//系统语言为中文时，告知Unity是否为台湾地区
		public void Unity2Platform_GetIsLanguageTW(String str) {
		    // The str argument is unused. The country is lowercased so that "TW" matches, and when
		    // the language is not "zh" nothing is sent to Unity.
		    Locale l = Locale.getDefault();
		    String language;
		    String country;
		    language = l.getLanguage();
		    country = l.getCountry().toLowerCase();
		    if("zh".equals(language)){
		       if("tw".equals(country)){
		           UnityPlayer.UnitySendMessage(mStrUnityGameObjName,"IsLanguageTW", "1");
		       }else {
		    	   UnityPlayer.UnitySendMessage(mStrUnityGameObjName,"IsLanguageTW", "0");
		       }
		    }
		}
		
		//关闭所有Socket连接
		public void Unity2Platform_CloseAllSocket(){
			Message msg = new Message();
			msg.what = MsgType_Cls_Socket;
			handler.sendMessage(msg);
		}
		//启动二维码扫描
		public void Unity2Platform_StartScanning(String type){
			Message msg = new Message();
			msg.what = MsgType_StartScan;
			// A non-numeric type throws NumberFormatException here in the caller, before anything
			// is posted.
			msg.obj = Integer.parseInt(type);
			handler.sendMessage(msg);
		}
		
		//启动二维码带课件包的扫描
		public void Unity2Platform_StartScanningWithLessonType(String type){
			Message msg = new Message();
			msg.what = MsgType_StartScanWithLessonType;
			msg.obj = Integer.parseInt(type);
			handler.sendMessage(msg);
		}
		
		public void Unity_GoToSUserCenter(){
			
		}
		
		//退出整个应用
		public void Unity2Platform_QuitApplication(){
			// Ends the process directly instead of finishing the activity.
			System.exit(0);
		}
		
		//关闭心跳
		public void Unity2Platform_CloseHeartBeat(){
			// Called directly rather than posted, so it runs on the caller's thread.
			TCPAsyncTask.getAsyncTask().cancelKeepLiveListening();
		}
		
		//开启心跳
		public void Unity2Platform_OpenHeartBeat(){
			TCPAsyncTask.getAsyncTask().recoverKeepLiveListening();
		}
		
		//进入后台，App最小化
		public void Unity2Platform_ScanLibEnterBackground(String str){
		}
		
		//进入前台，App重新获得焦点
		public void Unity2Platform_ScanLibEnterForward(String str){
			// The callback is set before offLineConnect, so the reconnect result reaches
			// mConnectStatecallback.
			ScanQRAsyncTask.setScanQRCallBack(mConnectStatecallback);
			ScanQRAsyncTask.getAsyncTask().offLineConnect(mContext);
			Log.e("Unity2Platform_ScanLibEnterForward","Unity2Platform_ScanLibEnterForward");
		}
		
		//设置机器人ID
		public void Unity2Platform_SetRobotType(String robType){
			// Parsed and applied on the caller's thread; non-numeric input throws
			// NumberFormatException.
			int nRobType = Integer.parseInt(robType);
			ScanQRAsyncTask.getAsyncTask().setType(nRobType);
		}
		
		//设置App ID号
		public void Unity2Platform_SetAppType(String appType){
			int nAppType = Integer.parseInt(appType);
			ScanQRAsyncTask.getAsyncTask().setAppType(nAppType);
		}
		
		//获取包版本号字符串
		public String Unity2Platform_GetPackVersionNum(){
			// Returns "" when the lookup fails; it does the same lookup as MsgType_GetVersion but
			// returns the result instead of messaging Unity.
			String versionName = "";
			try {
				String pkName = mContext.getPackageName();
				versionName = mContext.getPackageManager()
				        .getPackageInfo(pkName, 0).versionName;
				Log.e("Unity2Platform_GetPackVersionNum","Unity2Platform_GetPackVersionNum::"+versionName);
			} catch (Exception e) {
				}
			return versionName;
		}
		
		public void Unity2Platform_GoToSUserCenter(){
			
		}
		
		public void Unity2Platform_SetOpsFlag(){
			
		}
		
		//断开连接操作
		public void Unity2Platform_DisConnect(){
			Log.e("lz", "Unity_DisConnect");
			ScanQRAsyncTask.getAsyncTask().closeScan();
		}
		
		//TCP 发送数据
		public void Unity2Platform_TCPSend(String str, int messageCode, int messageType){
			// getBytes uses the platform default charset. The result goes to mTcpCallBack, whose
			// methods do nothing, so Unity is not told the outcome.
			byte[] data = str.getBytes();
			Log.e("TCPRecvData", Utils.bytesToString(data,data.length));
			TCPAsyncTask.getAsyncTask().sendMessage(data, messageCode, messageType, mTcpCallBack);
		}
		
		public void Unity2Platform_SetPicFile(String picPath){
			Message msg = new Message();
			msg.what = MsgType_SendPicFile2Brain;
			msg.obj = picPath;
			handler.sendMessage(msg);
		}
		
		public void Unity_OpenCameraForPhoto() {
			Message msg = new Message();
			msg.what = MsgType_SnapPhoto;
			handler.sendMessage(msg);
		}
		
		public void Unity2Platform_UpdateApp(){
			Message msg = new Message();
			msg.what = MsgType_UpdateApp;
			handler.sendMessage(msg);
		}
		
		/************************************************回调方法******************************************/
		
		//TCP 接收到数据回调
		void TCPRecvDataCallBack(){
			// All three methods are empty, so TCP send results are dropped.
			mTcpCallBack = new SendMessageAsyncTask.SendMessageCallBack() {
				
				@Override
				public void onSuccess(byte[] arg0) {
					
				}
				
				@Override
				public void onFailure(String arg0) {
					
					
				}
				
				@Override
				public void channelInactive(int arg0) {
					
				}
			};
		}
		void InitSendFileResultCallBack() {
			// Success sends "1" and failure sends "0" to Platform2Unity_OnDownLoadFileResult;
			// progress updates are ignored.
			mSendFileResultCallback = new SendFileAsyncTask.SendFileCallBack() {
				
				@Override
				public void onSuccess(byte[] arg0) {
					Log.e("lz", "\u6d93\u5b2d\u6d47\u93c2\u56e6\u6b22\u93b4\u612c\u59db");
					UnityPlayer.UnitySendMessage(mStrUnityGameObjName, "Platform2Unity_OnDownLoadFileResult", "1");
				}
				
				@Override
				public void onFailure(int type, String arg1) {
					Log.e("lz", "\u6d93\u5b2d\u6d47\u93c2\u56e6\u6b22\u6fb6\u8fab\u89e6");
					UnityPlayer.UnitySendMessage(mStrUnityGameObjName, "Platform2Unity_OnDownLoadFileResult", "0");
				}
				
				@Override
				public void updateProgress(float arg0) {
					
					
				}
			};
		}
		
		/**
		 * @描述 发送文件的callback
		 */
		void InitSendPicFileResultCallBack() {
			// Every method of this callback does nothing.
			mSendPicFileResultCallback = new SendFileAsyncTask.SendFileCallBack() {
				@Override
				public void updateProgress(float arg0) {
					// 发送百分比
				}

				@Override
				public void onSuccess(byte[] arg0) {
				}

				@Override
				public void onFailure(int type, String arg0) {
					// 发送失败
				}
			};
		}

		/**
		 * @描述 初始化扫码后设备连接回调
		 */
		void InitConnectStateCallBack(){
			mConnectStatecallback = new ConnectStateChangeCallback() {

				@Override
				public void onSuccess(int robotId, String robotSn) {
					Log.e("lz", "on connect :type:"+robotId+"  string:"+robotSn);
					Log.e("lz", "RobotIP:"+GlobalConfig.ROBOT_IP);
					// The IP is sent before "Connect", so Unity has the robot address when it sees
					// the connected state.
					UnityPlayer.UnitySendMessage(mStrUnityGameObjName,
							"Platform2Unity_OnGetIp", GlobalConfig.ROBOT_IP);
					UnityPlayer.UnitySendMessage(mStrUnityGameObjName,
							"Platform2Unity_OnConnectResultCB", "Connect");
				}

				@Override
				public void onFailure(int type, String errText) {
					
					Log.e("lz", "onDiscontinue Type*******:"+type);
					
					// Failure types 7 and 8 still report "Connect" while the keep-live state is
					// up; for example, type 7 with keep-live up gives "Connect", type 7 with it
					// down gives "Disconnect", and type 3 always gives "Disconnect".
					if((type == 7 || type == 8) && TCPAsyncTask.getAsyncTask().getKeepLiveConnetState()){
						UnityPlayer.UnitySendMessage(mStrUnityGameObjName,
								"Platform2Unity_OnConnectResultCB", "Connect");
					}else{
						UnityPlayer.UnitySendMessage(mStrUnityGameObjName,
								"Platform2Unity_OnConnectResultCB", "Disconnect");
					}
				}

				@Override
				public void onDiscontinue(int port) {
					Log.e("lz", "onDiscontinue port*******:"+port);
					
					// Any lost port is reported as a plain "Disconnect", whatever the keep-live
					// state.
					UnityPlayer.UnitySendMessage(mStrUnityGameObjName,
							"Platform2Unity_OnConnectResultCB", "Disconnect");
				}

				@Override
				public void onKeepLive(byte[] arg0) {

					// 获取STM32的固件版本号
					UnityPlayer.UnitySendMessage(mStrUnityGameObjName, "Platform2Unity_OnGetStm32", TCPAsyncTask.getAsyncTask().getSTM32Version());
					Log.e("stm32", "Platform2Unity_BrainVersion"+TCPAsyncTask.getAsyncTask().getBrainVersion());
					Log.e("stm32", "Platform2Unity_OnGetStm32"+TCPAsyncTask.getAsyncTask().getSTM32Version());
					// 如果是Brain也可以获取Brain的固件版本号
					UnityPlayer.UnitySendMessage(mStrUnityGameObjName, "Platform2Unity_OnGetBrainVersion", TCPAsyncTask.getAsyncTask().getBrainVersion()+"");
					
					// 程序运行状态
					UnityPlayer.UnitySendMessage(mStrUnityGameObjName, "Platform2Unity_OnGetProgrammeRunState", TCPAsyncTask.getAsyncTask().getProgrammeRun(arg0)+"");

				}

				@Override
				public void onStartConnect() {
					
				}
			};
		}

		/**
		 * @描述 初始化UDP数据监听
		 */
		void InitRecvDataCallBack() {
			mUDPRecsultCallBack = new UDPAsyncTask.UDPResultCallback() {
				
				@Override
				public void onSuccess(InetAddress da, final int port, final byte[] data) {
					Log.e("ReceiveData", "port"+port+"data:"+Utils.bytesToString(data, data.length));
					// The receiving port chooses the Unity method: 9999, 40004 and 8686 each have
					// their own. Data on any other port is only logged. Base64.DEFAULT inserts
					// line breaks into long payloads.
					if (port==9999) {
						UnityPlayer.UnitySendMessage(mStrUnityGameObjName,
								"Platform2Unity_OnReveiveDataSuccessIn9999",
								Base64.encodeToString(data, Base64.DEFAULT));
		            }else if (port == 40004) {
		            	UnityPlayer.UnitySendMessage(mStrUnityGameObjName,
								"Platform2Unity_OnReveiveDataSuccess40004",
								Base64.encodeToString(data, Base64.DEFAULT));
					}else if (port == 8686) {
						UnityPlayer.UnitySendMessage(mStrUnityGameObjName,
								"Platform2Unity_OnReceiveScreenDataSuccess8686",
								Base64.encodeToString(data, Base64.DEFAULT));
					}
				}
				
				@Override
				public void onFailure(String arg0) {
					Log.e("ReceiveData", arg0);
					// The failure text is passed to Unity unchanged.
					UnityPlayer.UnitySendMessage(mStrUnityGameObjName,
							"Platform2Unity_OnReveiveDataFailed",  arg0);
				}
			};
		}

		@Override
		public void onSeting() {
			Log.e("Setting Callback", "Setting Callback");
			UnityPlayer.UnitySendMessage(mStrUnityGameObjName, "Platform2Unity_OnSettingClick", "1");
		}

		@Override
		public void onConnectStateFinish() {
			Log.e("ConnectStateFinish", "ConnectStateFinish");
			// The lesson connection result is always reported as "1"; this method has no failure
			// path.
			UnityPlayer.UnitySendMessage(mStrUnityGameObjName, "Platform2Unity_OnRecvLessonConnectResult", "1");
		}
}
