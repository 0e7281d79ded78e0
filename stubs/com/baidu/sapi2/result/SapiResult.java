package com.baidu.sapi2.result;

/**
 * Stand-in for the passport sign-in service's result: a code (0 = done) and its message.
 */
public class SapiResult {
    public static final int RESULT_CODE_SUCCESS = 0;
    /**
     * The service could not be reached or gave an answer that is not its own.
     */
    public static final int ERROR_CODE_NETWORK_FAILED = -202;
    public static final int ERROR_CODE_USER_CANCELED = -301;

    private int resultCode;
    private String resultMsg;

    public int getResultCode() {
        return resultCode;
    }

    public String getResultMsg() {
        return resultMsg;
    }

    public void setResult(int resultCode, String resultMsg) {
        this.resultCode = resultCode;
        this.resultMsg = resultMsg;
    }
}
