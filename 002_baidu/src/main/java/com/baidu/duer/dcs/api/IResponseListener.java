package com.baidu.duer.dcs.api;

import com.baidu.duer.dcs.util.AsrEventStatus;

/**
 * Outcome callbacks for a request. A failure reports its error code as a string.
 */
public interface IResponseListener {

  void onSucceed(int rspStatus);

  void onFailed(String errorCode);

  void onCancel();

  void onAsrEventStatus(AsrEventStatus status);
}
