/*
 * Appends log strings to rotating files in one directory, on a dedicated background thread.
 * writeLog posts each string to a Handler on that thread, which adds it to a cache and flushes the
 * whole cache once it holds more than mFlushCount entries. A flush appends to the current file
 * until it reaches mFileSize; then getLogFile reuses the newest file if it has room, or creates a
 * timestamp-named one, deleting the oldest by modification time as the count reaches mFileNum.
 * init must supply path and limits first; release stops the thread and drops pending logs.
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
import java.util.List;
import java.util.Locale;

/**
 * 日志写入工具，根据时间记录到对应文件中；
 */

public class FileLogManager {
    /**
     * Target number of log files in mLogPath, set by init.
     */
    private int mFileNum;
    /**
     * Size in bytes at which a log file counts as full.
     */
    private long mFileSize;
    private HandlerThread handlerThread = new HandlerThread("log-thread");
    private Handler mLogHandler;

    private String mLogPath;
    private File mCurrentLogFile;

    private static final int WHAT_MSG_LOG = 0x1;

    private volatile boolean isRelease;

    /**
     * With the default 0 every message is written at once; with 3 the fourth message triggers a
     * write of all four.
     */
    private int mFlushCount = 0;

    /**
     * Pending lines; writeToFile clears them only after a write finishes, so after an exception
     * they stay cached and are retried with the next message.
     */
    private List<String> mLogCache = new ArrayList<>();

    public static FileLogManager getInstance() {
        return SingletonHolder.instance;
    }

    private static class SingletonHolder {
        private static FileLogManager instance = new FileLogManager();
    }

    public FileLogManager() {
        handlerThread.start();
        // Bound to the log thread's looper, so caching and file writes run one at a time on that
        // thread.
        mLogHandler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == WHAT_MSG_LOG) {
                    synchronized (mLogCache) {
                        mLogCache.add((String) msg.obj);
                        if (mLogCache.size() > mFlushCount) {
                            writeToFile(mLogCache);
                        }
                    }
                }
            }
        };
    }

    /**
     * Until a path is set, getLogFile returns null and flushes leave entries in the cache.
     */
    public void init(String logPath, int num, long size) {
        this.mLogPath = logPath;
        this.mFileNum = num;
        this.mFileSize = size;
    }

    public void release() {
        // Set before tearing down the queue so writeLog and an in-progress write loop stop.
        isRelease = true;
        if (mLogHandler != null) {
            mLogHandler.removeCallbacksAndMessages(null);
        }
        if (handlerThread != null) {
            handlerThread.quit();
        }
        mLogCache.clear();
    }

    public void setFlushCount(int count){
        this.mFlushCount = count;
    }

    public void writeLog(String content) {
        if (isRelease) {
            return;
        }
        if (TextUtils.isEmpty(content)){
            return;
        }
        // The string rides in obj and is handled on the log thread, off the caller's thread.
        Message msg = Message.obtain();
        msg.what = WHAT_MSG_LOG;
        msg.obj = content;
        mLogHandler.sendMessage(msg);
    }

    private void writeToFile(List<String> content) {
        if (isRelease) {
            return;
        }
        // Size is checked once per flush, so a large batch can carry a file past mFileSize before
        // the next rotation.
        if (mCurrentLogFile == null || mCurrentLogFile.length() >= mFileSize) {
            mCurrentLogFile = getLogFile();
        }

        if (mCurrentLogFile == null) {
            return;
        }

        FileWriter writer = null;
        try {
            // Append mode keeps earlier content of a reused file; strings are written as is, with
            // no separator added.
            writer = new FileWriter(mCurrentLogFile, true);
            for (String log : content) {
                if (isRelease) {
                    break;
                }
                writer.write(log);
            }
            content.clear();
            writer.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                    writer = null;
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
        File dir = new File(mLogPath);
        File[] files = dir.listFiles();
        // listFiles returns null when the path is not a readable directory, which leads straight
        // to creating a file.
        if (files != null && files.length > 0) {
            List<File> fileList = sortLogFiles(files);
            // Example with mFileNum 5: six files delete the oldest; exactly five with the newest
            // full also delete the oldest before a new file is made.
            if (fileList.size() > mFileNum) {
                fileList.get(0).delete();
            }
            if (fileList.size() > 0) {
                File lastFile = fileList.get(fileList.size() - 1);
                if (lastFile.length() < mFileSize) {
                    return lastFile;
                } else if (fileList.size() == mFileNum) {
                    fileList.get(0).delete();
                }
            }
        }

        return createLogFile();
    }

    private File createLogFile() {
        // Names have one-second resolution. A second file created in the same second is the first
        // one, which is kept and appended to.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.getDefault());
        String fileName = sdf.format(new Date());
        File file = new File(mLogPath, fileName + ".log");
        if (file.exists()) {
            return file;
        }
        try {
            // false means the file appeared meanwhile, which falls through to null.
            if (file.createNewFile()) {
                return file;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private List<File> sortLogFiles(File[] files) {
        List<File> fileList = Arrays.asList(files);
        Collections.sort(fileList, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                // Oldest first, so index 0 is the oldest file and the last index the newest.
                if (lhs.lastModified() < rhs.lastModified()) {
                    return -1;
                }
                if (lhs.lastModified() == rhs.lastModified()) {
                    return 0;
                }
                return 1;
            }
        });
        return fileList;
    }
}
