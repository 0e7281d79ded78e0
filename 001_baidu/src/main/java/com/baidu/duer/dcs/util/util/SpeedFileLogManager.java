/*
 * Writes log lines to rotating files in a folder, using a dedicated "log-thread" background
 * thread. writeLog wraps each string in a Message. The handler on that thread appends the string
 * to mLogCache, and once the cache holds more than mFlushCount entries, writeToFile appends them
 * all to the current file and clears the cache. getLogFile reuses the newest file while it is
 * below mFileSize; otherwise it deletes the oldest file when the folder is at its limit and asks
 * createLogFile for a new timestamp-named file. init must run before writes can reach a file, and
 * release stops the thread for good.
 */
package com.baidu.duer.dcs.util.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * <p>
 * desc: 日志存储在文件中
 * </p>
 *
 */
public class SpeedFileLogManager {
    private String mLogPath;//日志存放路径
    private int mFileNum;//日志文件数量
    private long mFileSize;//单个日志文件大小
    private List<String> mLogCache;
    private Handler mLogHandler;
    private File mCurrentLogFile;//当前写入的日志文件
    private HandlerThread handlerThread;
    /**
     * volatile because release sets it on the caller's thread while writeToFile reads it on the
     * log thread; nothing resets it, so a released instance stays silent.
     */
    private volatile boolean isRelease;
    private static final int WHAT_MSG_LOG = 1;//日志记录
    /**
     * With the default 0, every message triggers a write (size 1 > 0); with 5, the sixth queued
     * line triggers one write of all six.
     */
    private int mFlushCount;

    public SpeedFileLogManager() {
        mFlushCount = 0;
        mLogCache = new ArrayList<>();
        handlerThread = new HandlerThread("log-thread");
        handlerThread.start();
        // The handler is bound to the background looper, so handleMessage and writeToFile, and
        // with them mLogCache and mCurrentLogFile, run on the log thread.
        mLogHandler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == WHAT_MSG_LOG) {
                    mLogCache.add((String) msg.obj);
                    if (mLogCache.size() > mFlushCount) {
                        writeToFile(mLogCache);
                    }
                }
            }
        };
    }

    private static class SingletonHolder {
        private static SpeedFileLogManager instance = new SpeedFileLogManager();
    }

    public static SpeedFileLogManager getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * 初始化
     *
     * @param path
     * @param fileNum
     * @param fileSize
     */
    public void init(String path, int fileNum, long fileSize) {
        mLogPath = path;
        mFileNum = fileNum;
        mFileSize = fileSize;
    }

    public void release() {
        isRelease = true;
        if (null != mLogHandler) {
            // Queued messages are dropped first, so lines not yet handled are lost rather than
            // written after release.
            mLogHandler.removeCallbacksAndMessages(null);
        }
        if (null != handlerThread) {
            handlerThread.quit();
        }
        mLogCache.clear();
    }

    public void setFlushCount(int flushCount) {
        mFlushCount = flushCount;
    }

    /**
     * 写日志
     *
     * @param logContent
     */
    public void writeLog(String logContent) {
        if (isRelease) {
            return;
        }
        if (TextUtils.isEmpty(logContent)) {
            return;
        }
        Message message = Message.obtain();
        message.what = WHAT_MSG_LOG;
        message.obj = logContent;
        mLogHandler.sendMessage(message);

    }

    /**
     * 写日志到文件
     *
     * @param logContents
     */
    private void writeToFile(List<String> logContents) {
        if (isRelease) {
            return;
        }
        // Rotation is checked once per batch, so a large batch can push the file past mFileSize
        // before the next check.
        if (mCurrentLogFile == null || mCurrentLogFile.length() >= mFileSize) {
            mCurrentLogFile = getLogFile();
        }
        // null means no path is set or the file could not be created; the cache is kept and
        // retried with the next message.
        if (mCurrentLogFile == null) {
            return;
        }
        FileWriter fw = null;
        try {
            fw = new FileWriter(mCurrentLogFile, true);
            for (String logContent : logContents) {
                if (!isRelease) {
                    fw.write(logContent);
                } else {
                    break;
                }
            }
            // The cache is cleared only after the loop, so a write that throws leaves the lines
            // cached for the next attempt.
            logContents.clear();
            fw.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fw != null) {
                try {
                    fw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    private File getLogFile() {
        if (TextUtils.isEmpty(mLogPath)) {
            return null;
        }
        File folder = new File(mLogPath);
        File[] logFiles = folder.listFiles();
        // The files are sorted oldest first by last-modified time, so index 0 is the oldest and
        // the last index is the newest.
        if (logFiles != null && logFiles.length > 0) {
            List<File> files = sortLogFiles(logFiles);
            if (files.size() > mFileNum) {
                //移除最老的日志文件
                File file = files.get(0);
                file.delete();
            }
            if (files.size() > 0) {
                File latest = files.get(files.size() - 1);
                if (latest.length() < mFileSize) {
                    return latest;
                } else if (files.size() == mFileNum) {
                    files.get(0).delete();
                }
            }
        }
        return createLogFile();
    }

    /**
     * 创建新的日志文件
     *
     * @return
     */
    private File createLogFile() {
        // The name has second resolution, so two files created in the same second get the same
        // name. The earlier one is then kept and appended to.
        File file = new File(mLogPath, new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.getDefault())
                .format(new Date()) + ".log");
        if (file.exists()) {
            return file;
        }
        try {
            if (file.createNewFile()) {
                return file;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 按日志文件的最后修改时间排序
     *
     * @param files 所有的日志文件
     * @return
     */
    private List<File> sortLogFiles(File[] files) {
        // Arrays.asList wraps the array, so sorting reorders the array itself, and the list has a
        // fixed size.
        List<File> fileList = Arrays.asList(files);
        Collections.sort(fileList, new Comparator<File>() {
            @Override
            public int compare(File file1, File file2) {
                if (file1.lastModified() < file2.lastModified()) {
                    return -1;
                } else if (file1.lastModified() > file2.lastModified()) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });
        return fileList;
    }

}
