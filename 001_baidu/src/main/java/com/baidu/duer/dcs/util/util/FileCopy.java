package com.baidu.duer.dcs.util.util;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileCopy {
    private static String TAG = FileCopy.class.getSimpleName();

    public static boolean copyFile(String souceFilePath, String targetFilePath) {
        if (TextUtils.isEmpty(souceFilePath) || TextUtils.isEmpty(targetFilePath)) {
            LogUtil.ic(TAG, "souceFilePath or targetFilePath is null");
            return false;
        }
        // The old target is removed because a RandomAccessFile opened in rw mode overwrites
        // without truncating, so a shorter source would leave stale tail bytes.
        File file = new File(targetFilePath);
        if (file.exists()) {
            file.delete();
        }
        InputStream inputStream = null;
        RandomAccessFile outputStream = null;

        try {
            // An existing path on disk takes precedence; only otherwise is the string parsed for a
            // scheme.
            if (new File(souceFilePath).exists()) {
                inputStream = new FileInputStream(souceFilePath);
            } else {
                String pattern = "(.*?)://(.*)";
                Pattern r = Pattern.compile(pattern);
                Matcher matcher = r.matcher(souceFilePath);
                if (matcher.find()) {
                    String strScheme = matcher.group(1);
                    String strFilePath = matcher.group(2);
                    if (strScheme.equalsIgnoreCase("file")) {
                        inputStream = new FileInputStream(strFilePath);
                    } else if (strScheme.equalsIgnoreCase("asset") || strScheme.equalsIgnoreCase("assets")) {
                        String appendSplit = "";
                        // Both "a/b.txt" and "/a/b.txt" end up as "/assets/a/b.txt".
                        if (strFilePath.startsWith("/") == false) {
                            appendSplit = "/";
                        }
                        inputStream = FileCopy.class.getResourceAsStream("/assets" + appendSplit + strFilePath);
                    } else if (strScheme.equalsIgnoreCase("res")) {
                        inputStream = FileCopy.class.getResourceAsStream(strFilePath);
                    }
                }
            }
            // No stream here means a file-like path that does not exist, an unknown scheme, no
            // "://" at all, or a missing resource.
            if (null == inputStream) {
                LogUtil.ic(TAG, "souceFilePath invalid : " + souceFilePath);
                return false;
            }

            int byteRead = 0;
            byte[] buf = new byte[1024];
            File fileDest = new File(targetFilePath);
            outputStream = new RandomAccessFile(fileDest, "rw");
            // read returns -1 at end of stream, which ends the loop.
            while ((byteRead = inputStream.read(buf)) > 0) {
                outputStream.write(buf, 0, byteRead);
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                    inputStream = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                    outputStream = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    public static String getFilesDir() {
        // Every failure below returns an empty string, never null.
        Context context = SystemServiceManager.getAppContext();
        if (context == null) {
            return "";
        }

        File filesDir = context.getFilesDir();
        if (filesDir == null) {
            return "";
        }

        String dir = filesDir.getAbsolutePath();
        if (!TextUtils.isEmpty(dir)) {
            File file = new File(dir);
            if (!file.exists()) {
                boolean mkdirs = file.mkdirs();
                if (!mkdirs) {//mkdirs创建失败，返回空路径
                    return "";
                }
            }
            return dir;
        } else {
            return "";
        }
    }
}
