/*
 * Base provider that supplies defaults for all settings except clientId and pid: no proxy,
 * compressed PCM, not ASR-only, region 0, a fixed app key, no long speech, and -1 as the audio
 * source.
 */
package com.baidu.duer.dcs.api.config;

import com.baidu.duer.dcs.util.HttpProxy;

public abstract class DefaultSdkConfigProvider implements SdkConfigProvider {
  @Override
  public HttpProxy httpProxy() {
    return null;
  }

  @Override
  public boolean compressPCM() {
    return true;
  }

  @Override
  public boolean asrOnly() {
    return false;
  }

  @Override
  public int regionId() {
    return 0;
  }


  @Override
  public boolean longSpeech() {
    return false;
  }


  @Override
  public String appKey() {
    return "com.baidu.robot";
  }

  @Override
  public int asrAudioSource() {
    return -1;
  }
}
