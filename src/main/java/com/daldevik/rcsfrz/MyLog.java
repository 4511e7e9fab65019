/*
 * Writes an info message to logcat and also appends it, with a timestamp, to rclog.txt in an rclog
 * folder on external storage. The folder is created on every call. Two other methods delete the
 * file or the whole folder. All three methods are synchronized on the class, so a write and a
 * delete never overlap.
 */
package com.daldevik.rcsfrz;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日志: 输出到logcat并写入 <SD卡>/rclog/rclog.txt (用户日志上传读取此文件)
 */
public class MyLog {

    private static File getLogDir() {
        return new File(Environment.getExternalStorageDirectory() + File.separator + "rclog/");
    }

    public static synchronized void i(String tag, String msg) {
        // Prefixing "" turns a null msg into the text "null" for logcat.
        Log.i(tag, "" + msg);
        File dir = getLogDir();
        dir.mkdirs();
        try {
            // true opens the file in append mode, so each call adds one line shaped like "<date
            // time> TAG: text".
            FileWriter fw = new FileWriter(new File(dir, "rclog.txt"), true);
            fw.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + tag + ": " + msg + "\n");
            fw.close();
        } catch (IOException e) {
            // A failed write is only reported to logcat; callers never see the exception.
            Log.i("MyLog", "写入日志失败:" + e.getMessage());
        }
    }

    /** 删除日志文件 */
    public static synchronized void deleteFile() {
        new File(getLogDir(), "rclog.txt").delete();
    }

    /** 删除日志目录 */
    public static synchronized void deleteDir() {
        File dir = getLogDir();
        // listFiles returns null when the folder does not exist or cannot be read, hence the
        // check.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
        dir.delete();
    }
}
