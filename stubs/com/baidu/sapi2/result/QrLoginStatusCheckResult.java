package com.baidu.sapi2.result;

/**
 * Stand-in for the passport sign-in service's QR login state: status 0 once the phone confirmed
 * the login.
 */
public class QrLoginStatusCheckResult extends SapiResult {
    public int status = -1;
}
