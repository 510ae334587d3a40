/*
 * Reads the radio JSON files bundled in assets and saves a JSON string to the file path that
 * DownLoadPath gives. getJsonString picks one of four asset names from the robot model and the
 * language, then reads that asset through readJsonFile. saveJsonFile writes a given string to the
 * app's JSON file.
 */
package com.dalmelia.apdemo.sri.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.dalmelia.apdemo.enums.RobotEnum;
import com.dalmelia.apdemo.util.LogMgr;
import com.example.mylibrary.utils.FileUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class JsonFileUtils {

    /**
     * 读取assets中的json文件内容
     */

    static public String readJsonFile(Context context, String filename) {
        StringBuilder stringBuilder = new StringBuilder();
        BufferedReader bf = null;
        try {
            AssetManager assetManager = context.getAssets();
            // No charset is passed, so the platform default is used, which is UTF-8 on Android.
            bf = new BufferedReader(new InputStreamReader(
                    assetManager.open(filename)));
            String line;
            // readLine drops line breaks and lines are joined with nothing between them, so a file
            // holding "{" and "}" on two lines comes back as "{}".
            while ((line = bf.readLine()) != null) {
                stringBuilder.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bf != null) {
                try {
                    bf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return stringBuilder.toString();
    }

    static public String getJsonString(String model, String lang, Context context) {
        String jsonStr = null;
        // The model must equal the lowercased enum name exactly. The language test picks the CN
        // asset and any other value picks EN. Any other model returns null, and a null model or
        // lang throws.
        if (model.equals(RobotEnum.M0.getName().toLowerCase())) {
            if (lang.equals("")) {
                jsonStr = JsonFileUtils.readJsonFile(context, "M0_CN_radio.json");
            } else {
                jsonStr = JsonFileUtils.readJsonFile(context, "M0_EN_radio.json");
            }
        } else if (model.equals(RobotEnum.M1_1.getName().toLowerCase())) {
            if (lang.equals("")) {

                jsonStr = JsonFileUtils.readJsonFile(context, "M1_1_CN_radio.json");
            } else {
                jsonStr = JsonFileUtils.readJsonFile(context, "M1_1_EN_radio.json");
            }
        }
        return jsonStr;
    }

    static public void saveJsonFile(Context context, String jsonStr) {

        String filePath = DownLoadPath.getJsonFile(context);
        // The file is created before the checks below, so this runs even when nothing is written
        // afterwards.
        FileUtils.createFile(filePath);
        if (!TextUtils.isEmpty(jsonStr) && !TextUtils.isEmpty(filePath)) {
            boolean isSucceed = FileUtils.writeFile(filePath, jsonStr);
            if (!isSucceed) {
                LogMgr.d("");
            }

        }
    }
}
