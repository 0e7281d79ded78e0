package com.baidu.sapi2.shell.listener;

import com.baidu.sapi2.SapiAccount;
import com.baidu.sapi2.shell.result.WebAuthResult;

/**
 * Stand-in for the passport sign-in service's web login listener, called on the main thread:
 * beforeSuccess with the new session, then onSuccess; or onFailure (also when the user cancels).
 */
public interface WebAuthListener {
    void beforeSuccess(SapiAccount session);

    void onSuccess(WebAuthResult result);

    void onFailure(WebAuthResult result);
}
