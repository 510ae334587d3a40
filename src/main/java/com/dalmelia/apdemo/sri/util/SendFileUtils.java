package com.dalmelia.apdemo.sri.util;

import com.dalmelia.apdemo.async.UDPAsyncTask;
import com.dalmelia.apdemo.control.SendFileAsyncTask;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.apdemo.util.LogMgr;

import java.nio.charset.StandardCharsets;

/** Voice sync: file upload to a BrainD robot and its JSON version. */
public class SendFileUtils {
    /** File form of the voice files in the robot's file commands. */
    private static final int FORM_VOICE = 0x11;

    public static void sendFileToRobot(int robotType, String filePath, String fileName,
                                       SendFileAsyncTask.SendFileCallBack callBack) {
        SendFileAsyncTask.getAsyncTask().sendFile2C0(robotType, FORM_VOICE, filePath, fileName, false, callBack);
    }

    /**
     * Tells the robot its JSON version (UDP 00 54, the version as text; the robot answers A0 54,
     * which comes back as the local broadcast "set_robot_json_version"). False when there is no
     * version or no robot to send it to.
     */
    public static boolean setRobotJsonVersion(String version, String language) {
        if (version == null || GlobalConfig.ROBOT_IP == null || GlobalConfig.ROBOT_IP.isEmpty()) {
            LogMgr.d("setRobotJsonVersion not sent: version = " + version + " ip = " + GlobalConfig.ROBOT_IP);
            return false;
        }
        LogMgr.d("setRobotJsonVersion " + version + " lang = " + language);
        UDPAsyncTask.getAsyncTask().sendMore(GlobalConfig.ROBOT_IP, 9999, 9999,
                version.getBytes(StandardCharsets.UTF_8), GlobalConfig.BRAIN_TYPE, 0x00, 0x54);
        return true;
    }

    /** Language part of a name saved by DownLoadPath.setJsonFileName (model_lang_version). */
    public static String getJsonLanguage(String jsonFileName) {
        if (jsonFileName == null) {
            return null;
        }
        int lastUnderscore = jsonFileName.lastIndexOf('_');
        if (lastUnderscore < 0) {
            return null;
        }
        String rest = jsonFileName.substring(0, lastUnderscore);
        return rest.substring(rest.lastIndexOf('_') + 1);
    }

    /** Version part of a name saved by DownLoadPath.setJsonFileName (model_lang_version). */
    public static String getJsonVersion(String jsonFileName) {
        if (jsonFileName == null) {
            return null;
        }
        int lastUnderscore = jsonFileName.lastIndexOf('_');
        return lastUnderscore < 0 ? null : jsonFileName.substring(lastUnderscore + 1);
    }
}
