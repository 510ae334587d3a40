/*
 * Static helpers that map the device language to entries of the lang table, pick the language part
 * out of a media version string, check robot names against the supported models and decide from a
 * version comparison whether the service must be fetched. showSyncFragment opens the sync-voice
 * dialog. robotArray and robotVersionArray are parallel, so index i of one belongs to index i of
 * the other.
 */
package com.dalmelia.apdemo.sri.util;

import android.content.Context;
import android.os.Bundle;

import com.dalmelia.apdemo.enums.RobotEnum;
import com.dalmelia.apdemo.util.CallbackConfig;
import com.dalmelia.apdemo.util.DialogFragmentConstants;
import com.dalmelia.apdemo.util.DialogFragmentUtils;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.Utils;
import com.example.mylibrary.utils.JsonUtil;

import java.util.List;

public class ServiceCtrl {


    /**
     * The order must match robotVersionArray, because isNeedGetService uses one index for both
     * arrays.
     */
    static String[] robotArray = {RobotEnum.M0.getName(), RobotEnum.M1_1.getName(), RobotEnum.M2_1.getName(), RobotEnum.C0.getName()};

    static String[] robotVersionArray = {"", "", "", ""};


    /**
     * Public and mutable. The code shown reads only indexes 0, 1 and 2.
     */
    public static String[] lang = {"", "", "", "", "", ""};


    public static String getLang(Context context) {
        String lang;
        if (Utils.getLanguage(context).equals("")) {
            lang = ServiceCtrl.lang[0];
        } else {
            lang = ServiceCtrl.lang[1];
        }
        return lang;
    }

    /**
     * SetCurrLang runs first so that CurrLang is current. A value of 0 maps to lang[0], 2 maps to
     * lang[2], and anything else maps to lang[1].
     */
    public static String getJsonFileLang(Context context) {
        Utils.SetCurrLang(context);
        String lang;
        if (CallbackConfig.CurrLang == 0) {
            lang = ServiceCtrl.lang[0];

        } else if (CallbackConfig.CurrLang == 2) {
            lang = ServiceCtrl.lang[2];
        } else {
            lang = ServiceCtrl.lang[1];
        }
        return lang;
    }


    /**
     * Splits on "_". The first part serves the lang[0] language and the second part serves the
     * others, with a fallback to the first when there is only one part. For example, "a_b" gives
     * "a" or "b", and "a" gives "a" either way.
     */
    public static String getJsonVersion(Context context, String mediaVersion) {

        String json;

        if (mediaVersion != null) {
            String lang = ServiceCtrl.getLang(context);
            // "_" splits to an empty array because trailing empty parts are dropped, so it skips
            // the branch and returns null, as a null mediaVersion does.
            String[] split = mediaVersion.split("_");
            if (split.length > 0) {
                if (lang.equals(ServiceCtrl.lang[0])) {
                    json = split[0];
                } else {
                    if (split.length != 1) {
                        json = split[1];
                    } else {
                        json = split[0];
                    }
                }
                return json;

            }
        }

        LogMgr.d("");


        return null;

    }


    /**
     * The match is exact and case-sensitive against the four names in robotArray.
     */
    public static boolean isSupportRotbot(String robotstr) {
        boolean is = false;
        for (int i = 0; i < robotArray.length; i++) {
            if (robotArray[i].equals(robotstr)) {
                is = true;
                break;
            }
        }
        return is;
    }

    /**
     * Only a negative compareVersion result for the matching robot returns false. An unknown robot
     * returns true, and so does any exception, such as one from a null robotName.
     */
    public static boolean isNeedGetService(String robotName, String brainDVersion) {
        try {
            for (int i = 0; i < robotVersionArray.length; i++) {
                if (robotName.equals(robotArray[i])) {
                    int b = Utils.compareVersion(brainDVersion, robotVersionArray[i]);
                    if (b < 0) {
                        return false;
                    } else {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * 显示下载的同步语音对话框
     */

    public static void showSyncFragment(Context context, List<String> syncList) {

        Bundle bundle = new Bundle();
        bundle.putInt("dialog_fragment_action",
                DialogFragmentConstants.FRAGMENT_SYNC_VOICE);

        // The list travels as a JSON string under "dialog_fragment_data", with the action under
        // "dialog_fragment_action", so the receiving side must read these same keys.
        String jsonStr = JsonUtil.toJson(syncList);


        bundle.putString("dialog_fragment_data", jsonStr);
        DialogFragmentUtils.startActivityToSyncFile(bundle, context);
    }


}
