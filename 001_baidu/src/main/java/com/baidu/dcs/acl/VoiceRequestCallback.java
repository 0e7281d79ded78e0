/*
 * Receives whether ending or cancelling a voice request succeeded.
 */
package com.baidu.dcs.acl;

public interface VoiceRequestCallback {
    void onFinished(boolean success);
}
