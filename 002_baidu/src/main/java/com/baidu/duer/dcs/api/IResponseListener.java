package com.baidu.duer.dcs.api;

import com.baidu.duer.dcs.util.DcsErrorCode;

/**
 * Outcome callbacks for a request. A failure reports its DcsErrorCode.
 */
public interface IResponseListener {

  void onSucceed(int rspStatus);

  void onFailed(DcsErrorCode errorCode);

  void onCancel();
}
