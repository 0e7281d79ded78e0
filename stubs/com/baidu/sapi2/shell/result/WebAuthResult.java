package com.baidu.sapi2.shell.result;

import com.baidu.sapi2.result.SapiResult;

/**
 * Stand-in for the passport sign-in service's web login result, with the kind of account that
 * signed in.
 */
public class WebAuthResult extends SapiResult {
    public String accountType;
}
