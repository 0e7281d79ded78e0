/*
 * Implements the success, failure and cancel callbacks of IResponseListener as no-ops, so a
 * subclass overrides only the ones it needs.
 */
package com.baidu.duer.dcs.componentapi;

import com.baidu.duer.dcs.api.IResponseListener;
import com.baidu.duer.dcs.util.DcsErrorCode;

public class SimpleResponseListener implements IResponseListener {
    @Override
    public void onSucceed(int statusCode) {

    }

    @Override
    public void onFailed(DcsErrorCode errorCode) {

    }

    @Override
    public void onCancel() {

    }
}
