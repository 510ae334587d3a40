package com.example.mylibrary.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** File helpers; a null path counts as a missing file. */
public class FileUtils {

    public static boolean isExists(String path) {
        return path != null && new File(path).exists();
    }

    public static boolean mkdirs(String path) {
        if (path == null) {
            return false;
        }
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }

    /** Creates the file (and its folders) if missing; true when it exists afterwards. */
    public static boolean createFile(String path) {
        if (path == null) {
            return false;
        }
        File file = new File(path);
        if (file.exists()) {
            return true;
        }
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try {
            return file.createNewFile();
        } catch (IOException e) {
            return false;
        }
    }

    /** Replaces the file's content with the UTF-8 text. */
    public static boolean writeFile(String path, String content) {
        if (path == null || content == null) {
            return false;
        }
        createFile(path);
        try (OutputStream out = new FileOutputStream(path)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Paths of the plain files in dir (not its sub-folders); a plain file gives itself. */
    public static List<String> getFilePaths(File dir) {
        List<String> list = new ArrayList<String>();
        if (dir == null || !dir.exists()) {
            return list;
        }
        if (dir.isFile()) {
            list.add(dir.getPath());
            return list;
        }
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile()) {
                    list.add(f.getPath());
                }
            }
        }
        return list;
    }
}
