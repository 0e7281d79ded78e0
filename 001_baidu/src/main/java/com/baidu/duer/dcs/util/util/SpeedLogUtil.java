/*
 * Static logging front end that sends text and JSON to the Android log and, through
 * SpeedFileLogManager, to files. init copies settings from a Builder, creates the log folder and
 * configures the file manager. Callers then use dcf for objects or jsonC for JSON strings; both
 * act only while open_log is true. printText and printJson filter by level and format the message,
 * and println picks the tag and routes the text to the console, the file or both according to two
 * shared static flags. dcf and jsonC rewrite those flags, so each call sets the routing for
 * whatever prints next.
 */
package com.baidu.duer.dcs.util.util;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpeedLogUtil {
    private static final String TAG = "LogUtil";
    public final static int LEVEL_VERBOSE = 1;
    public final static int LEVEL_DEBUG = 2;
    public final static int LEVEL_INFO = 3;
    public final static int LEVEL_WARM = 4;
    public final static int LEVEL_ERROR = 5;
    public final static int LEVEL_NONE = 6;
    //每次刷新写日志到文件前保存多少条日志，默认为单条立即写入
    private static int mFlushCount;
    //记录的日志文件的最大数量
    private static int mFileNum;
    //单个日志文件的大小
    private static int mFileSize;
    //日志文件保存的地址
    private static String mExtraFilePath;
    //日志级别，根据不同的状态，打印日志的方式与内容不同
    private static int mLogLevel;
    private static String mDefaultTag;
    /**
     * Master switch for dcf and jsonC; printJson called directly does not check it.
     */
    public static boolean open_log = false;
    /**
     * 是否输出到控制台
     */
    public static boolean enable_log_console;
    /**
     * 是否输出到文件
     */
    public static boolean enable_log_to_file;


    private SpeedLogUtil() { /* cannot be instantiated */ }

    public static void init(Builder builder) {
        mFlushCount = builder.getFlushCount();
        mLogLevel = builder.getLogLevel();
        mDefaultTag = builder.getDefaultTag();
        mFileNum = builder.getFileNum();
        mFileSize = builder.getFileSize();
        mExtraFilePath = builder.getExtraFilePath();
        enable_log_to_file = builder.isEnableLogToFile();
        enable_log_console = builder.isEnableLogToConsole();
        // File logging needs a folder, so an empty path fails fast here rather than every write
        // being skipped later.
        if (enable_log_to_file && TextUtils.isEmpty(mExtraFilePath)) {
            throw new IllegalArgumentException("the log's path is empty");
        }
        if (mExtraFilePath != null) {
            File file = new File(mExtraFilePath);
            if (!file.exists()) {
                file.mkdirs();
            }
            // mkdirs can fail, or the path can name a plain file; this is only logged and init
            // carries on.
            if (!file.isDirectory()) {
                Log.e(TAG, "Create log dir failed, log path: " + mExtraFilePath);
            }
        }
        SpeedFileLogManager.getInstance().init(mExtraFilePath, mFileNum, mFileSize);
        SpeedFileLogManager.getInstance().setFlushCount(mFlushCount);
    }

    public static void release() {
        SpeedFileLogManager.getInstance().release();
    }

    public static void dcf(Object object) {
        if (!open_log) {
            return;
        }
        // These assignments change the shared flags, so dcf both prints to the console and queues
        // a file write.
        enable_log_console = true;
        enable_log_to_file = true;
        printText(LEVEL_DEBUG, null, object, null);
    }


    public static void jsonC(String msg) {
        if (!open_log) {
            return;
        }
        enable_log_console = true;
        // File output is turned off here, so jsonC only prints to the console.
        enable_log_to_file = false;
        printJson(LEVEL_DEBUG, null, msg);
    }

    private static final int MIN_STACK_OFFSET = 2;

    private static int getStackOffset(StackTraceElement[] trace) {
        if (null != trace) {
            // The first two frames are skipped; the first later frame from a class other than
            // SpeedLogUtil is taken as the caller, so the header points at the code that called
            // into this class.
            for (int i = MIN_STACK_OFFSET; i < trace.length; i++) {
                if (!trace[i].getClassName().equals(SpeedLogUtil.class.getName())) {
                    return i;
                }
            }

        }
        return -1;
    }

    /**
     * 获取调用栈
     *
     * @return
     */
    private static String getHeadInfo() {
        StackTraceElement[] stacks = Thread.currentThread()
                .getStackTrace();
        int offset = getStackOffset(stacks);
        if (offset == -1) {
            return "[Get Info Error]";
        }
        StackTraceElement caller = stacks[offset];
        String callerClazzName = caller.getClassName();
        // Example: "com.a.Foo$1" becomes "Foo$1.java" once the package is cut, then "Foo.java"
        // once the inner-class part is cut, giving a header such as "[(Foo.java:42)#run]".
        if (callerClazzName.contains(".")) {
            String[] spilts = callerClazzName.split("\\.");
            callerClazzName = spilts[spilts.length - 1] + SUFFIX_JAVA;
        }
        if (callerClazzName.contains("$")) {
            callerClazzName = callerClazzName.split("\\$")[0] + SUFFIX_JAVA;
        }
        String methodName = caller.getMethodName();
        int lineNumber = caller.getLineNumber();
        return "[(" + callerClazzName + ":" + lineNumber + ")#" + methodName + "]";
    }

    private static void printText(int level, String tag, Object object, Throwable t) {
        // Levels are ordered 1 to 6, so with mLogLevel set to LEVEL_INFO (3), debug messages (2)
        // are dropped; before init, mLogLevel is 0 and nothing is filtered.
        if (level < mLogLevel) {
            return;
        }
        String text;
        // object must be non-null. Wrapping it in an Object[] lets deepToString handle primitive
        // and nested arrays alike: int[]{1,2} yields "[[1, 2]]", and the substring strips the
        // outer pair to "[1, 2]".
        if (object.getClass().isArray()) {
            String wrapped = Arrays.deepToString(new Object[]{object});
            text = wrapped.substring(1, wrapped.length() - 1);
        } else {
            text = object.toString();
        }
        println(level, tag, text, t);
    }

    private static SimpleDateFormat sDateFormat;

    /**
     * SimpleDateFormat keeps internal state, so the shared formatter is created lazily and used
     * only under the class lock.
     */
    private static synchronized String getTime() {
        if (sDateFormat == null) {
            sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
        }
        return sDateFormat.format(new Date());
    }

    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    private static void println(int logType, String tag, String msg, Throwable t) {
        String realTag;
        if (TextUtils.isEmpty(tag)) {
            realTag = mDefaultTag;
        } else {
            // Tags of 23 characters or more are replaced by the default tag.
            if (tag.length() >= 23) {
                realTag = mDefaultTag;
            } else {
                realTag = tag;
            }
        }
        if (enable_log_console) {
            switch (logType) {
                case LEVEL_VERBOSE:
                    Log.v(realTag, msg, t);
                    break;
                case LEVEL_DEBUG:
                    Log.d(realTag, msg, t);
                    break;
                case LEVEL_INFO:
                    Log.i(realTag, msg, t);
                    break;
                case LEVEL_WARM:
                    Log.w(realTag, msg, t);
                    break;
                case LEVEL_ERROR:
                    Log.e(realTag, msg, t);
                    break;
                // LEVEL_NONE and unknown levels print nothing to the console, but the file branch
                // below still runs.
                default:
                    break;
            }

        }
        if (enable_log_to_file) {
            StringBuilder builder = new StringBuilder();
            // Each file entry starts with a newline and a space and ends with a newline, so
            // entries written back to back stay on separate lines.
            builder.append("\n").append(" ").append(msg);
            if (t != null) {
                builder.append(Log.getStackTraceString(t));
            }
            builder.append("\n");
            SpeedFileLogManager.getInstance().writeLog(builder.toString());
        }
    }

    private static final int INDENT_SPACES = 4;
    private static final String SUFFIX_JAVA = ".java";

    public static void printJson(int type, String tag, String jsonFormat) {
        if (type < mLogLevel) {
            return;
        }

        if (TextUtils.isEmpty(jsonFormat)) {
            return;
        }
        String result = jsonFormat;
        try {
            // Only text starting with "{" or "[" is reformatted with a 4-space indent; other text,
            // or JSON that fails to parse, is printed as given.
            if (jsonFormat.startsWith("{")) {
                JSONObject jsonObject = new JSONObject(jsonFormat);
                result = jsonObject.toString(INDENT_SPACES);
            } else if (jsonFormat.startsWith("[")) {
                JSONArray jsonArray = new JSONArray(jsonFormat);
                result = jsonArray.toString(INDENT_SPACES);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String headInfo = getHeadInfo();
        result = headInfo + LINE_SEPARATOR + result;
        // Each line goes through println on its own, so long JSON is split into separate log calls
        // and, when file output is on, separate file entries.
        String[] lines = result.split(LINE_SEPARATOR);
        for (String line : lines) {
            println(type, tag, line, null);
        }
    }

    public static class Builder {
        private int logLevel;
        private String defaultTag;
        private int fileNum;
        private int fileSize;
        private String extraFilePath;
        private boolean enableLogToFile;
        private boolean enableLogToConsole;
        private int flushCount;

        /**
         * Defaults: all levels, tag "LogUtils", up to 10 files of 1 MiB each, console and file
         * output off, and a flush count of 0, which writes every line as it arrives.
         */
        public Builder() {
            logLevel = LEVEL_VERBOSE;
            defaultTag = "LogUtils";
            fileNum = 10;
            fileSize = 1024 * 1024;
            enableLogToFile = false;
            enableLogToConsole = false;
            flushCount = 0;
        }

        public int getLogLevel() {
            return logLevel;
        }

        public Builder setLogLevel(int logLevel) {
            this.logLevel = logLevel;
            return this;
        }

        public int getFlushCount() {
            return flushCount;
        }

        public Builder setFlushCount(int flushCount) {
            this.flushCount = flushCount;
            return this;
        }

        public String getDefaultTag() {
            return defaultTag;
        }

        public Builder setDefaultTag(String defaultTag) {
            this.defaultTag = defaultTag;
            return this;
        }

        public int getFileNum() {
            return fileNum;
        }

        public Builder setFileNum(int fileNum) {
            this.fileNum = fileNum;
            return this;
        }

        public int getFileSize() {
            return fileSize;
        }

        public Builder setFileSize(int fileSize) {
            this.fileSize = fileSize;
            return this;
        }

        public String getExtraFilePath() {
            return extraFilePath;
        }

        public Builder setExtraFilePath(String extraFilePath) {
            this.extraFilePath = extraFilePath;
            return this;
        }

        public boolean isEnableLogToFile() {
            return enableLogToFile;
        }

        public Builder setEnableLogToFile(boolean enableLogToFile) {
            this.enableLogToFile = enableLogToFile;
            return this;
        }

        public boolean isEnableLogToConsole() {
            return enableLogToConsole;
        }

        public Builder setEnableLogToConsole(boolean enableLogToConsole) {
            this.enableLogToConsole = enableLogToConsole;
            return this;
        }

    }
}
