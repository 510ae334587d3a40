/*
 * Downloads a list of file URLs parsed from a JSON string argument, uploads the downloaded files
 * one at a time to a connected robot, and then sets the robot's json version. It shows progress
 * and closes the hosting dialog activity with a success or failure toast. GetDataList parses the
 * argument off the main thread and starts downloads in batches of at most loadMaxNumber. Each
 * download status callback records a LoadFileInfo in downLoadMap and may start the next batch.
 * Once every URL has an entry and the upload is allowed, newList is used as a queue: each file is
 * checked on the robot, sent only when the reply asks for it, and then removed, and results reach
 * the UI through the handler.
 */
package com.dalmelia.apdemo.sri.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmelia.apdemo.activity.FragmentDialogActivity;
import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dalmelia.apdemo.control.SendFileAsyncTask;
import com.dalmelia.apdemo.sri.domain.DownLoadStatus;
import com.dalmelia.apdemo.sri.domain.LoadFileInfo;
import com.dalmelia.apdemo.sri.util.DownLoadPath;
import com.dalmelia.apdemo.sri.util.DownLoadUtils;
import com.dalmelia.apdemo.sri.util.SendFileUtils;
import com.dalmelia.apdemo.util.ActivityConfigs;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.Utils;
import com.example.mylibrary.utils.FileUtils;
import com.example.mylibrary.utils.JsonUtil;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.wlf.filedownloader.DownloadFileInfo;
import org.wlf.filedownloader.FileDownloader;
import org.wlf.filedownloader.listener.OnFileDownloadStatusListener;
import org.wlf.filedownloader.listener.simple.OnSimpleFileDownloadStatusListener;

public class SyncRobotFileFragment extends Fragment {
	private FragmentDialogActivity fragmentDialogActivity;
	private TextView textView;
	private ProgressBar progressBar;
	private LocalBroadcastManager localBroadcastManager;
	ReceiveRobotBackReceiver receiveRobotBack;
	/**
	 * Guards startSendFile so the upload chain starts only once, even though sendFile runs again
	 * from later download callbacks.
	 */
	private boolean  isFirst =true;
    String savePath =null;
    String jsonSavePath =null;
    String currentJsonVersion;
    /**
     * Queue of URLs still to upload, in list order; a URL is removed after its file is sent or
     * skipped, and its head is the next file handled.
     */
    List<String> newList =new ArrayList<String>();
    /**
     * Keyed by URL, an entry is written when a download is prepared and replaced when it
     * completes, so its size counts URLs seen, not files finished.
     */
    Map<String,LoadFileInfo>downLoadMap =new HashMap<String,LoadFileInfo>();
    List<String>list;
    String args;
    boolean isStartSendFile = false;
	LoadFileInfo loadFileInfo =null;
	/**
	 * index is the highest batch already started, and currentIndex is the batch implied by
	 * downLoadMap's size. loadMaxNumber is the batch size, lowered to the list size when the list
	 * is shorter.
	 */
	int index=0,currentIndex=0,loadMaxNumber =10;
	/**
	 * Total URL count, fixed after parsing; progress is shown as files handled out of this.
	 */
	int listLenght;
	String stName,version,language;
	 RelativeLayout  hint_update_layout,sync_update;
	 Button hint_not_update,hint_update;

	/**
	 * Called only from newInstance before attachment, so args is set by the time onAttach starts
	 * GetDataList.
	 */
	private void initRobotFileFragment(String args) {
		this.args = args;
		 index=0;
		isStartSendFile = false;
		receiveRobotBack = new ReceiveRobotBackReceiver();
		
	}
	@Override
	public void onAttach(Activity context) {
		super.onAttach(context);
		if (context instanceof FragmentDialogActivity) {
			fragmentDialogActivity = (FragmentDialogActivity) context;
			// Parsing and the first download batch run on a background thread, and list stays null
			// until that work sets it.
			new GetDataList().execute(new String[]{args});
			localBroadcastManager = LocalBroadcastManager.getInstance(fragmentDialogActivity);
			// Read here so that initSyncHint, run later from onCreateView, can choose whether to
			// prompt the user.
			currentJsonVersion =ScanQRAsyncTask.getAsyncTask().getBrainDMediaVersion(fragmentDialogActivity);
		}
	}

	private void registBroadCastReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		// Replies under this action are only logged by ReceiveRobotBackReceiver.
		intentFilter.addAction("set_robot_json_version");
		localBroadcastManager.registerReceiver(receiveRobotBack, intentFilter);
	}

	private void unRegistBroadCastReceiver() {
		localBroadcastManager.unregisterReceiver(receiveRobotBack);
	}

	/**
	 * Failure text is the default; in either case the toast is shown and the activity is finished,
	 * which ends the sync.
	 */
	private void updateState(boolean flag) {
		int resid = Utils.getResourceIdByName("R.string.txt_sync_update_failed");
		if (flag) {
			resid = Utils.getResourceIdByName("R.string.txt_sync_update_success");
		}
		Toast.makeText(fragmentDialogActivity, resid, Toast.LENGTH_SHORT).show();
		fragmentDialogActivity.finish();
	}

	public static SyncRobotFileFragment newInstance(String args) {
		SyncRobotFileFragment f = new SyncRobotFileFragment();
		f.initRobotFileFragment(args);
		return f;
	}
	@Override
	public void onStart(){
		super.onStart();
		
		registBroadCastReceiver();
		
	} 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered in onCreate and removed in onDestroy, so callbacks for batches started later
		// still reach this fragment.
		FileDownloader.registerDownloadStatusListener(mOnFileDownloadStatusListener);
		getArguments();
	          
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		unRegistBroadCastReceiver();
		FileDownloader.unregisterDownloadStatusListener(mOnFileDownloadStatusListener);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
		Bundle savedInstanceState) {
		View view = inflater.inflate(Utils.getResourceIdByName("R.layout.fragment_sync_robot_updating"), container, false);	
		textView=(TextView) view.findViewById(Utils.getResourceIdByName("R.id.id_sync_update_progress_text"));
		progressBar=(ProgressBar) view.findViewById(Utils.getResourceIdByName("R.id.id_sync_update_progressbar"));
		stName =fragmentDialogActivity.getString(Utils.getResourceIdByName("R.string.txt_sync_text"));
		initSyncHint(view);
		setDownLoadStatus(0);
		return view;
	}

	private void initSyncHint(View view){
		hint_update_layout = (RelativeLayout) view.findViewById(Utils.getResourceIdByName("R.id.sync_hint_update_layout"));
		sync_update = (RelativeLayout) view.findViewById(Utils.getResourceIdByName("R.id.id_sync_update_relative"));

		hint_not_update = (Button) view.findViewById(Utils.getResourceIdByName("R.id.sync_hint_not_update"));
		hint_update = (Button) view.findViewById(Utils.getResourceIdByName("R.id.sync_hint_update"));

		//当前版本等于0是没有json版本，直接同步不需要用户选择
		if(currentJsonVersion.equals("0")){
			hint_update_layout.setVisibility(View.GONE);
			sync_update.setVisibility(View.VISIBLE);
			// Setting the flag here lets sendFile start the upload as soon as downloads finish,
			// with no button press.
			isStartSendFile =true;
			setDownLoadStatus(0);
		}else {
			hint_update_layout.setVisibility(View.VISIBLE);
			sync_update.setVisibility(View.GONE);
		}
		hint_not_update.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Declining leaves the files unsent and closes the dialog, with
				// ActivityConfigs.isUpdateSyncFile recording the choice.
				ActivityConfigs.isUpdateSyncFile =false;
				getActivity().finish();
			}
		});
		hint_update.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isStartSendFile =true;
				hint_update_layout.setVisibility(View.GONE);
				sync_update.setVisibility(View.VISIBLE);
				setDownLoadStatus(0);
				// Downloads may already be complete, and then no further callback would call
				// sendFile, so the upload is tried from here too.
				sendFile();
			}
		});
	}

	/**
	 * stName is formatted with size and listLenght as its two arguments; with size 3 and
	 * listLenght 10 the bar's max is 10 and its progress is 3.
	 */
	private void setDownLoadStatus(int size) {
		textView.setText(String.format(stName,size,listLenght));
		progressBar.setMax(listLenght);
		progressBar.setProgress(size);
  }
	private void initData(){
		LogMgr.d("DownLoadAudio : \u5bee\ufffd\u6fee\u5b29\u7b05\u675e\u4ecb\u7176\u68f0\u621e\u6783\u6d60\ufffd");
		// newList is refilled from list, so it starts as a full copy in the same order.
		newList.clear();
		for(int i=0 ;i<list.size();i++){
        	String url = list.get(i);
		 newList.add(url);
	}
	
	}
	/**
	 * A new LoadFileInfo is built each time, so a later status for the same URL replaces the
	 * earlier entry instead of adding one; the latest one is also kept in loadFileInfo.
	 */
	private void putLoadFileInfoToMap(String url, DownloadFileInfo downloadFileInfo, int status) {
		loadFileInfo =new LoadFileInfo();
		loadFileInfo.setFilePath(downloadFileInfo.getFilePath());
		loadFileInfo.setFileName(downloadFileInfo.getFileName());
		loadFileInfo.setStatus(status);
		loadFileInfo.setUri(downloadFileInfo.getUrl());
		downLoadMap.put(url, loadFileInfo);
	}
	/**
	 * Each recorded status is followed by a sendFile attempt, which does nothing until every URL
	 * has an entry.
	 */
	private void setMapPut(DownloadFileInfo downloadFileInfo,int status){
		String url =downloadFileInfo.getUrl();
		LogMgr.d("setMapPut-->"+downloadFileInfo.getFilePath());
		if(downloadFileInfo.getFilePath() == null){
			LogMgr.d("setMapPut-->"+downloadFileInfo.getFilePath());
		}
		putLoadFileInfoToMap(url,downloadFileInfo,status);
		LogMgr.d("downLoadMap.size()-->"+downLoadMap.size()+"list.size()"+list.size()+"--->"+url);
		sendFile();
	}

	private void sendFile() {
		// Runs only once every URL has a map entry and the user has chosen to update. It is called
		// from both the download callbacks and the update button, so whichever happens last starts
		// the upload.
		// list stays null until GetDataList has read the arguments.
		if (list != null && downLoadMap.size() == list.size()&&isStartSendFile) {

			List<String> listFile = FileUtils.getFilePaths(new File(savePath));
			List<String> jsonListFile = FileUtils.getFilePaths(new File(jsonSavePath));
			// Entries exist from the prepared state, so counting files on disk in both the audio
			// and json folders holds the upload back until at least as many files as URLs are
			// present; with 12 URLs, 11 audio files plus 1 json file pass.
			int jsonNumber = jsonListFile.size();
			if(listFile.size()+jsonNumber >=list.size()) {
				// Uploads start from the head of the queue, and startSendFile ignores later calls
				// once the chain has begun.
				String key = newList.get(0);
				LoadFileInfo fileInfo = getMap(key);
				startSendFile(fileInfo);
			}
	}
	}
	/**
	 * Shows progress as files handled so far and reports whether the queue is empty; with
	 * listLenght 10 and 3 URLs left it shows 7.
	 */
	private boolean setSendFilsInfo() {
		setDownLoadStatus(listLenght - newList.size());
		return newList.size() == 0;
	  }
	private void startSendFile (LoadFileInfo fileInfo){
		 LogMgr.d("\u5bee\ufffd\u6fee\u5b2a\u5f42\u95ab\ufffd--startSendFile");
		try {
			// If reading the robot type throws, isFirst stays true and a later sendFile call can
			// try again; the exception is only logged.
			int type = ScanQRAsyncTask.getAsyncTask().getConnectedRobotType();
			if(isFirst) {
				isFirst =false;
				checkBrianDFileExsit(type,fileInfo);
			}
		}catch (Exception e){
			LogMgr.d("\u9359\u6226\ufffd\u4f79\u6783\u6d60\u8235\u6902\u9351\u6d2a\u654a"+e.toString());
			e.printStackTrace();
		}

	}

	private void checkBrianDFileExsit(final int type, final LoadFileInfo fileInfo){
		// Nothing is checked once the activity is finishing, which also ends the chain because no
		// callback is registered.
		if (fragmentDialogActivity != null && !fragmentDialogActivity.isFinishing()) {
			final String filePath =fileInfo.getFilePath();
			final String fileName =fileInfo.getFileName();
			final String loadUrl =fileInfo.getUri();
			// A file without a path cannot be checked or sent, so the whole sync is reported as
			// failed.
			if(filePath ==null) {
				LogMgr.d("---filePath---" + filePath+"fileName--> "+fileName+"UrlInfo--> "+loadUrl);
				Toast.makeText(getActivity(),"filePath",Toast.LENGTH_SHORT).show();
				sendMessage(false);
				return;
			}else {
				LogMgr.d("-12--filePath---" + filePath+"fileName--> "+fileName+"UrlInfo--> "+loadUrl);
			}

				// Asks the robot about this file with command 0x11, and the reply decides whether
				// the file is sent or skipped; any check failure ends the sync as failed.
				TCPAsyncTask.getAsyncTask().checkBrianDFileExsit(type, 0x11, filePath ,fileName,new SendFileAsyncTask.SendFileCallBack() {
				@Override
				public void updateProgress(float progress) {

				}

				@Override
				public void onFailure(int msgId, String errorMsg) {
					LogMgr.d("checkBrianDFileExsit-->"+errorMsg.toString());
					sendMessage(false);
				}

				@Override
				public void onSuccess(byte[] res) {
					LogMgr.d("onSuccess-->"+Utils.bytesToString(res, res.length)+"-->"+res.length);
					// A second-to-last reply byte of 1 means the file is sent; any other value
					// skips it, and the chain moves on as if it had been sent.
					byte tag =res[res.length-2];
					if (tag == 1) {
						sendFileToRobot(type,loadUrl, filePath, fileName);
					} else {
						if (newList != null && newList.size() > 0) {
							newList.remove(loadUrl);
						if(setSendFilsInfo()) {
							// After the last file, the robot json version is set before success is
							// reported. If setting it fails, failure is reported.
							if(SendFileUtils.setRobotJsonVersion(version, language)){
								sendMessage(true);
							}else {
								LogMgr.d("\u7481\u5267\u7586json\u9417\u581f\u6e70\u9351\u6d2a\u654a\u6d5c\ufffd ");
								sendMessage(false);
							}

						}else {
							LogMgr.d("sendFileToRobot onSuccess----->"+filePath);
							// Moves to the new head of the queue; each file is checked only after
							// the previous one has been handled, so uploads run one at a time.
							checkBrianDFile(type);
							LogMgr.d(res!=null?res.toString():null);
					}
					
				}
					}
				}
			});
		}
	}


	@Override
	public void onPause() {
		super.onPause();
		// Leaving the screen ends the whole sync by finishing the dialog activity.
		fragmentDialogActivity.finish();
	}

	private void sendFileToRobot(final int type, final String url, final String filePath, String names){
		// A send failure ends the sync as failed. On success the URL leaves the queue and, as in
		// the skip path, either the json version is set or the next file is checked.
		SendFileUtils.sendFileToRobot(type,filePath,names,new SendFileAsyncTask.SendFileCallBack() {
			@Override
			public void updateProgress(float i) {
			  LogMgr.d("updateProgress-->"+i);
			}

			@Override
			public void onFailure(int msgId, String errorMsg) {
				LogMgr.d("onFailure-->"+msgId+"--->"+errorMsg);
				sendMessage(false);
			}

			@Override
			public void onSuccess(byte[] res) {
				newList.remove(url);
				if(setSendFilsInfo()) {
					if(SendFileUtils.setRobotJsonVersion(version, language)){
						sendMessage(true);
					}else {
						LogMgr.d("\u7481\u5267\u7586json\u9417\u581f\u6e70\u9351\u6d2a\u654a\u6d5c\ufffd ");
						sendMessage(false);
					}

				}else {
					LogMgr.d("sendFileToRobot onSuccess----->"+filePath);
				    checkBrianDFile(type);
			        LogMgr.d(res!=null?res.toString():null);
			}
			}
		});
	}

  private void checkBrianDFile(int type){
		try {
			// Waits 100 ms on the callback's thread before the next check; the queue is non-empty
			// here because setSendFilsInfo returned false.
			Thread.sleep(100);
			String key = newList.get(0);//第一个位置下一个文件。
			LoadFileInfo fileInfo =	downLoadMap.get(key);//新的文件。
			checkBrianDFileExsit(type,fileInfo);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	public LoadFileInfo getMap(String url) {
		return downLoadMap.get(url);
	}

	private OnFileDownloadStatusListener mOnFileDownloadStatusListener = new OnSimpleFileDownloadStatusListener() {
		@Override
		public void onFileDownloadStatusWaiting(DownloadFileInfo downloadFileInfo) {
			System.out.println("down-Url-0->"+ downloadFileInfo.getUrl()+ "-->" +downloadFileInfo.getStatus());

		}
		@Override
		public void onFileDownloadStatusPreparing(DownloadFileInfo downloadFileInfo) {
			System.out.println("down-Url-1->"+downloadFileInfo.getUrl()+ "-->" +downloadFileInfo.getStatus());

		}
		@Override
		public void onFileDownloadStatusPrepared(DownloadFileInfo downloadFileInfo) {
			System.out.println("down-Url-2->"+downloadFileInfo.getUrl()+ "-->" +downloadFileInfo.getStatus());
			// A file counts in downLoadMap from the moment it is prepared, and that count is what
			// moves the batch window forward.
			setMapPut(downloadFileInfo,DownLoadStatus.DOWN_LOADING.getValue());
			initDownLoadUrl(false);
		}
		@Override
		public void onFileDownloadStatusDownloading(DownloadFileInfo downloadFileInfo, float downloadSpeed, long remainingTime) {

		}
		@Override
		public void onFileDownloadStatusCompleted(DownloadFileInfo downloadFileInfo){
			 // status 8: restart the download of this file
			 if (downloadFileInfo.getStatus()== 8) {
				 System.out.println("down-Url-8->"+downloadFileInfo.getUrl()+ "-->" +downloadFileInfo.getStatus());
				 // The file is started again into the same path, and no map entry is written until
				 // a later callback for it.
				 DownLoadUtils.statrLoad(downloadFileInfo.getUrl(),downloadFileInfo.getFilePath(),null);
				} else {
					setMapPut(downloadFileInfo,DownLoadStatus.DOWNLOAD_FINISH.getValue());
					initDownLoadUrl(false);}

}
		@Override
		public void onFileDownloadStatusFailed(String url, DownloadFileInfo downloadFileInfo, FileDownloadStatusFailReason failReason) {
			super.onFileDownloadStatusFailed(url, downloadFileInfo, failReason);
			// A single download failure closes the dialog without a result toast.
			getActivity().finish();
		}


	};

	/**
	 * With status true the first batch starts, list[0] up to list[loadMaxNumber-1]. Otherwise the
	 * batch number is downLoadMap.size() / loadMaxNumber, and a batch starts only when that number
	 * passes index, so each batch starts once; with batch size 10, 10 entries start list[10..19]
	 * and 15 entries start nothing.
	 */
	private void initDownLoadUrl(boolean status) {
		if (status) {
			currentIndex = 0;
			// For short lists the batch size becomes the list size; with 4 URLs all start at once,
			// and the follow-up batch at indexes 4 to 7 finds nothing.
			if (list.size() <= loadMaxNumber) {
				loadMaxNumber = list.size();
			}
			for (int j = 0; j < loadMaxNumber; j++) {
				if(list.size()>j){
					String urlPath = list.get(j);
					System.out.println("down-Url-\u9354\u72b2\u53c6\u95c3\u71b7\u57aa->" + savePath + "-->" + urlPath);
					DownLoadUtils.statrLoad(urlPath, savePath, null);
				}
			}
		} else {
			currentIndex = downLoadMap.size() / loadMaxNumber;
			if (currentIndex > index) {
				index = currentIndex;
				System.out.println("down-Url-\u9354\u72b2\u53c6\u95c3\u71b7\u57aa-downLoadMap-->" + downLoadMap.size()+ "-->" + currentIndex);
				for (int j = currentIndex * loadMaxNumber; j < (currentIndex + 1) * loadMaxNumber; j++) {
					// The size check stops the last, partial batch at the end of the list.
					if(list.size()>j){
						String urlPath = list.get(j);
						System.out.println("down-Url-\u9354\u72b2\u53c6\u95c3\u71b7\u57aa->" + savePath + "-->" + urlPath);
						DownLoadUtils.statrLoad(urlPath,savePath,null);
					}
				}
			}
		}
	}
	@Override
	public void onStop() {
		super.onStop();
		// index is cleared when the fragment stops, so batch tracking starts again from zero.
		index = 0;

	}
	public class ReceiveRobotBackReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The reply is only logged and does not change the sync state.
			byte[] reply = intent.getExtras().getByteArray("set_robot_json_version");
			LogMgr.d("\u7481\u5267\u7586\u93c8\u54c4\u6ad2\u6d5c\u54c4\u7037\u9359\ufffd----->" + Utils.bytesToString(reply, reply.length));
		}
	}
	
	class GetDataList extends  AsyncTask<String, Integer, Boolean> {
		@Override
		protected Boolean doInBackground(String... strings) {
			// strings[0] is the args from newInstance, a JSON array of URL strings.
			String urlsJson =strings[0];
			if (urlsJson != null && !urlsJson.isEmpty()) {
				list = (List<String>) JsonUtil.toObject(urlsJson,
						new TypeToken<List<String>>() {
						}.getType());
				if (list != null && list.size() > 0) {
					listLenght = list.size();
					initData();
					savePath = DownLoadPath.getDownLoadAudio(getActivity());
					jsonSavePath =DownLoadPath.getJsonFile(getActivity());
					String jsonFile = DownLoadPath.getJsonFileName(getActivity());
					language =SendFileUtils.getJsonLanguage(jsonFile);
					version =SendFileUtils.getJsonVersion(jsonFile);
					initDownLoadUrl(true);
					LogMgr.d("---mp3 \u6d93\u5b2d\u6d47\u74ba\ue21a\u7dde--\u9286\ufffd" + savePath + "\u6dc7\u6fc6\u74e8json\u9417\u581f\u6e70--\u9286\ufffd" + version);
				} else {
					return false;
				}
			}
			// A null or empty argument also returns true but leaves savePath null, so
			// onPostExecute still reports failure.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean aBoolean) {
			super.onPostExecute(aBoolean);
			// Failure is reported for a null or "0" save path or an empty parsed list; otherwise
			// the progress view is reset to 0 of the parsed total.
			if (savePath == null || savePath.equals("0") || !aBoolean) {
				LogMgr.d("---\u6d93\u5b2d\u6d47\u6dc7\u6fc6\u74e8\u74ba\ue21a\u7dde\u9351\u6d2a\u654a\u6d5c\u55da\u77fe\u5bf0\ufffd--\u9286\ufffd" + savePath);
				sendMessage(false);
			} else {
				setDownLoadStatus(0);
			}
		}
	}

	/**
	 * Can be called from any callback thread, because the result is handed to handler and
	 * updateState runs on the handler's thread.
	 */
	private void sendMessage(boolean res){
		 Message message=	handler.obtainMessage();
		 message.what=1;
		 Bundle bundle =new Bundle();
		 bundle.putBoolean("isSucceed",res);
		 message.setData(bundle);
		 handler.sendMessage(message);
	}

	/**
	 * Bound to the looper of the thread that constructs the fragment; message 1 carries the
	 * isSucceed flag from sendMessage.
	 */
	Handler handler =new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what){
				case 1:
					boolean res =msg.getData().getBoolean("isSucceed");
					updateState(res);
					break;
			}
		}
	};
}
