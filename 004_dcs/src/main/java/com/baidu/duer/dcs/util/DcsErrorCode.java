/*
 * Defines integer error codes grouped by range: 10000s for voice requests, 20000s for login, 30000
 * for the decoder, 40000s for server replies, 50000s for events, 60000 for JSON, 70000 for
 * directives and 80000s for wakeup, plus smaller speech codes. Each instance carries a main code,
 * a sub-code, a readable message and a raw message. The shorter constructors chain down to the
 * four-argument one, which sets every field. toString joins only the parts that are non-zero or
 * non-empty.
 */
package com.baidu.duer.dcs.util;

import android.text.TextUtils;

import com.baidu.duer.dcs.util.proguard.KeepClassAll;

@KeepClassAll
public class DcsErrorCode {

    /************语音请求错误编码************/
    /** 语音请求网络异常 */
    public static final int VOICE_REQUEST_EXCEPTION = 10000;
    /** 网络不可用错误 */
    public static final int NETWORK_UNAVAILABLE = 10001;
    /** token为空错误 */
    public static final int TOKEN_IS_EMPTY = 10002;
    /** 已有指令待处理错误 */
    public static final int DIRECTIVE_IS_PENDING = 10003;
    /** 发送语音流异常错误 */
    public static final int READ_STREAM_ERROR = 10004;

    /************登录错误编码************/
    /** 调用login方法异常 */
    public static final int LOGIN_EXCEPTION = 20000;
    /** 登录失败 */
    public static final int LOGIN_FAILED = 20001;
    /** 调用取消login方法 */
    public static final int LOGIN_CANCEL = 20002;

    /************解码器错误编码************/

    /** 语音解码失败 */
    public static final int DECODER_FAILED = 30000;

    /************语音请求服务端错误编码************/
    public static final int REQUEST_HINT = 40000;
    /**
     * These server-reply codes continue the 40000 range after REQUEST_HINT, one per step.
     */
    public static final int INVALID_REQUEST = 40001;
    public static final int UNAUTHORIZED_REQUEST = 40002;
    public static final int THROTTLING_EXCEPTION = 40003;
    public static final int INTERNAL_SERVICE_EXCEPTION = 40004;
    public static final int NA = 40005;

    /************事件请求错误编码************/
    /** 事件请求异常 */
    public static final int EVENT_REQUEST_EXCEPTION = 50000;
    /** 事件token为空 */
    public static final int EVENT_TOKEN_ISNULL = 50001;
    /** 事件为null */
    public static final int EVENT_ISNULL = 50002;

    /************json解析错误编码************/
    /** json解析抛出异常 */
    public static final int JSON_PARSE_EXCEPTION = 60000;

    /************语音指令错误编码************/
    /** 语音指令抛出异常 */
    public static final int DIRECTIVE_EXCEPTION = 70000;

    /************唤醒错误编码************/
    public static final int WAKEUP_EXCEPTION = 80000;
    public static final int WAKEUP_EXCEPTION_SERVICE = 80001;

    /************语音请求其他错误编码************/
    public static final int SDK_OTHER_EXCEPTION = 103;
    /************VAD错误编码************/
    public static final int VAD_DETECT_NO_SPEECH = 3101;

    /************服务端语音错误编码************/
    // 语音未识别到响应的domain
    public static final int VOICE_NO_MATCH_RESULT = 7001;
    // 语音无识别结果
    public static final int VOICE_INTERNAL_ERROR = -4;
    // 网络超时
    public static final int VOICE_NETWORK_TIMEOUT = 1;
    // 网络问题
    public static final int VOICE_NETWORK_OTHER = 2;
    // 音频问题
    public static final int VOICE_AUDIO_ERROR = 3;
    // 服务端问题
    public static final int VOICE_SERVER_ERROR = 4;
    // 客户端问题
    public static final int VOICE_CLIENT_ERROR = 5;
    // 超长语音
    public static final int VOICE_LONG_AUDIO_ERROR = 6;
    // 语音服务忙
    public static final int VOICE_ASR_BUSY_ERROR = 8;
    // 权限验证失败
    public static final int VOICE_UNAUTHORIZED_ERROR = 9;
    // 语音识别结果为空
    public static final int VOICE_NO_SPEECH_ERROR = -3005;

    /**
     * Main code, normally one of the constants above; toString omits it when it is 0.
     */
    public int error;
    /**
     * Secondary code; toString skips only 0, so the -1 set by the two-argument constructor is
     * still printed.
     */
    public int subError;
    /**
     * Readable message; toString omits it when it is null or empty, and so does it for originMsg
     * below.
     */
    public String errorMsg;
    public String originMsg;

    /**
     * Leaves both codes at 0 and both messages null, so toString returns an empty string until the
     * fields are set.
     */
    public DcsErrorCode() {
    }

    /**
     * Uses -1 as the sub-code and null as the original message.
     */
    public DcsErrorCode(int error, String errorMsg) {
        this(error, -1, errorMsg);
    }

    public DcsErrorCode(int error, int subErrorCode, String errorMsg) {
        this(error, subErrorCode, errorMsg, null);
    }

    public DcsErrorCode(int error, int subErrorCode, String errorMsg, String originMsg) {
        this.error = error;
        this.subError = subErrorCode;
        this.errorMsg = errorMsg;
        this.originMsg = originMsg;
    }

    @Override
    public String toString() {
        // Example: new DcsErrorCode(10001, "no net") gives
        // "Error:10001,subErrorCode:-1,errorMsg:no net".
        StringBuffer msg = new StringBuffer();
        if (error != 0) {
            msg.append("Error:").append(error);
        }
        if (subError != 0) {
            msg.append(",subErrorCode:").append(subError);
        }
        if (!TextUtils.isEmpty(errorMsg)) {
            msg.append(",errorMsg:").append(errorMsg);
        }
        if (!TextUtils.isEmpty(originMsg)) {
            msg.append(",originMsg:").append(originMsg);
        }
        return msg.toString();
    }
}
