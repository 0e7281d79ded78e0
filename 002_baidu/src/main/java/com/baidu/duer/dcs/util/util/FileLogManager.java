/*
 * Writes log lines to rotating files on a dedicated background thread. writeLog queues each
 * non-empty line as a message. The handler on the log thread adds the line to an in-memory cache
 * and, once the cache holds more lines than the flush count, appends the whole cache to the
 * current file and empties it. File choice reuses the newest file in the log directory while it is
 * under the size limit; otherwise it creates a file named from the current time and deletes the
 * oldest one to keep the count near the limit. init must set the directory before anything is
 * written, and release stops this instance's thread, which is not restarted.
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
public class FileLogManager {
    private static final int WHAT_MSG_LOG = 1;
    private String mLogPath;// 日志目录
    private int mFileNum; // log文件个数
    private long mFileSize;// 每个log文件大小上限,b为单位
    private File mCurrentLogFile;// 当前正在写的log文件
    /**
     * With the default 0, every line is written at once; with 5, the sixth cached line triggers
     * writing all six.
     */
    private int mFlushCount = 0;// 超过一定条数,在写日志;
    private List<String> mLogCache = new ArrayList<String>();
    private volatile boolean isRelease; //是否已经调用了release方法
    /**
     * Started in the constructor, so the thread runs as soon as the instance exists, even before
     * init.
     */
    private HandlerThread handlerThread = new HandlerThread("log-thread");
    private Handler mLogHandler;

    //内部静态类实现单例
    private static class SingletonHolder {
        private static FileLogManager instance = new FileLogManager();
    }

    public static FileLogManager getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * @param logPath  log文件放置路径的绝对路径
     * @param fileNum  通过保留的log文件个数
     * @param fileSize 每个log大小
     */
    public void init(String logPath, int fileNum, long fileSize) {
        mLogPath = logPath;
        mFileNum = fileNum;
        mFileSize = fileSize;
    }

    /**
     * 停止写日志线程,丢弃未写入的日志
     */
    public void release() {
        // Set first so that writeLog and any write in progress stop. Pending lines are then
        // dropped and the thread quits, so later writeLog calls do nothing.
        isRelease = true;
        if (mLogHandler != null) {
            mLogHandler.removeCallbacksAndMessages(null);
        }
        if (handlerThread != null) {
            handlerThread.quit();
        }
        mLogCache.clear();
    }

    public FileLogManager() {
        handlerThread.start();
        // Bound to the log thread's looper, so caching and file handling run there one message at
        // a time.
        mLogHandler = new Handler(handlerThread.getLooper()){
            @Override
            public void handleMessage(Message msg){
                if (msg.what == WHAT_MSG_LOG) {
                    synchronized (mLogCache){
                        mLogCache.add((String)msg.obj);
                        if (mLogCache.size() > mFlushCount) {
                            writeToFile(mLogCache);
                        }
                    }
                }
            }
        };
    }

    /**
     * 设置一定条数后再写入日志文件
     * @param flushCount 内存中缓存超过flushCount条数据就写文件
     */
    public void setFlushCount(int flushCount) {
        mFlushCount = flushCount;
    }

    /**
     * 将一条日志交给日志线程异步写入
     */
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
        // Returns at once; the line is written later on the log thread exactly as given, and no
        // newline is added, so callers must supply their own separators.
        mLogHandler.sendMessage(msg);
    }

    /**
     * 写入到文件
     */
    private void writeToFile(List<String> content){
        if (isRelease) {
            return;
        }
        // Size is checked before writing, so a file can pass mFileSize by one batch. Example: a
        // file at 990 bytes with a 1000-byte limit grows to 1040 after a 50-byte batch, and the
        // next batch moves to another file.
        if (mCurrentLogFile == null || mCurrentLogFile.length() >= mFileSize) {
            mCurrentLogFile = getLogFile();
        }
        // Before init the path is empty and no file is found. The cache is then kept rather than
        // cleared and keeps growing until a file can be opened.
        if (mCurrentLogFile == null) {
            return;
        }
        FileWriter fileWriter = null;
        try{
            fileWriter = new FileWriter(mCurrentLogFile, true);//如果文件存在,则追加内容;如果文件不存在,则创建文件
            for (String str : content) {
                if (isRelease) {
                    break;
                }
                fileWriter.write(str);
            }
            // If release broke the loop early, the unwritten lines are still cleared and so
            // dropped. If a write threw, this line is skipped and the lines stay cached for the
            // next attempt.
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

    /**
     * 获取日志文件
     *
     * @return 返回当前应该写的日志文件
     */
    private File getLogFile() {
        if (TextUtils.isEmpty(mLogPath)) {
            return null;
        }
        File file = new File(mLogPath);
        // A null result, for example when the directory does not exist, is treated like an empty
        // directory. Every entry, subdirectories included, counts toward the file limit.
        File[] files = file.listFiles();//获取路径mlogPath下所有文件和目录的抽象路径名
        if (files == null || files.length <= 0) {
            return createLogFile();
        }
        List<File> list = sortLogFiles(files);
        //删除多余的日志文件
        if (list.size() > mFileNum) {
            // Only the oldest entry is removed per call, so a directory far over the limit is
            // trimmed by one file per rotation.
            list.get(0).delete();
        }
        // 判断最后那个文件文件大小
        if (list.size() > 0) {
            File lastFile = list.get(list.size() - 1);
            // 如果最后那个文件还没达到大小,则接着写;否则重新建一个
            if (lastFile.length() < mFileSize) {
                return lastFile;
            } else if (list.size() == mFileNum) {// 如果日志文件达到个数了,在新建也是删除最早的一个
                list.get(0).delete();
            }
        }
        return createLogFile();
    }

    /**
     * 新建一个log文件。命名 yyyy-MM-dd-HH-mm-ss.log
     */
    private File createLogFile() {
        // Names resolve to the second, so a second file in the same second is the first one, which
        // is kept and appended to.
        File file = new File(mLogPath, new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.getDefault()).format(new Date()) + ".log");
        if (file.exists()) {
            return file; //文件存在,就接着写
        }
        try {
            // createNewFile throws when the file cannot be made, for example when the directory is
            // missing. That leads to null, so writeToFile skips the batch and keeps the cache.
            boolean result = file.createNewFile();
            if (result) {
                return file;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 对log日志文件排序,最早的放在头上
     */
    private List<File> sortLogFiles(File[] files) {
        List<File> list = Arrays.asList(files);
        // Sorts ascending by last-modified time, so index 0 is the oldest and the last index the
        // newest. The sort is stable, so equal times keep their listFiles order.
        Collections.sort(list, new Comparator<File>() {
            public int compare(File file, File t1) {
                if (file.lastModified() < t1.lastModified())// 修改时间小的排前面
                {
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
