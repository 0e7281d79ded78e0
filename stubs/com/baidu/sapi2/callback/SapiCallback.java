package com.baidu.sapi2.callback;

/**
 * Stand-in for the passport sign-in service's request callback, called on the main thread:
 * onStart, then onSuccess or onFailure, then onFinish.
 */
public interface SapiCallback<T> {
    void onStart();

    void onFinish();

    void onSuccess(T result);

    void onFailure(T result);
}
