/*
 * Mutable error record holding a category code, a sub code, a readable message and the raw
 * message, with constants for each category. Each helper sets the category for one kind of failure
 * plus whichever other fields it takes, and leaves the rest as they were, so a reused instance can
 * carry values from an earlier error. toString joins only the non-zero codes and non-empty
 * messages.
 */
package com.baidu.duer.dcs.util;

import android.text.TextUtils;

public class DcsErrorCode {
    public int error;                                                                       // 错误码
    public int subError;                                                                    // 对应的子错误码
    public String errorMsg;                                                                 // 错误信息
    public String originMsg;                                                                // 原始信息

    /**
     * All codes are zero and both messages null, so toString returns an empty string.
     */
    public DcsErrorCode() {

    }

    public DcsErrorCode(int error) {
        this.error = error;
    }

    public DcsErrorCode(int error, int subError, String errorMsg, String originMsg) {
        this.error = error;
        this.subError = subError;
        this.errorMsg = errorMsg;
        this.originMsg = originMsg;
    }

    @Override
    public String toString() {
        // Example: error 10000, subError 10001 and errorMsg "no net" give
        // "Error:10000,subErrorCode:10001,errorMsg:no net"; with error 0 the result starts with a
        // comma.
        StringBuffer sb = new StringBuffer();
        if (error != 0) {
            sb.append("Error:").append(error);
        }
        if (subError != 0) {
            sb.append(",subErrorCode:").append(subError);
        }
        if (!TextUtils.isEmpty(errorMsg)) {
            sb.append(",errorMsg:").append(errorMsg);
        }
        if (!TextUtils.isEmpty(originMsg)) {
            sb.append(",originMsg:").append(originMsg);
        }
        return sb.toString();
    }

    //指令解析错误
    public static final int DIRECTIVE_EXCEPTION = 70000;
    /**
     * Category used by both otherException overloads.
     */
    public static final int SDK_OTHER_EXCEPTION = 103;                                     // 其他错误
    //指令解析错误
    public void directiveError(String errorMsg){
        // Category and sub code are both 70000; originMsg keeps its earlier value.
        this.error = DIRECTIVE_EXCEPTION;
        this.subError = DIRECTIVE_EXCEPTION;
        this.errorMsg = errorMsg;
    }

    //解码错误
    public static final int DECODER_FAILED = 30000;

    //解码错误
    public void decoderError(String errorMsg){
        // Category and sub code are both 30000; originMsg keeps its earlier value.
        this.error = DECODER_FAILED;
        this.subError = DECODER_FAILED;
        this.errorMsg = errorMsg;
    }


    //登录请求错误
    public static final int LOGIN_EXCEPTION = 20000;
    /**
     * Sub codes for loginError: 20001 and 20002.
     */
    public static final int LOGIN_FAILED = LOGIN_EXCEPTION + 1;                   // 登录失败
    public static final int LOGIN_CANCEL = LOGIN_EXCEPTION + 2;                   // 登录已取消
    //登录请求错误
    public void loginError(String errorMsg , int subError){
        // subError is stored as given, without checking it against the login constants.
        this.error = LOGIN_EXCEPTION;
        this.subError = subError;
        this.errorMsg = errorMsg;
    }

    //请求提示错误
    public static final int REQUEST_HINT = 40000;
    /**
     * Sub codes for requestHint, 40001 to 40005.
     */
    public static final int INVALID_REQUEST = REQUEST_HINT + 1;                   // 无效的请求或畸形请求
    public static final int UNAUTHORIZED_REQUEST = REQUEST_HINT + 2;              // 未授权的请求
    public static final int THROTTLING_EXCEPTION = REQUEST_HINT + 3;              // 请求过于频繁或者是请求过多
    public static final int INTERNAL_SERVICE_EXCEPTION = REQUEST_HINT + 4;        // 服务内部错误
    public static final int NA = REQUEST_HINT + 5;                                // 未分类、未知的其他错误
    //请求提示错误
    public void requestHint(String errorMsg , int subError){
        this.error = REQUEST_HINT;
        this.subError = subError;
        this.errorMsg = errorMsg;
    }

    //语音识别请求错误
    public static final int VOICE_REQUEST_EXCEPTION = 10000;
    public static final int NETWORK_UNAVAILABLE = VOICE_REQUEST_EXCEPTION + 1;                 // 网络不可用
    public static final int TOKEN_IS_EMPTY = VOICE_REQUEST_EXCEPTION + 2;                      // token为空
    public static final int DIRECTIVE_IS_PENDING = VOICE_REQUEST_EXCEPTION + 3;                // 指令尚未处理完
    /**
     * Unlike the sub codes above, these two are not derived from VOICE_REQUEST_EXCEPTION.
     */
    public static final int VAD_DETECT_NO_SPEECH = 3101;                                    // 语音初始端点检测超时
    public static final int VOICE_NO_MATCH_RESULT = 7001;                                   // 语义解析未返回结果
    //语音识别请求错误
    public void asrError(String errorMsg , int subError){
        this.errorMsg = errorMsg;
        this.subError = subError;
        this.error = VOICE_REQUEST_EXCEPTION;
    }

    //event异常
    public static final int EVENT_REQUEST_EXCEPTION = 50000;
    public static final int EVENT_TOKEN_ISNULL = EVENT_REQUEST_EXCEPTION + 1;                   // event的token为空
    public static final int EVENT_ISNULL = EVENT_REQUEST_EXCEPTION + 2;                         // event为空
    /**
     * Also copies the message into originMsg, and returns this so the result can be chained or
     * returned directly.
     */
    public DcsErrorCode eventError(String errorMsg , int subError){
        this.errorMsg = errorMsg;
        this.originMsg = errorMsg;
        this.error = EVENT_REQUEST_EXCEPTION;
        this.subError = subError;
        return this;
    }

    //json解析错误
    public static final int JSON_PARSE_EXCEPTION = 60000;
    //json解析错误
    public void jsonParseError(String errorMsg){
        // subError keeps its earlier value.
        this.errorMsg = errorMsg;
        this.originMsg = errorMsg;
        this.error = JSON_PARSE_EXCEPTION;
    }

    //dcs域其他错误
    public void otherException(String originMsg){
        // Only originMsg and the category change; errorMsg and subError keep their earlier values.
        this.originMsg = originMsg;
        this.error = SDK_OTHER_EXCEPTION;
    }

    //dcs域其他错误
    public void otherException(String originMsg,int subError){
        this.originMsg = originMsg;
        this.error = SDK_OTHER_EXCEPTION;
        this.subError = subError;
    }

}
