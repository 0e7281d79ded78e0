package com.baidu.sapi2.dto;

/**
 * Stand-in for the passport sign-in service's QR login status request (the name is the service's):
 * the channel of the QR code shown.
 */
public class QrLoginStstusCheckDTO {
    public String channelId;
}
