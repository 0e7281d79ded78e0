package com.baidu.duer.dcs.api.config;

import com.baidu.duer.dcs.util.HttpProxy;

/**
 * build() rejects an empty clientId or a pid of 0. If httpProxy() returns a proxy, it must have an
 * IP and a port greater than 0.
 */
public interface SdkConfigProvider {
  /**
   * clientId 在百度语音平台申请的 clientId
   *
   * @return clientId
   */
  String clientId();

  /**
   * pid
   *
   * @return pid
   */
  int pid();

  /**
   * regionId
   *
   * @return regionId
   */
  int regionId();

  /**
   * httpProxy 代理设置
   *
   * @return httpProxy
   */
  HttpProxy httpProxy();

  /**
   * compressPCM 是否需要压缩pcm音频数据，默认压缩
   *
   * @return boolean
   */
  boolean compressPCM();


  /**
   * asrOnly 是否只打开在线语音识别功能
   *
   * @return boolean
   */
  boolean asrOnly();

  /**
   * appKey
   *
   * @return appKey
   */
  String appKey();

  /**
   * 返回true支持长语音,false不支持
   *
   * @return true false
   */
  boolean longSpeech();

  /**
   * 返回-1 使用默认
   *
   * @return int
   */
  int asrAudioSource();
}
