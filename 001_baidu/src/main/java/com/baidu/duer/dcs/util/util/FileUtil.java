package com.baidu.duer.dcs.util.util;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 调试用的文件: pcm录音目录和速度信息文件
 */
public class FileUtil {
    private static final String TAG = "FileUtil";

    /**
     * 外部存储下的 DCS/Pcm 目录, 不存在时创建
     */
    public static String getPcmDir() {
        File dir = new File(Environment.getExternalStorageDirectory(), "DCS/Pcm");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /**
     * 速度信息打开时(SpeedInfoUtil.OPEN), 把文本追加到 DCS/Info/speed.txt
     */
    public static synchronized void appendStrToFileNew(String text) {
        if (!SpeedInfoUtil.OPEN) {
            return;
        }
        File dir = new File(Environment.getExternalStorageDirectory(), "DCS/Info");
        dir.mkdirs();
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(new File(dir, "speed.txt"), true);
            outputStream.write(text.getBytes("UTF-8"));
        } catch (IOException e) {
            LogUtil.wc(TAG, "appendStrToFileNew", e);
        } finally {
            CommonUtil.closeQuietly(outputStream);
        }
    }
}
