package com.dalmelia.apdemo.util;

import com.dalmelia.apdemo.enums.MediaTypeEnum;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

public class FileUtils {

    /**
     * Robot-side path of a local media file: targetDir/fileName, e.g. "default/pic.png".
     * Null when the directory is not one of RobotMediaPlayer's or the path has no file name.
     */
    public static String getUploadDirPath(String targetDir, String localPath, MediaTypeEnum mediaType) {
        if (!"default".equals(targetDir) && !"upload".equals(targetDir)) {
            return null;
        }
        String name = new File(localPath).getName();
        if (name.isEmpty()) {
            return null;
        }
        return targetDir + "/" + name;
    }

    public static long getCRC32(File file) {
        CRC32 crc32 = new CRC32();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                crc32.update(buffer, 0, count);
            }
        } catch (IOException e) {
            LogMgr.e("getCRC32 " + e);
        }
        return crc32.getValue();
    }
}
