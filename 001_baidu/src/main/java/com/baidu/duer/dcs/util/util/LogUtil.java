/*
 * Static logging front end that sends each message to Android logcat and, for the variants ending
 * in "cf", also appends a timestamped record through FileLogManager. init must run first: it
 * copies the Builder's settings into static fields, makes sure the log directory exists, and hands
 * path, file count, file size and flush count to FileLogManager. Every text variant funnels
 * through printText, which drops verbose and debug output unless open_log or PropUtil's cached log
 * property is set, turns the message into a string and passes it to println. printJson
 * pretty-prints JSON and sends it line by line through the same println.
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

public class LogUtil {
    private static final String TAG = "LogUtil";
    public static  boolean ENABLE_SPEECH_LOG = false;
    /**
     * Public switch read by printText and printJson; when true, verbose and debug messages pass
     * even if the log property cached by PropUtil is false.
     */
    public static boolean open_log = false;

    private static final String SUFFIX_JAVA = ".java";
    public static final int LEVEL_VERBOSE = 1;
    public static final int LEVEL_DEBUG = 2;
    public static final int LEVEL_INFO = 3;
    public static final int LEVEL_WARM = 4;
    public static final int LEVEL_ERROR = 5;

    /**
     * These five fields hold the Builder values copied by init; mDefaultTag stays null until init
     * runs.
     */
    private static int mFlushCount;
    private static int mFileNum;
    private static int mFileSize;
    private static String mExtraFilePath;
    private static String mDefaultTag;

    /**
     * Index of the first stack frame getStackOffset examines; the frames below it are skipped
     * before looking for the caller outside LogUtil.
     */
    private static final int MIN_STACK_OFFSET = 2;

    /**
     * Created lazily by getTime and reused; SimpleDateFormat keeps mutable state, which is why
     * getTime is synchronized.
     */
    private static SimpleDateFormat sDateFormat;

    private static final int INDENT_SPACES = 4;
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    private LogUtil() {
    }

    /**
     * Copies every Builder value before validating the path, so a failed call still leaves the new
     * values in the static fields. An empty path throws IllegalArgumentException; a missing
     * directory is created with mkdirs. If the path is then not a directory, for example because
     * it names an existing file or mkdirs failed, init throws as well. FileLogManager is set up
     * only after both checks pass.
     */
    public static void init(Builder builder) {
        mFlushCount = builder.getFlushCount();
        mDefaultTag = builder.getDefaultTag();
        mFileNum = builder.getFileNum();
        mFileSize = builder.getFileSize();
        mExtraFilePath = builder.getExtraFilePath();

        if (TextUtils.isEmpty(mExtraFilePath)) {
            throw new IllegalArgumentException("the log's path is empty");
        }
        File file = new File(mExtraFilePath);
        if (!file.exists()) {
            file.mkdirs();
        }
        if (!file.isDirectory()) {
            throw new IllegalArgumentException("the log's path is not a isDirectory");
        }

        FileLogManager.getInstance().init(mExtraFilePath, mFileNum, mFileSize);
        FileLogManager.getInstance().setFlushCount(mFlushCount);
    }

    /**
     * Only FileLogManager is released; the static settings copied by init stay as they are.
     */
    public static void release() {
        FileLogManager.getInstance().release();
    }

    /**
     * 打印verbose日志并写入文件
     *
     * @param msg 日志信息
     */
    public static void vcf(Object msg) {
        // The variants ending in "cf" pass writeToFile=true and those ending only in "c" pass
        // false; a null tag makes println fall back to mDefaultTag. Verbose output is subject to
        // the open_log/property gate in printText, and that gate covers the file write too.
        printText(LEVEL_VERBOSE, null, msg, null, true);
    }

    /**
     * 打印verbose日志并写入文件
     *
     * @param msg 日志信息
     */
    public static void vcf(String tag, Object msg) {
        printText(LEVEL_VERBOSE, tag, msg, null, true);
    }

    /**
     * 打印verbose日志并写入文件
     *
     * @param msg 日志信息
     */
    public static void vcf(String tag, Object msg, Throwable tr) {
        printText(LEVEL_VERBOSE, tag, msg, tr, true);
    }

    /**
     * 打印verbose日志
     *
     * @param msg 日志信息
     */
    public static void vc(Object msg) {
        printText(LEVEL_VERBOSE, null, msg, null, false);
    }

    /**
     * 打印verbose日志
     *
     * @param msg 日志信息
     */
    public static void vc(String tag, Object msg) {
        printText(LEVEL_VERBOSE, tag, msg, null, false);
    }

    /**
     * 打印verbose日志
     *
     * @param msg 日志信息
     */
    public static void vc(String tag, Object msg, Throwable tr) {
        printText(LEVEL_VERBOSE, tag, msg, tr, false);
    }

    /**
     * 打印debug日志并写入文件
     *
     * @param msg 日志信息
     */
    public static void dcf(Object msg) {
        // Debug is below LEVEL_INFO, so this and the other debug variants are dropped entirely
        // unless open_log or the log property is on.
        printText(LEVEL_DEBUG, null, msg, null, true);
    }

    /**
     * 打印debug日志并写入文件
     *
     * @param msg 日志信息
     */
    public static void dcf(String tag, Object msg) {
        printText(LEVEL_DEBUG, tag, msg, null, true);
    }

    /**
     * 打印debug日志并写入文件
     *
     * @param msg 日志信息
     */
    public static void dcf(String tag, Object msg, Throwable tr) {
        printText(LEVEL_DEBUG, tag, msg, tr, true);
    }

    /**
     * 打印debug日志
     *
     * @param msg 日志信息
     */
    public static void dc(Object msg) {
        printText(LEVEL_DEBUG, null, msg, null, false);
    }

    /**
     * 打印debug日志
     *
     * @param msg 日志信息
     */
    public static void dc(String tag, Object msg) {
        printText(LEVEL_DEBUG, tag, msg, null, false);
    }

    /**
     * 打印debug日志
     *
     * @param msg 日志信息
     */
    public static void dc(String tag, Object msg, Throwable tr) {
        printText(LEVEL_DEBUG, tag, msg, tr, false);
    }

    /**
     * 打印info日志并写入文件
     *
     * @param msg 日志信息
     */
    public static void icf(Object msg) {
        // Info, warning and error levels bypass the open_log check, so these calls always reach
        // logcat, and the "cf" forms always reach the file.
        printText(LEVEL_INFO, null, msg, null, true);
    }

    /**
     * 打印info日志并写入文件
     *
     * @param msg 日志信息
     */
    public static void icf(String tag, Object msg) {
        printText(LEVEL_INFO, tag, msg, null, true);
    }

    /**
     * 打印info日志并写入文件
     *
     * @param msg 日志信息
     */
    public static void icf(String tag, Object msg, Throwable tr) {
        printText(LEVEL_INFO, tag, msg, tr, true);
    }

    /**
     * 打印info日志
     *
     * @param msg 日志信息
     */
    public static void ic(Object msg) {
        printText(LEVEL_INFO, null, msg, null, false);
    }

    /**
     * 打印info日志
     *
     * @param msg 日志信息
     */
    public static void ic(String tag, Object msg) {
        printText(LEVEL_INFO, tag, msg, null, false);
    }

    /**
     * 打印info日志
     *
     * @param msg 日志信息
     */
    public static void ic(String tag, Object msg, Throwable tr) {
        printText(LEVEL_INFO, tag, msg, tr, false);
    }

    /**
     * 打印warm日志并写入文件
     *
     * @param msg 日志信息
     */
    public static void wcf(Object msg) {
        printText(LEVEL_WARM, null, msg, null, true);
    }

    /**
     * 打印warm日志并写入文件
     *
     * @param msg 日志信息
     */
    public static void wcf(String tag, Object msg) {
        printText(LEVEL_WARM, tag, msg, null, true);
    }

    /**
     * 打印warm日志并写入文件
     *
     * @param msg 日志信息
     */
    public static void wcf(String tag, Object msg, Throwable tr) {
        printText(LEVEL_WARM, tag, msg, tr, true);
    }

    /**
     * 打印warm日志
     *
     * @param msg 日志信息
     */
    public static void wc(Object msg) {
        printText(LEVEL_WARM, null, msg, null, false);
    }

    /**
     * 打印warm日志
     *
     * @param msg 日志信息
     */
    public static void wc(String tag, Object msg) {
        printText(LEVEL_WARM, tag, msg, null, false);
    }

    /**
     * 打印warm日志
     *
     * @param msg 日志信息
     */
    public static void wc(String tag, Object msg, Throwable tr) {
        printText(LEVEL_WARM, tag, msg, tr, false);
    }

    /**
     * 打印error日志并写入文件
     *
     * @param msg 日志信息
     */
    public static void ecf(Object msg) {
        printText(LEVEL_ERROR, null, msg, null, true);
    }

    /**
     * 打印error日志并写入文件
     *
     * @param msg 日志信息
     */
    public static void ecf(String tag, Object msg, Throwable tr) {
        printText(LEVEL_ERROR, tag, msg, tr, true);
    }

    /**
     * 打印error日志并写入文件
     *
     * @param msg 日志信息
     */
    public static void ecf(String tag, Object msg) {
        printText(LEVEL_ERROR, tag, msg, null, true);
    }

    /**
     * 打印error日志
     *
     * @param msg 日志信息
     */
    public static void ec(Object msg) {
        printText(LEVEL_ERROR, null, msg, null, false);
    }

    /**
     * 打印error日志
     *
     * @param msg 日志信息
     */
    public static void ec(String tag, Object msg, Throwable tr) {
        printText(LEVEL_ERROR, tag, msg, tr, false);
    }

    /**
     * 打印error日志
     *
     * @param msg 日志信息
     */
    public static void ec(String tag, Object msg) {
        printText(LEVEL_ERROR, tag, msg, null, false);
    }

    /**
     * 打印Json debug日志并写入文件
     *
     * @param json json字符串
     */
    public static void jsonCF(String json) {
        // Uses LEVEL_DEBUG, so output appears only when the verbose/debug gate in printJson is
        // open.
        printJson(LEVEL_DEBUG, null, json, true);
    }

    /**
     * 打印Json debug日志并写入文件
     *
     * @param tag  日志tag
     * @param json json字符串
     */
    public static void jsonCF(String tag, String json) {
        printJson(LEVEL_DEBUG, tag, json, true);
    }

    /**
     * 打印指定级别的Json日志并写入文件
     *
     * @param level log级别
     * @param tag  日志tag
     * @param json json字符串
     */
    public static void jsonCF(int level, String tag, String json) {
        // A level outside LEVEL_VERBOSE to LEVEL_ERROR prints nothing to logcat, since println's
        // switch has no matching case, but the lines are still written to file.
        printJson(level, tag, json, true);
    }


    /**
     * 打印Json debug日志
     *
     * @param json json字符串
     */
    public static void jsonC(String json) {
        printJson(LEVEL_DEBUG, null, json, false);
    }

    /**
     * 打印Json debug日志
     *
     * @param tag  日志tag
     * @param json json字符串
     */
    public static void jsonC(String tag, String json) {
        printJson(LEVEL_DEBUG, tag, json, false);
    }

    /**
     * 打印指定级别的Json日志
     *
     * @param level log级别
     * @param tag  日志tag
     * @param json json字符串
     */
    public static void jsonC(int level, String tag, String json) {
        printJson(level, tag, json, false);
    }

    /**
     * 获取所调用的打印方法所在调用栈
     *
     * @param elements 调用栈数组
     * @return 所调用的打印方法在当前调用栈的栈帧位置
     */
    private static int getStackOffset(StackTraceElement[] elements) {
        // Walks upward from MIN_STACK_OFFSET and returns the first frame whose class name differs
        // from LogUtil's, that is, the code that called a logging method. Frames of nested classes
        // such as LogUtil$Builder count as outside, because their names differ. Returns -1 for a
        // null array or when every frame from the offset on belongs to LogUtil.
        if (null != elements) {
            for (int i = MIN_STACK_OFFSET; i < elements.length; i++) {
                StackTraceElement element = elements[i];
                if (!element.getClassName()
                        .equals(LogUtil.class.getName())) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * 获取头部信息，输出格式为[(类名:行号)#方法名]
     * 例如：[(TestLogUtils.java:300)#method]
     *
     * @return 头部信息字符串
     */
    private static String getHeadInfo() {
        StackTraceElement[] stackTraceElements = Thread.currentThread()
                .getStackTrace();
        int STACK_INDEX = getStackOffset(stackTraceElements);
        if (STACK_INDEX == -1) {
            return "[Get Info Error]";
        }
        StackTraceElement element = stackTraceElements[STACK_INDEX];
        String className = element.getClassName();
        // Reduces the qualified name to a file name. Example: a.b.Foo$Inner splits on dots to
        // Foo$Inner and becomes Foo$Inner.java, then splits on $ to Foo and becomes Foo.java. A
        // name with neither a dot nor a $ gets no suffix.
        if (className.contains(".")) {
            String[] classArray = className.split("\\.");
            className = classArray[classArray.length - 1];
            className += SUFFIX_JAVA;
        }
        if (className.contains("$")) {
            String[] classArray = className.split("\\$");
            className = classArray[0];
            className += SUFFIX_JAVA;
        }
        String methodName = element.getMethodName();
        int lineNumber = element.getLineNumber();
        return "[(" + className + ":" + lineNumber + ")#" + methodName + "]";
    }

    /**
     * 打印文本
     *
     * @param level        log级别
     * @param tag          log tag
     * @param msg          消息
     * @param writeToFile  写入文件
     *                     是否将log写入文件
     */
    private static void printText(int level, String tag, Object msg, Throwable tr, boolean writeToFile) {
        // Verbose and debug output, including the file write, is dropped unless open_log is set
        // or PropUtil.readLogProp has read the log property as true. Info and above always pass.
        if (level < LEVEL_INFO && !open_log && !PropUtil.getLogProp()) {
            return;
        }

        String text;
        // msg must not be null, since getClass throws NullPointerException. Arrays, including
        // primitive arrays such as int[], are wrapped so deepToString can print their contents.
        if (msg.getClass().isArray()) {
            // Example: an int[] {1, 2} wrapped as a one-element Object[] prints as [[1, 2]]; the
            // substring removes the outer brackets, giving [1, 2]. Nested arrays are expanded the
            // same way by deepToString.
            String wrapped = Arrays.deepToString(new Object[]{msg});
            text = wrapped.substring(1, wrapped.length() - 1);
        } else {
            text = msg.toString();
        }
        println(level, tag, text, tr, writeToFile);
    }

    private static synchronized String getTime() {
        if (sDateFormat == null) {
            sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
        }
        return sDateFormat.format(new Date());
    }

    private static void println(int level, String tag, String text, Throwable tr, boolean writeToFile) {
        String curTag;
        // Null or empty tags, and tags of 23 characters or more, are replaced by mDefaultTag; only
        // tags of 1 to 22 characters are used as given.
        if (TextUtils.isEmpty(tag)) {
            curTag = mDefaultTag;
        } else if (tag.length() < 23) {
            curTag = tag;
        } else {
            curTag = mDefaultTag;
        }

        // Levels other than the five constants match no case, so nothing reaches logcat, yet the
        // file write below still runs.
        switch (level) {
            case LEVEL_VERBOSE:
                Log.v(curTag, text, tr);
                break;
            case LEVEL_DEBUG:
                Log.d(curTag, text, tr);
                break;
            case LEVEL_INFO:
                Log.i(curTag, text, tr);
                break;
            case LEVEL_WARM:
                Log.w(curTag, text, tr);
                break;
            case LEVEL_ERROR:
                Log.e(curTag, text, tr);
                break;
            default:
                break;
        }
        if (writeToFile) {
            // File record layout: a time line, then the tag, a space and the text, the stack trace
            // (if any) appended right after the text, and a closing newline. Each call makes one
            // writeLog call carrying the whole record.
            StringBuilder sb = new StringBuilder();
            sb.append(getTime())
                    .append("\n");
            sb.append(curTag)
                    .append(" ")
                    .append(text);
            if (tr != null) {
                sb.append(Log.getStackTraceString(tr));
            }
            sb.append("\n");
            FileLogManager.getInstance().writeLog(sb.toString());
        }
    }

    /**
     * 打印json字符串
     *
     * @param level        log级别
     * @param tag          log tag
     * @param json         json字符串
     * @param writeToFile  是否将log写入文件
     */
    public static void printJson(int level, String tag, String json, boolean writeToFile) {
        // Same gate as printText: verbose and debug JSON is dropped unless open_log or the log
        // property is on; null or empty input is then ignored.
        if (level < LEVEL_INFO && !open_log && !PropUtil.getLogProp()) {
            return;
        }

        if (TextUtils.isEmpty(json)) {
            return;
        }
        String parsed;
        try {
            // Only input whose first character is { or [ is parsed; anything else, including JSON
            // with leading whitespace, is logged as given. On a JSONException the stack trace is
            // printed and the raw string is logged instead.
            if (json.startsWith("{")) {
                JSONObject jsonObject = new JSONObject(json);
                parsed = jsonObject.toString(INDENT_SPACES);
            } else if (json.startsWith("[")) {
                JSONArray jsonArray = new JSONArray(json);
                parsed = jsonArray.toString(INDENT_SPACES);
            } else {
                parsed = json;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            parsed = json;
        }
        // Each line gets its own println call, so every line becomes a separate logcat entry and,
        // when writing to file, a separate record with its own timestamp. Example: {"a":1}
        // pretty-prints to three lines: {, then "a": 1 indented by four spaces, then }.
        String[] lines = parsed.split(LINE_SEPARATOR);
        for (String line : lines) {
            println(level, tag, line, null, writeToFile);
        }
    }

    /**
     * Holds the settings that init reads once. Defaults are flush count 0, tag LogUtils, 10 files
     * and file size 1024 * 1024 = 1048576. extraFilePath has no default, so init throws unless
     * setExtraFilePath was given a non-empty path. Setters return this for chaining.
     */
    public static class Builder {
        private int flushCount = 0;
        private String defaultTag = "LogUtils";
        private int fileNum = 10;
        private int fileSize = 1024 * 1024;
        private String extraFilePath;

        public Builder() {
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

    }

}
