/*
 * Writes log lines to size-limited files on a background handler thread. writeLog sends each
 * non-empty line as a message; the handler caches it and, once more lines than the flush count are
 * held, appends the batch to the current log file. Files live in the directory given to init, each
 * capped by a byte size, and the number of files is kept near a count by deleting the oldest by
 * modification time; new files are named from the current time. Apart from release, only the log
 * thread touches the cache, and release stops that thread permanently.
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
 * 日志文件管理
 */
public class InternalFileLogManager {
    private static final int WHAT_MSG_LOG = 1;
    /**
     * Log directory; it is empty until init, and while it is empty nothing is written.
     */
    private String mLogPath;
    /**
     * Number of files to keep; 0 until init.
     */
    private int mFileNum;
    /**
     * Per-file byte limit, checked before each batch.
     */
    private long mFileSize;
    /**
     * Reused across batches until its length reaches mFileSize.
     */
    private File mCurrentLogFile;
    /**
     * A batch is written once the cache holds more lines than this: 0 writes every line, and 2
     * writes on every third line.
     */
    private int mFlushCount = 0;
    private List<String> mLogCache = new ArrayList<String>();
    /**
     * Volatile because writeLog and release run on caller threads while the log thread reads it.
     */
    private volatile boolean isRelease;
    private HandlerThread handlerThread = new HandlerThread("log-thread");
    private Handler mLogHandler;

    private static class SingletonHolder {
        private static InternalFileLogManager instance = new InternalFileLogManager();
    }

    public static InternalFileLogManager getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Only stores the settings. Call it before logs arrive, because an unset path keeps lines
     * cached without writing them.
     */
    public void init(String logPath, int fileNum, long fileSize) {
        mLogPath = logPath;
        mFileNum = fileNum;
        mFileSize = fileSize;
    }

    public void release() {
        // Set before the queue is cleared and the thread quits, so writes in progress and later
        // writeLog calls stop; cached lines are discarded.
        isRelease = true;
        if (mLogHandler != null) {
            mLogHandler.removeCallbacksAndMessages(null);
        }
        if (handlerThread != null) {
            handlerThread.quit();
        }
        mLogCache.clear();
    }

    public InternalFileLogManager() {
        handlerThread.start();
        mLogHandler = new Handler(handlerThread.getLooper()){
            @Override
            public void handleMessage(Message msg){
                if (msg.what == WHAT_MSG_LOG) {
                    mLogCache.add((String)msg.obj);
                    if (mLogCache.size() > mFlushCount) {
                        writeToFile(mLogCache);
                    }
                }
            }
        };
    }

    public void setFlushCount(int flushCount) {
        mFlushCount = flushCount;
    }

    public void writeLog(String log) {
        if (isRelease) {
            return;
        }
        if (TextUtils.isEmpty(log)) {
            return;
        }
        Message msg = Message.obtain();
        msg.what = WHAT_MSG_LOG;
        msg.obj = log;
        // Message.obtain reuses pooled messages. The string is written later on the log thread
        // exactly as given, with no newline added.
        mLogHandler.sendMessage(msg);
    }

    private void writeToFile(List<String> content){
        if (isRelease) {
            return;
        }
        // Example: with a 1000-byte limit and the current file at 1000 bytes or more, a new file
        // is chosen; at 999 bytes the whole next batch still goes into it.
        if (mCurrentLogFile == null || mCurrentLogFile.length() >= mFileSize) {
            mCurrentLogFile = getLogFile();
        }
        if (mCurrentLogFile == null) {
            return;
        }
        FileWriter fileWriter = null;
        try{
            fileWriter = new FileWriter(mCurrentLogFile, true);
            for (String str : content) {
                if (isRelease) {
                    break;
                }
                fileWriter.write(str);
            }
            // Reached only if no write threw, so a failed batch stays cached and is retried with
            // the next line; lines skipped because of release are dropped here.
            content.clear();
            fileWriter.flush();
        } catch (Exception e){
            e.printStackTrace();
        } finally{
            if (fileWriter != null) {
                try {
                    fileWriter.close();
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
        File file = new File(mLogPath);
        // A null result, as for a missing directory, leads straight to creating a new file there.
        File[] files = file.listFiles();
        if (files == null || files.length <= 0) {
            return createLogFile();
        }
        List<File> list = sortLogFiles(files);
        // Deletes only the oldest entry; subdirectories count toward the limit too.
        if (list.size() > mFileNum) {
            list.get(0).delete();
        }
        if (list.size() > 0) {
            File lastFile = list.get(list.size() - 1);
            if (lastFile.length() < mFileSize) {
                return lastFile;
            } else if (list.size() == mFileNum) {
                list.get(0).delete();
            }
        }
        return createLogFile();
    }

    private File createLogFile() {
        // Second-resolution names; a same-second name keeps the existing file and appends to it.
        File file = new File(mLogPath, new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.getDefault()).format(new Date()) + ".log");
        if (file.exists()) {
            return file;
        }
        try {
            // Both a false result and an IOException end in null, which makes writeToFile skip
            // this batch.
            boolean result = file.createNewFile();
            if (result) {
                return file;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private List<File> sortLogFiles(File[] files) {
        List<File> list = Arrays.asList(files);
        // Oldest first, so the last element is the file that writing resumes in.
        Collections.sort(list, new Comparator<File>() {
            public int compare(File file, File t1) {
                if (file.lastModified() < t1.lastModified()) {
                    return -1;
                }
                if (file.lastModified() == t1.lastModified()) {
                    return 0;
                }
                return 1;
            }
        });
        return list;
    }
}
