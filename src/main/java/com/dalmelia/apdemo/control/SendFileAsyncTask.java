/*
 * Drives file transfers to a connected robot as one lazily created instance, keeping the state of
 * a single transfer in its fields. The file-channel path works in three steps. It sends a header
 * (type, form, length, CRC32, name), waits for a reply whose byte 6 is 1 or 4, streams 10 KB
 * chunks paced by send-success events and ends with an empty func 4 frame. The C0 path sends the
 * same header over the heartbeat connection and advances 1 KB per reply, watched by a 15-second
 * response timer. Most results go through a main-looper handler to the registered
 * SendFileCallBack, and a delayed message 4 closes the channel unless a reply removes it first.
 */
package com.dalmelia.apdemo.control;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dalmelia.apdemo.data.DataProcess;
import com.dalmelia.apdemo.interfaced.TCPResultCallback;
import com.dalmelia.apdemo.service.DalmeliaService;
import com.dalmelia.apdemo.util.ActivityConfigs;
import com.dalmelia.apdemo.util.FileUtils;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.apdemo.util.HandlerUtils;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class SendFileAsyncTask implements ClientDataProcess.SendMessageSuccess, FileHandler.TCPConnectState {

	/**
	 * Action codes decide what a reply means: sendFileMessage sends the existence check for
	 * ACTION_CHECK_FILE, and ACTION_PLAY_AUDIO replies go to the callback instead of pulling more
	 * file data.
	 */
	private static int ACTION_SEND_FILE = 0;
	private static int ACTION_CHECK_FILE = 1;
	private static int ACTION_PLAY_AUDIO = 2;

	/**
	 * Brain version threshold: above it, sendCommand asks with func 5 or 6 instead of 1; at or
	 * below it, pause and cancel only log before sending.
	 */
	private static int BREAKPOINT_VERSION = 522;

	/**
	 * Buffer of the byte-array sendFile; its first nameLength + 10 bytes are the header and its
	 * last fileLength bytes the content.
	 */
	private byte[] payload;
	/**
	 * File of the C0, check and play paths; it stays set only when the file exists, and
	 * sendData2C0 opens its stream from it.
	 */
	private File c0File;
	/**
	 * 10 KB read buffer reused for every chunk of the file-channel path; a full chunk is sent as
	 * this array itself.
	 */
	private byte[] fileChunk;
	private byte[] buffer4C0;
	private int byteCount;
	/**
	 * Bytes of c0File sent so far on the C0 path; reset to 0 with the header, and once it equals
	 * c0File.length() the func 4 end frame goes out.
	 */
	private int byteOffset = 0;
	private String filePath;
	/**
	 * Count of full 10 KB chunks sent, starting at breakpoint / 10240 on resume; progress is
	 * chunkIndex * 100 / max.
	 */
	private int chunkIndex;

	private FileInputStream in;

	private SendFileCallBack callBack;

	/**
	 * True only while content is streaming; header sends, pause and cancel clear it, which stops
	 * sendFileContent, the byte-array loop and sendFileThird.
	 */
	private boolean sendingContent;

	private boolean isCompelRetransmission;
	/**
	 * Resume offset in bytes from a reply whose byte 6 is 4; 0 means start at the beginning.
	 */
	private int breakpoint;

	/**
	 * Background thread and handler, created only by init, that open the file or command channel
	 * on request.
	 */
	private HandlerThread handlerThread;
	private Handler handler2;

	/**
	 * Length of the current file; hasRobotResidualSpace also compares it in megabytes with the
	 * robot's reported space.
	 */
	private int fileLength;

	private int type;
	/**
	 * Nonzero only for the byte-array sendFile; sendFileMessage uses it to choose between payload
	 * and filePath.
	 */
	private int nameLength;
	private int fileForm;
	private String fileName;

	/**
	 * Number of full 10 KB chunks in the file, the progress divisor; it is 0 for files under 10
	 * KB, but those end on their first read and never reach the division.
	 */
	private int max;
	private int action = ACTION_SEND_FILE;

	private static SendFileAsyncTask asyncTask;

	/**
	 * The handler field initializer runs before this body, so setHandler finds it ready;
	 * registering for TCP state routes channel-inactive events to sendFailure.
	 */
	private SendFileAsyncTask() {
		setHandler();
		FileHandler.setTCPConnectState(this);
	}

	public static SendFileAsyncTask getAsyncTask() {
		if (asyncTask == null) {
			asyncTask = new SendFileAsyncTask();
		}
		return asyncTask;
	}

	/**
	 * handler2 exists only after this, so init must run before any send that finds the file
	 * channel closed; a second call does nothing. Message 1 builds a file-channel connection and 2
	 * a command-channel connection, both off the main thread.
	 */
	public void init() {
		if (handlerThread == null && handler2 == null) {
			handlerThread = new HandlerThread("");
			handlerThread.start();
			handler2 = new Handler(handlerThread.getLooper()) {
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case 1:// 文件通道
						FileThread fileThread = new FileThread(
								GlobalConfig.ROBOT_IP);
						fileThread.buildConnect();
						break;
					case 2:// 指令通道
						MessageThread messageThread = new MessageThread(
								GlobalConfig.ROBOT_IP);
						messageThread.buildConnect();
						break;
					default:
						break;
					}
					super.handleMessage(msg);
				}
			};
		}
	}

	/**
	 * A null callBack keeps the listener from an earlier call. If the file channel is closed, only
	 * a connect request is queued and nothing is sent here; otherwise the header goes out at once.
	 */
	public void sendFile(int type, int fileForm, String filePath,
			String fileName, boolean isCompelRetransmission,
			SendFileCallBack callBack) {
		this.action = ACTION_SEND_FILE;
		this.nameLength = 0; // a file, not an earlier byte-array payload
		this.type = type;
		this.fileForm = fileForm;
		this.filePath = filePath;
		this.fileName = fileName;
		if (callBack != null) {
			this.callBack = callBack;
		}
		this.isCompelRetransmission = isCompelRetransmission;

		if (!FileThread.isOpen()) {
			handler2.sendEmptyMessage(1);
		} else {
			sendFileMessage();
		}
	}

	public void checkFileExist(int type, int fileForm, String filePath,
			String fileName, boolean isCompelRetransmission,
			SendFileCallBack callBack) {
		this.action = ACTION_CHECK_FILE;
		this.type = type;
		this.fileForm = fileForm;
		this.filePath = filePath;
		this.fileName = fileName;
		if (callBack != null) {
			this.callBack = callBack;
		}
		this.isCompelRetransmission = isCompelRetransmission;

		if (!FileThread.isOpen()) {
			handler2.sendEmptyMessage(1);
		} else {
			sendCheckFileExistCmmd();
		}
	}
	
	
	/**
	 * Sends over the heartbeat connection instead of the file channel. It detaches the
	 * send-success pump, stops keep-alive and sends the func 1 header with sendFileCallBack, so
	 * each reply pulls the next 1 KB, then starts the response timer. A missing file reports
	 * status 3 and clears c0File without touching the other fields.
	 */
	public void sendFile2C0(int type, int fileForm, String filePath,
			String fileName, boolean isCompelRetransmission,
			SendFileCallBack callBack) {

		c0File = new File(filePath);
		if (!c0File.exists()) {
			sendFailure(3, "");
			c0File = null;
			return;
		}
		action = ACTION_SEND_FILE;
		this.type = type;
		this.fileForm = fileForm;
		this.filePath = filePath;
		this.fileName = fileName;
		if (callBack != null) {
			this.callBack = callBack;
		}
		this.isCompelRetransmission = isCompelRetransmission;

		ClientDataProcess.getDataProcess().setOnSendMessageSuccess(null);
		// 取消心跳
		TCPAsyncTask.getAsyncTask().cancelKeepLiveListening();

		sendData2C0(1, 1);
		startUpgreadTimer();
		// Types 10 and 14 through 22 also close the scan screen and show the upgrade dialog.
		if(isBrainDUpdateCmd(type)){
			ScanQRAsyncTask.getAsyncTask().closeUpgradeDialog(ActivityConfigs.BROADCAST_EVENT_KILL_SCANC0ACTIVITY);
			ScanQRAsyncTask.getAsyncTask().showUpgradeDialog();
		}
	}
			
	
	/**
	 * Sends only the func 8 header over the heartbeat connection; a reply with byte 6 equal to 8
	 * stops the timer and is posted as success. Unlike sendFile2C0 it leaves keep-alive running.
	 */
	public void checkBrainDFileExist(int type, int fileForm, String filePath,
			String fileName,SendFileCallBack callBack){
		
		c0File = new File(filePath);
		if (!c0File.exists()) {
			sendFailure(3, "");
			c0File = null;
			return;
		}
		action = ACTION_CHECK_FILE;
		this.type = type;
		this.fileForm = fileForm;
		this.filePath = filePath;
		this.fileName = fileName;
		if (callBack != null) {
			this.callBack = callBack;
		}
		this.isCompelRetransmission = false;

		ClientDataProcess.getDataProcess().setOnSendMessageSuccess(null);

		sendData2C0(1, 8);
		startUpgreadTimer();
	}

	/**
	 * Starts like sendFile2C0 but as ACTION_PLAY_AUDIO: replies with byte 6 of 1 or 4 go straight
	 * to the callback instead of pulling file chunks; sendAudioData2BrainD sends further frames
	 * through the same reply dispatcher.
	 */
	public void play(int type, int fileForm, String filePath,
			String fileName, SendFileCallBack callBack) {

		c0File = new File(filePath);
		if (!c0File.exists()) {
			sendFailure(3, "");
			c0File = null;
			return;
		}
		action = ACTION_PLAY_AUDIO;
		this.type = type;
		this.fileForm = fileForm;
		this.filePath = filePath;
		this.fileName = fileName;
		if (callBack != null) {
			this.callBack = callBack;
		}
		this.isCompelRetransmission = false;

		ClientDataProcess.getDataProcess().setOnSendMessageSuccess(null);
		// 取消心跳
		TCPAsyncTask.getAsyncTask().cancelKeepLiveListening();

		sendData2C0(1, 1);
		startUpgreadTimer();
	}
	
	/**
	 * Ends a C0 or play session from outside: restores keep-alive, asks the service to pull the
	 * heartbeat up and cancels the response timer; it sends no frame.
	 */
	public void stop(){
		TCPAsyncTask.getAsyncTask().recoverKeepLiveListening();
		DalmeliaService.service.pullUpHeartBeat(GlobalConfig.ROBOT_IP);
		closeUpgreadTimer();
	}

	/**
	 * True for type 10 and for 14 through 22 inclusive; 11 to 13 return false.
	 */
	private boolean isBrainDUpdateCmd(int type){
		if(type == 10 || 
				type == 14 ||
				type == 15 || 
				type == 16 || 
				type == 17 ||
				type == 18 ||
				type == 19 || 
				type == 20 ||
				type == 21 ||
				type == 22)
			return true;
		return false;
	}
	
	
	/**
	 * Variant without a listener; it reuses whatever callBack is already set.
	 */
	public void sendFile(int type, int fileForm, String filePath,
			String fileName, boolean isCompelRetransmission) {
		this.action = ACTION_SEND_FILE;
		this.nameLength = 0; // a file, not an earlier byte-array payload
		this.type = type;
		this.fileForm = fileForm;
		this.filePath = filePath;
		this.fileName = fileName;
		this.isCompelRetransmission = isCompelRetransmission;

		if (!FileThread.isOpen()) {
			handler2.sendEmptyMessage(1);
		} else {
			sendFileMessage();
		}
	}

	public void setSendFileListener(SendFileCallBack listener) {
		if (listener != null) {
			this.callBack = listener;
		}
	}

	/**
	 * payload must start with a nameLength + 10 byte header whose bytes 2 to 5 hold the content
	 * length, and must end with that many content bytes. A nameLength of 0 would make
	 * sendFileMessage send the file at filePath instead.
	 */
	public void sendFile(byte[] payload, int nameLength, SendFileCallBack callBack) {
		this.action = ACTION_SEND_FILE;
		this.payload = payload;
		if (callBack != null) {
			this.callBack = callBack;
		}
		this.nameLength = nameLength;

		if (!FileThread.isOpen()) {
			handler2.sendEmptyMessage(1);
		} else {
			sendFileMessage();
		}
	}

	/**
	 * Dispatches on the state left by the last sendFile or checkFileExist call, once the file
	 * channel is open.
	 */
	public void sendFileMessage() {
		LogMgr.d("");
		if (action == ACTION_CHECK_FILE) {
			LogMgr.d("");
			sendCheckFileExistCmmd();
		} else {
			LogMgr.d("" + nameLength);
			if (nameLength != 0) {
				sendFileFirst(this.payload, this.nameLength);
			} else {
				sendFileFirst();
			}
		}

	}

	/**
	 * 发送二进制类文件
	 */
	private void sendFileFirst(final byte[] payload, int nameLength) {
		// The chunks below go out in one loop, not one per sent message.
		ClientDataProcess.getDataProcess().setOnSendMessageSuccess(null);
		// 先发送文件信息
		handler.sendEmptyMessageDelayed(4, 10000);

		// Example: nameLength 5 copies bytes 0 to 14, the header with a 5-byte name.
		byte[] first = new byte[nameLength + 10];
		System.arraycopy(payload, 0, first, 0, nameLength + 10);
		LogMgr.d(""+ Utils.bytesToString(first, first.length));

		startSendFile(first, 1, 1,
				new TCPResultCallback() {

					@Override
					public void onSuccess(byte[] result) {
						if (result != null && result[5] == -96 && result[6] == 1) {// 准备发送文件
							LogMgr.d(""
									+ Utils.bytesToString(result,result.length));
							// The matching reply cancels the 10-second watchdog before content
							// starts.
							handler.removeMessages(4);
							sendFileSecond(payload);
						}
					}

					@Override
					public void onFailure(String failureResult) {
						handler.removeMessages(4);
						sendFailure(2, failureResult);
					}
				});
	}
	
	/**
	 * 发送文件第二步
	 */
	private void sendFileSecond(byte[] payload) {
		// 然后在发送文件内容
		sendingContent = true;
		// Reads the content length from header bytes 2 to 5 and takes that many bytes from the end
		// of payload.
		int fileLength = DataProcess.bytesToInt4(payload, 2);

		byte[] second = new byte[fileLength];
		System.arraycopy(payload, payload.length - fileLength, second, 0,
				fileLength);

		// Example: 25,000 content bytes go as two 10,240-byte frames and one of 4,520; each is
		// handed to sendFileMsg without waiting, and a cleared sendingContent stops the loop
		// between chunks.
		if (second.length > 1024 * 10) {
			for (int i = 0; i < second.length / (1024 * 10); i++) {
				if (!sendingContent)
					return;
				byte[] buffer = new byte[1024 * 10];
				System.arraycopy(second, i * (1024 * 10), buffer, 0,
						1024 * 10);
				startSendFile(buffer, 1, 3, null);
			}
			if (second.length % (1024 * 10) > 0 && sendingContent) {
				byte[] buffer = new byte[second.length % (1024 * 10)];
				System.arraycopy(second, second.length
						- second.length % (1024 * 10), buffer, 0,
						second.length % (1024 * 10));
				startSendFile(buffer, 1, 3, null);
			}
		} else {
			startSendFile(second, 1, 3, null);
		}
	}
	

	private void sendFileFirst() {
		// Registering this as send-success listener makes each completed frame call
		// onSendMessageSuccess, which reads and sends the next chunk; the byte-array path and the
		// check clear it.
		ClientDataProcess.getDataProcess().setOnSendMessageSuccess(this);
		// 先发送文件信息，然后再发送文件内容
		final File file = new File(filePath);
		if (!file.exists()) {
			sendFailure(3, "");
			return;
		}
		handler.sendEmptyMessageDelayed(4, 10000);

		sendingContent = false;
		// Header layout: byte 0 type, byte 1 form, bytes 2 to 5 length, bytes 6 to 9 CRC32, then
		// the name; the name "a.bin" gives a 15-byte header.
		byte[] command = new byte[fileName.getBytes().length + 10];

		command[0] = (byte) type;
		command[1] = (byte) fileForm;

		// Cast to int, so only lengths up to Integer.MAX_VALUE fit the four header bytes.
		this.fileLength = (int) file.length();
		System.arraycopy(DataProcess.intToByteArray(fileLength), 0, command, 2,
				4);

		int crc32 = (int) FileUtils.getCRC32(file);
		System.arraycopy(DataProcess.intToByteArray(crc32), 0, command, 6, 4);

		byte[] name = fileName.getBytes();
		System.arraycopy(name, 0, command, 10, name.length);

		sendCommand(command);
	}

	/*------------------检查文件是否存在----------------------------*/
	public void sendCheckFileExistCmmd() {
		// Builds the same header as sendFileFirst but sends it with func 8 and no chunk pump;
		// sendFileCallBack handles the reply.
		ClientDataProcess.getDataProcess().setOnSendMessageSuccess(null);
		// 先发送文件信息
		final File file = new File(filePath);
		if (!file.exists()) {
			sendFailure(3, "");
			return;
		}
		handler.sendEmptyMessageDelayed(4, 10000);

		sendingContent = false;
		byte[] command = new byte[fileName.getBytes().length + 10];

		command[0] = (byte) type;
		command[1] = (byte) fileForm;

		this.fileLength = (int) file.length();
		System.arraycopy(DataProcess.intToByteArray(fileLength), 0, command, 2,
				4);

		int crc32 = (int) FileUtils.getCRC32(file);
		System.arraycopy(DataProcess.intToByteArray(crc32), 0, command, 6, 4);

		byte[] name = fileName.getBytes();
		System.arraycopy(name, 0, command, 10, name.length);

		sendCheckFileCommand(command);
	}
	
	/*================================================sendFile2--C0=======================================================*/
	
	private void sendData2C0(int version, int func) {

		// Each C0 step pushes the watchdog back to 30 seconds, so it fires only when a step gets
		// no follow-up.
		handler.removeMessages(4);
		handler.sendEmptyMessageDelayed(4, 30000);

		// The stream is opened before the header goes out, so the first reply can read from it at
		// once.
		if (version == 1 && func == 1) {
			File file = new File(filePath);

			byte[] sendData = new byte[fileName.getBytes().length + 10];
			fileLength = (int) file.length();
			int crc32 = (int) FileUtils.getCRC32(file);

			sendData[0] = (byte) type;
			sendData[1] = (byte) fileForm;

			byte[] byteFileLen = DataProcess.intToByteArray(fileLength);
			System.arraycopy(byteFileLen, 0, sendData, 2, 4);

			byte[] byteCRC = DataProcess.intToByteArray(crc32);
			System.arraycopy(byteCRC, 0, sendData, 6, 4);

			byte[] nameBytes = fileName.getBytes();
			System.arraycopy(nameBytes, 0, sendData, 10, nameBytes.length);

			LogMgr.d(""
					+ Utils.bytesToString(sendData));

			updateProgress(0);

			try {
				fileChunk = new byte[1024 * 10];
				byteOffset = 0;
				in = new FileInputStream(c0File);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
				LogMgr.e("" + e1);
				sendFailure(3, "");
			}
			sendFileData2C0(sendData, version, func, sendFileCallBack);

		} else if (version == 1 && func == 3) {
			// Example: a 2,500-byte file goes as 1,024, 1,024 and 452 bytes, one per reply; on the
			// next reply byteOffset equals the length and the func 4 frame is sent instead.
			try {
				long fileMaxLength = c0File.length();
				if (byteOffset == fileMaxLength) {
					updateProgress(99);
					sendData2C0(1, 4);
				} else {
					int byteSize = 1024;
					buffer4C0 = new byte[byteSize];
					int length = in.read(buffer4C0);
					LogMgr.d("" + length);

					if (length < byteSize) {
						if (length > 0) {
							byte[] lastBuf = new byte[length];
							System.arraycopy(buffer4C0, 0, lastBuf, 0, length);
							sendFileData2C0(lastBuf, version, func,
									sendFileCallBack);
						}
					} else {
						sendFileData2C0(buffer4C0, version, func,
								sendFileCallBack);
					}
					byteOffset += length;
					// Capped at 99 so that only the final success reply reports 100.
					int progress = Utils.getPorgress(byteOffset,
							fileMaxLength);
					if (progress > 99) {
						progress = 99;
					}
					updateProgress(progress);
				}
			} catch (FileNotFoundException e) {
				sendFailure(3, "");
				e.printStackTrace();
				LogMgr.e("" + e);
			} catch (IOException e) {
				sendFailure(3, "");
				e.printStackTrace();
				LogMgr.e("" + e);
			}
		} else if (version == 1 && func == 4) {
			// The stream is closed before the empty end frame; the result comes back as byte 6
			// equal to 3 or 2 in sendFileCallBack.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			byte[] buff = new byte[0];
			sendFileData2C0(buff, version, func, sendFileCallBack);

		}else if (version == 1 && func == 8) {
			// Header only: no stream is opened and no progress is reported.
			File file = new File(filePath);

			byte[] sendData = new byte[fileName.getBytes().length + 10];
			fileLength = (int) file.length();
			int crc32 = (int) FileUtils.getCRC32(file);

			sendData[0] = (byte) type;
			sendData[1] = (byte) fileForm;

			byte[] byteFileLen = DataProcess.intToByteArray(fileLength);
			System.arraycopy(byteFileLen, 0, sendData, 2, 4);

			byte[] byteCRC = DataProcess.intToByteArray(crc32);
			System.arraycopy(byteCRC, 0, sendData, 6, 4);

			byte[] nameBytes = fileName.getBytes();
			System.arraycopy(nameBytes, 0, sendData, 10, nameBytes.length);

			LogMgr.d(""
					+ Utils.bytesToString(sendData));

			sendFileData2C0(sendData, version, func, sendFileCallBack);

		}
	}

	/**
	 * Starts from offset 0 unless a reply with byte 6 equal to 4 supplies one. Brains above
	 * BREAKPOINT_VERSION get func 6 when retransmission is forced and func 5 otherwise; older ones
	 * get func 1.
	 */
	private void sendCommand(byte[] payload) {
		breakpoint = 0;
		
		int func = 1;
		if (TCPAsyncTask.getAsyncTask().getBrainVersion() > BREAKPOINT_VERSION) {
			if (isCompelRetransmission) {
				func = 6;
			} else {
				func = 5;
			}
		}

		startSendFile(payload, 1, func,
				new TCPResultCallback() {

					@Override
					public void onSuccess(byte[] result) {
						if (result != null && result[5] == -96
								&& result[6] == 1) {
							LogMgr.d(""
									+ Utils.bytesToString(result,
											result.length));
							handler.removeMessages(4);
							if (hasRobotResidualSpace(result)) {// 剩余空间
								TCPAsyncTask.getAsyncTask()
										.cancelKeepLiveListening();
								sendFileSecond();
							} else {
								sendFailure(
										4,
										"");
							}

						} else if (result != null && result[5] == -96
								&& result[6] == 4) {
							// 断点续传
							if (hasRobotResidualSpace(result)) {// 剩余空间
								TCPAsyncTask.getAsyncTask()
										.cancelKeepLiveListening();
								// The robot's offset is read before the content phase skips to it.
								breakpoint = getFileBreakpoint(result);
								sendFileSecond();
							} else {
								sendFailure(
										4,
										"");
							}
						}
					}

					@Override
					public void onFailure(String failureResult) {
						handler.removeMessages(4);
						sendFailure(2, failureResult);
					}
				});
	}
	
	/**
	 * The func 8 reply goes to sendFileCallBack, where byte 6 equal to 8 posts it as success.
	 */
	private void sendCheckFileCommand(byte[] payload) {
		breakpoint = 0;
		
		startSendFile(payload, 1, 8,
				sendFileCallBack);
	}


	/**
	 * 发送文件第二步
	 */
	private void sendFileSecond() {
		LogMgr.d("");
		sendingContent = true;

		try {
			File file = new File(filePath);

			// An offset equal to the file length means the robot has all bytes, so only the end
			// frame is sent. Example with breakpoint 30,720: chunkIndex starts at 3 and the stream
			// skips 30,720 bytes, looping because skip may return fewer.
			if (breakpoint == file.length()) {
				updateProgress(99);
				sendFileThird();
			} else {

				in = new FileInputStream(file);
				chunkIndex = 0;
				max = (int) (file.length() / (1024 * 10));

				// 跳过上次的位置
				if (breakpoint != 0) {
					chunkIndex = breakpoint / (1024 * 10);

					int pos = breakpoint;
					while (pos > 0) {
						long skiped = in.skip(pos);
						if (skiped == -1) {
							throw new RuntimeException(file + "");
						} else {
							pos -= skiped;
						}
					}

				}
				fileChunk = new byte[1024 * 10];
				sendFileContent();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			LogMgr.e("" + e);
		} catch (IOException e) {
			e.printStackTrace();
			LogMgr.e("" + e);
		}
	}

	/**
	 * Each call reads one 10 KB chunk and restarts the 15-second watchdog; sendFileSecond calls it
	 * once, then each send-success event calls it again.
	 */
	private void sendFileContent() {
		handler.removeMessages(4);
		handler.sendEmptyMessageDelayed(4, 15000);

		try {
			byteCount = in.read(fileChunk);
			if (sendingContent) {
				if (byteCount < 1024 * 10) {
					LogMgr.d("" + byteCount);
					// -1: the last chunk was full (the size is a multiple of 10 KB); only the end is left.
					if (byteCount > 0) {
						byte[] latBuffer = new byte[byteCount];
						System.arraycopy(fileChunk, 0, latBuffer, 0, byteCount);

						LogMgr.d("" + latBuffer.length);
						startSendFile(latBuffer, 1, 3, null);
					}

					updateProgress(99);
					sendFileThird();

					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					LogMgr.d("" + chunkIndex + ""
							+ byteCount);
					startSendFile(fileChunk, 1, 3, null);

					chunkIndex++;
					// Example: a 51,200-byte file has max 5, so the first chunk gives 20; a file
					// of exactly k full chunks would reach 100 here, hence the cap.
					int index = chunkIndex * 100 / max;
					if (index > 99) {
						index = 99;
					}
					updateProgress(index);
				}

			} else {
				LogMgr.e("" + byteCount);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 发送文件第三步
	 */
	private void sendFileThird() {
		// Clearing sendingContent before the end frame makes a second call return early and keeps
		// later send-success events from reading the closed stream.
		handler.removeMessages(4);
		handler.sendEmptyMessageDelayed(4, 30000);
		if (!sendingContent) {
			LogMgr.d("");
			return;
		}

		sendingContent = false;

		LogMgr.d("");
		byte[] third = new byte[0];
		startSendFile(third,1,4,new TCPResultCallback() {
			@Override
			public void onSuccess(byte[] result) {
				// 接收信息，传输成功
				if (result != null) {
					handler.removeMessages(4);
					LogMgr.d(""
							+ Utils.bytesToString(result, result.length));
					updateProgress(100);
					Message msg = new Message();
					msg.what = 1;
					msg.obj = result;
					// Posted so the callback runs on the main looper.
					handler.sendMessage(msg);
				}
			}

			@Override
			public void onFailure(String failureResult) {
				// 发送失败
				handler.removeMessages(4);
				sendFailure(5,
						"");
				LogMgr.d(""
						+ failureResult);
			}
		});
	}
	
	/**
	 * Stops the pump and the watchdog and restores keep-alive, then sends the empty func 7 frame;
	 * the reply goes to the given callback.
	 */
	public void pauseSendFile(TCPResultCallback sendFileCallBack){
		if (TCPAsyncTask.getAsyncTask().getBrainVersion() <= BREAKPOINT_VERSION) {
			LogMgr.e("");
		}
		sendingContent = false;
		handler.removeMessages(4);
		
		TCPAsyncTask.getAsyncTask().recoverKeepLiveListening();
		
		byte[] buffer = new byte[0];
		startSendFile(buffer, 1, 7, sendFileCallBack);
	}

	/**
	 * Same as pauseSendFile but sends func 2.
	 */
	public void cancelSendFile(TCPResultCallback sendFileCallBack) {
		if (TCPAsyncTask.getAsyncTask().getBrainVersion() <= BREAKPOINT_VERSION) {
			LogMgr.e("");
		}
		sendingContent = false;
		handler.removeMessages(4);
		
		TCPAsyncTask.getAsyncTask().recoverKeepLiveListening();
		
		byte[] buffer = new byte[0];
		startSendFile(buffer, 1, 2, sendFileCallBack);

	}

	/**
	 * Frames payload with the connected robot type, version and func, and sends it on the file
	 * channel through sendFileMsg.
	 */
	private void startSendFile(byte[] payload, int version, int func,
			TCPResultCallback callBack) {
		int sendRobotType =ScanQRAsyncTask.getAsyncTask().getConnectedRobotType();
		byte[] bytesToSend = DataProcess.buildProtocol((byte) (sendRobotType),
				(byte) (version), (byte) (func), payload);
		ClientDataProcess.getDataProcess().sendFileMsg(bytesToSend, callBack);
	}

	/**
	 * Same framing as startSendFile but sent with sendFileByHeartBeat; the C0, check, play and
	 * audio paths use it.
	 */
	private void sendFileData2C0(byte[] payload, int version, int func,
			TCPResultCallback callBack) {
		int sendRobotType = ScanQRAsyncTask.getAsyncTask().getConnectedRobotType();
		LogMgr.d(""
				+ GlobalConfig.BRAIN_TYPE + ""
				+ sendRobotType + "" + type);
		byte[] bytesToSend = DataProcess.buildProtocol((byte) (sendRobotType),
				(byte) (version), (byte) (func), payload);
		ClientDataProcess.getDataProcess().sendFileByHeartBeat(bytesToSend,
				callBack);
		LogMgr.d("");
	}

	public void sendAudioData2BrainD(byte[] payload, int version, int func){
		sendFileData2C0(payload,version,func,sendFileCallBack);
	}

	/**
	 * Compares size in whole megabytes (integer division) with the first four data bytes minus 21.
	 * A 50 MB file against 60 reported fails because 50 > 39. A reply without data counts as
	 * enough space.
	 */
	private boolean hasRobotResidualSpace(byte[] result) {
		byte[] content = DataProcess.getData(result);
		if (content.length > 0) {
			int residualSpace = DataProcess.byteToInt4(content, 0);// 剩余空间
			LogMgr.d("" + residualSpace);
			LogMgr.d("" + fileLength / 1024 / 1024);

			if (fileLength / 1024 / 1024 > residualSpace - 21) {
				return false;
			}
			return true;
		} else {
			return true;
		}
	}

	private int getFileBreakpoint(byte[] result) {
		int breakpoint = 0;
		byte[] content = DataProcess.getData(result);
		// Needs at least eight data bytes and reads the second int, bytes 4 to 7; shorter data
		// gives 0.
		if (content.length > 0 && content.length >= 8) {
			breakpoint = DataProcess.byteToInt4(content, 4);// 断点位置
			LogMgr.d("" + breakpoint);
		}
		return breakpoint;
	}

	/*---------走消息队列的接口------------*/
	private void sendFailure(int status, String message) {
		// Statuses used: 1 channel inactive, 2 send error or error reply, 3 missing or unreadable
		// file, 4 not enough space, 5 end frame failed, 8 no reply for 15 seconds.
		Message msg = new Message();
		msg.what = 2;
		msg.arg1 = status;
		msg.obj = message;
		handler.sendMessage(msg);
		TCPAsyncTask.getAsyncTask().recoverKeepLiveListening();
	}

	private void updateProgress(int progress) {
		Message msg = new Message();
		msg.what = 3;
		// Boxed as Integer; the handler unboxes it and widens it to the listener's float
		// parameter.
		msg.obj = progress;
		handler.sendMessage(msg);
	}

	/**
	 * Main-looper handler. It is declared after the constructor but initialized before the
	 * constructor body runs. Message 1 is success, 2 failure with arg1 as status, 3 progress and 4
	 * the watchdog timeout.
	 */
	HandlerUtils handler = new HandlerUtils(Looper.getMainLooper());

	private void setHandler() {
		handler.setHandler(new HandlerUtils.IHandler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					TCPAsyncTask.getAsyncTask().recoverKeepLiveListening();
					if (callBack != null) {
						callBack.onSuccess((byte[]) msg.obj);
					}
					break;
				case 2:
					TCPAsyncTask.getAsyncTask().recoverKeepLiveListening();
					if (callBack != null) {
						callBack.onFailure(msg.arg1, (String) msg.obj);
					}
					break;
				case 3:
					LogMgr.d("" + msg.obj);
					if (callBack != null) {
						callBack.updateProgress((Integer) msg.obj);
					}else {
						LogMgr.d("");
					}
					break;
				// The watchdog closes the whole TCP connection when APP_TYPE is 8, otherwise only
				// the file channel; it posts no failure callback.
				case 4:
					TCPAsyncTask.getAsyncTask().recoverKeepLiveListening();
					if (GlobalConfig.APP_TYPE == 8) {
						TCPAsyncTask.getAsyncTask().close();
					} else {
						FileThread.closeChannel();
					}
					break;
				}
			}
		});
	}

	/**
	 * Receives results on the main looper, except play replies, which sendFileCallBack calls
	 * directly; progress runs from 0 to 100.
	 */
	public interface SendFileCallBack {
		void onSuccess(byte[] bytes);

		void onFailure(int status, String message);

		void updateProgress(float progress);
	}

	// 启动升级定时器
	private Timer timer;
	private TimerTask timerTask;
	/**
	 * Time of the last reply that pulled more data; replies write it and the timer task reads it
	 * every second.
	 */
	private long lastResponseTime;

	/**
	 * closeUpgreadTimer first keeps two timers from running at once. The task ticks every second;
	 * after 15 seconds without updateReceivedTime it reconnects, restores keep-alive, sets
	 * IS_CONNECT_AGAIN, stops itself and reports status 8.
	 */
	private void startUpgreadTimer() {
		closeUpgreadTimer();
		lastResponseTime = System.currentTimeMillis();

		timer = new Timer();
		timerTask = new TimerTask() {
			@Override
			public void run() {
				if ((System.currentTimeMillis() - lastResponseTime) > 15 * 1000) {
					LogMgr.e("");
					TCPAsyncTask.getAsyncTask().closeAndReconnect();
					TCPAsyncTask.getAsyncTask().recoverKeepLiveListening();
					
					closeUpgreadTimer();
					GlobalConfig.IS_CONNECT_AGAIN = true;
					// Reported on the main looper, as every other result.
					handler.sendMessage(handler.obtainMessage(2, 8, 0, ""));
				}
			}
		};
		timer.schedule(timerTask, 0, 1000);
	}

	private void updateReceivedTime() {
		lastResponseTime = System.currentTimeMillis();
	}

	private void closeUpgreadTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
	}

	/**
	 * Called after each file-channel frame while this is the registered listener; it pumps the
	 * next chunk only for a running transfer, not for checks or play.
	 */
	@Override
	public void onSendMessageSuccess() {
		LogMgr.e("" + sendingContent);
		if (sendingContent && action != ACTION_CHECK_FILE && action != ACTION_PLAY_AUDIO) {
			sendFileContent();
		}
	}

	/**
	 * A failed frame restores keep-alive and closes the connection as the watchdog does; no
	 * failure callback is posted.
	 */
	@Override
	public void onSendMessageFailure() {
		LogMgr.e("");
		TCPAsyncTask.getAsyncTask().recoverKeepLiveListening();
		if (GlobalConfig.APP_TYPE == 8) {
			TCPAsyncTask.getAsyncTask().close();
		} else {
			FileThread.closeChannel();
		}
	}

	/**
	 * Reply dispatcher for the heartbeat and check paths, keyed on byte 6 when byte 5 is -96; any
	 * reply cancels the watchdog. Replies 1 and 4 pull the next C0 step and refresh the response
	 * timer, 2 and 3 end the session, and 7 and 8 stop the timer and post success.
	 */
	private TCPResultCallback sendFileCallBack = new TCPResultCallback() {
		@Override
		public void onSuccess(byte[] result) {
			LogMgr.d("" + Utils.bytesToString(result));

			handler.removeMessages(4);
			if (result != null) {
				if (result[5] == -96 && result[6] == 1) {// 准备接受文件
					LogMgr.d("");
					if (action == ACTION_PLAY_AUDIO) {
						callBack.onSuccess(result);
						closeUpgreadTimer();
					}else {
						sendData2C0(1, 3);
						updateReceivedTime();
					}
				} else if (result[5] == -96 && result[6] == 2) {// 升级失败
					LogMgr.d("");
					sendFailure(2, "");
					TCPAsyncTask.getAsyncTask().recoverKeepLiveListening();
					DalmeliaService.service.pullUpHeartBeat(GlobalConfig.ROBOT_IP);
					closeUpgreadTimer();
				} else if (result[5] == -96 && result[6] == 3) {// 升级成功
					LogMgr.d("");
					handler.removeMessages(4);
					
					LogMgr.d(""
							+ Utils.bytesToString(result));
					
					updateProgress(100);
					Message msg = new Message();
					msg.what = 1;
					msg.obj = result;
					handler.sendMessage(msg);
					
					TCPAsyncTask.getAsyncTask().recoverKeepLiveListening();
					DalmeliaService.service.pullUpHeartBeat(GlobalConfig.ROBOT_IP);
					closeUpgreadTimer();
					
				} else if (result[5] == -96 && result[6] == 4) {// 续传
					LogMgr.d("");
					if (action == ACTION_PLAY_AUDIO) {
						// During play this reply also refreshes the client's last heartbeat time.
						ClientDataProcess.getDataProcess().setLastReceiveHeartTime(System.currentTimeMillis());
						if (callBack != null) {
							callBack.onSuccess(result);
						}
					}else {
						sendData2C0(1, 3);
						updateReceivedTime();
					}
				} else if (result[5] == -96 && result[6] == 5) {// 准备接收插件包
					LogMgr.d("");
				} else if (result[5] == -96 && result[6] == 6) {// 准备接受插件文件
					LogMgr.d("");
				} else if (result[5] == -96 && result[6] == 7) {// 暂停
					LogMgr.d(""
							+ Utils.bytesToString(result));
					closeUpgreadTimer();
					if (result != null) {
						handler.removeMessages(4);
						LogMgr.d(""
								+ Utils.bytesToString(result, result.length));
						Message msg = new Message();
						msg.what = 1;
						msg.obj = result;
						handler.sendMessage(msg);
					}else {
						sendFailure(8, "");
					}
				}else if (result[5] == -96 && result[6] == 8) {// 检查文件是否存在
					closeUpgreadTimer();
					handler.sendMessage(handler.obtainMessage(1, result));
				}
			}
		}

		@Override
		public void onFailure(String failureResult) {
			LogMgr.d("" + failureResult);
			handler.removeMessages(4);
			sendFailure(2, failureResult);
		}
	};

	@Override
	public void channelActiveTCP(int port) {
		
	}

	/**
	 * Losing a channel reports status 1 with the port number as the message.
	 */
	@Override
	public void channelInactiveTCP(int port) {
		sendFailure(1, port+"");
	}

	@Override
	public void exceptionCaughtTCP(int port) {
		
	}
}
