package com.baidu.sapi2.callback;

import com.baidu.sapi2.result.QrLoginStatusCheckResult;

/**
 * Stand-in for the passport sign-in service's QR login status callback: onScanQrCodeDone when the
 * phone has scanned the code, onSuccess once the phone confirmed, onFailure when the channel is
 * gone or the service fails.
 */
public interface QrLoginStatusCheckCallback extends SapiCallback<QrLoginStatusCheckResult> {
    void onScanQrCodeDone(QrLoginStatusCheckResult result);
}
