package com.baidu.sapi2.result;

/**
 * Stand-in for the passport sign-in service's QR-code result: where to download the QR image, and
 * the channel whose login state qrLoginStatusCheck follows.
 */
public class GetQrCodeImageResult extends SapiResult {
    public String imageUrl;
    public String channelId;
}
