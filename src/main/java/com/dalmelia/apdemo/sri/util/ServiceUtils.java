/*
 * Asks a server for the connected robot's JSON file, keyed by model, language and media version,
 * and stores the file locally. getServiceJsonInfo first passes a chain of guards: the sync switch,
 * a present media version, the update flag, a supported model, and a need-to-request check. It
 * then posts to the contrast URL. If that reply carries no JSON data, it falls through to
 * getServiceUpdateInfo with no callback. getServiceUpdateInfo posts the same three fields to the
 * update URL, saves the result and reports to an optional callback. Both methods read connection
 * state from the shared ScanQRAsyncTask instance.
 */
package com.dalmelia.apdemo.sri.util;

import android.content.Context;
import android.text.TextUtils;

import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.enums.RobotEnum;
import com.dalmelia.apdemo.sri.ApiUtils.ApiConstantPath;
import com.dalmelia.apdemo.sri.domain.GetJsonFileInterface;
import com.dalmelia.apdemo.sri.domain.RobotJsonInfo;
import com.dalmelia.apdemo.sri.domain.RobotUpdateInfo;
import com.dalmelia.apdemo.util.ActivityConfigs;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.apdemo.util.LogMgr;
import com.example.mylibrary.utils.FileUtils;
import com.example.mylibrary.utils.JsonUtil;
import com.example.mylibrary.utils.OkHttpStopCallback;
import com.example.mylibrary.utils.OkHttpUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;

/**
 * @ClassName: ServiceUtils
 * @Description: 服务器请求
 * 
 */
public class ServiceUtils {

    public static void getServiceJsonInfo(final Context context) {
        if(!GlobalConfig.IS_OPEN_FILE_SYNC){
            LogMgr.d(""+GlobalConfig.IS_OPEN_FILE_SYNC);
            return;
        }
        int connectedTypes = ScanQRAsyncTask.getAsyncTask().getConnectedRobotType();
        // The robot name comes from the connected type code through RobotEnum. Every later check
        // and the "model" field use this name.
        String robotType = RobotEnum.getRobotType(connectedTypes).getName();

        String brainDMediaVersion = ScanQRAsyncTask.getAsyncTask().getBrainDMediaVersion(context); // 获取BrainD媒体版本号
        String connectedBrainDVersion = ScanQRAsyncTask.getAsyncTask().getConnectedBrainDVersion();// 获取已连接BrainD版本号

        // A null media version stops here, so the "version" entry sent below is never null on this
        // path.
        if(brainDMediaVersion==null || !ActivityConfigs.isUpdateSyncFile){
            LogMgr.d(""+ActivityConfigs.isUpdateSyncFile);
            return;
        }

        /**
         * 判断当前机型是否支持
         */
        boolean isSupportRobot = ServiceCtrl.isSupportRotbot(robotType);
        if(!isSupportRobot){
            LogMgr.d(""+robotType);
            return;
        }

        /**
         * 不需要请求服务器时return
         */
        boolean isNeedGetService = ServiceCtrl.isNeedGetService(robotType, connectedBrainDVersion);
        if(!isNeedGetService){
            LogMgr.d(""+connectedBrainDVersion);
            return;
        }
        // M2_1 is requested under the M1_1 name. This happens only after the support and need
        // checks have run with the original name.
        if(robotType.equals(RobotEnum.M2_1.getName())){
            robotType = RobotEnum.M1_1.getName();
        }
        Map<String, String> map = new HashMap<String, String>();
        String languageInfo = ServiceCtrl.getLang(context);
        // The model is lowercased only for the request. The earlier checks saw the enum name
        // unchanged.
        robotType = robotType.toLowerCase();
        map.put("model", robotType); // 机型
        map.put("lang", languageInfo); // 语言
        map.put("version", brainDMediaVersion); // 版本号
        LogMgr.d("----http-post-stmContrastUrl-->>" + map.toString());
        OkHttpUtils.getInstance().post(ApiConstantPath.stmContrastUrl, map, RobotJsonInfo.class, new OkHttpStopCallback<RobotJsonInfo>() {

            @Override
            public void onSuccess(Response response, RobotJsonInfo data) {
                LogMgr.d("--sync--http-post->" + JsonUtil.toJson(data));
                // The file name is saved before the JSON body. When json_data is null or empty,
                // the update endpoint is queried instead. With a null callback, that result is
                // only stored and nobody is notified.
                if (data != null) {
                    // ****保存jsonfile的名字，带版本号的格式
                    DownLoadPath.setJsonFileName(context, data.getModel(), data.getLang(), data.getVer_name() + "");
                    // ********保存JsonFile****
                    if (data.getJson_data() != null && !TextUtils.isEmpty(data.getJson_data())) {
                        JsonFileUtils.saveJsonFile(context, data.getJson_data());
                    }else{
                        ServiceUtils.getServiceUpdateInfo(context,null);
                    }
                }

                // Only a non-null reply with code 1 creates the audio download directory. The sync
                // fragment opens only if the sync list is also non-empty. Any other reply is just
                // logged.
                if (data != null && data.getCode() == 1) {
                    String downLoadAudio = DownLoadPath.getDownLoadAudio(context);
                    FileUtils.mkdirs(downLoadAudio);
                    List<String> sync_list = data.getSync_list();
                    if ((sync_list != null) && sync_list.size() > 0) {
                        ServiceCtrl.showSyncFragment(context, sync_list);
                    }
                } else {
                    LogMgr.d("");
                }
            }
            // Failures and errors go only to the base callback handling. Nothing is retried and
            // the sync screen is not shown.
            @Override
            public void onFailure(Request request, Exception e) {
                super.onFailure(request, e);
            }

            @Override
            public void onError(Response response, int error_code, Exception exception) {
                super.onError(response, error_code, exception);
            }
        }); // 传递map，没有image
    }

    /**
     * 按机型、语言、当前版本号请求服务器的json文件
     * 
     * @param context
     * @param jsonFileInterface
     *            返回json文件的回调
     */
    public static void getServiceUpdateInfo(final Context context, final GetJsonFileInterface jsonFileInterface) {
        // No guards run here, so mediaVersion may be null and is put into the map as it is.
        String languageInfo = ServiceCtrl.getLang(context);
        final String mediaVersion = ScanQRAsyncTask.getAsyncTask().getBrainDMediaVersion(context); // 获取版本号

        int connectedTypes = ScanQRAsyncTask.getAsyncTask().getConnectedRobotType();
        // Unlike getServiceJsonInfo, there is no M2_1 to M1_1 remap, so an M2_1 robot is sent
        // under its own lowercased name.
        String robotInfo = RobotEnum.getRobotType(connectedTypes).getName();
        Map<String, String> map = new HashMap<String, String>();
        robotInfo = robotInfo.toLowerCase();
        map.put("model", robotInfo); // 机型
        map.put("lang", languageInfo); // 语言
        map.put("version", mediaVersion); // 版本号
        LogMgr.d("----http-post-stmUpdateUrl-->>" + map.toString());
        OkHttpUtils.getInstance().post(ApiConstantPath.stmUpdateUrl, map, RobotUpdateInfo.class, new OkHttpStopCallback<RobotUpdateInfo>() {

            @Override
            public void onSuccess(Response response, RobotUpdateInfo data) {
                LogMgr.d("----http-post->" + JsonUtil.toJson(data));
                // For a non-null reply, saveJsonFile runs even when json_data is null or empty.
                if (data != null) {
                    // ****保存jsonfile的名字，带版本号的格式
                    DownLoadPath.setJsonFileName(context, data.getModel(), data.getLang(), data.getVersion() + "");
                    // ********保存JsonFile****
                    JsonFileUtils.saveJsonFile(context, data.getJson_data());

                    // The callback gets the stored path from DownLoadPath.getJsonFile, not the
                    // reply body.
                    if (jsonFileInterface != null) {
                        jsonFileInterface.onSuccess(DownLoadPath.getJsonFile(context));
                    }
                } else if (jsonFileInterface != null) {
                    // A null reply is reported as a failure with an empty message.
                    jsonFileInterface.onFailure(""); // 下载失败
                }
            }

            @Override
            public void onFailure(Request request, Exception exception) {
                super.onFailure(request, exception);
                // A network failure passes the exception's message to the callback after the base
                // handling runs.
                if (jsonFileInterface != null) {
                    jsonFileInterface.onFailure(exception.getMessage());
                }
            }

            @Override
            public void onError(Response response, int error_code, Exception exception) {
                super.onError(response, error_code, exception);
                // An error response reports failure the same way, so callers see one failure path
                // for both cases.
                if (jsonFileInterface != null) {
                    jsonFileInterface.onFailure(exception.getMessage());
                }
            }
        });
    }

}
