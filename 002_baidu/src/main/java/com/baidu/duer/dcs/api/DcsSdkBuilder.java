/*
 * Collects the parts a DCS SDK instance needs through chained with-methods, checks them, fills
 * defaults and hands the builder itself to DcsSdkImpl from build(). Some with-methods only store a
 * field. Others write global static state at once: device id, standby id, the debug flags and the
 * product version. Those take effect even if build() is never called or fails. Wakeup settings are
 * checked when they are given, the rest inside build(), which throws on the first missing or
 * invalid part and resets stored OAuth data when the client id has changed.
 */
package com.baidu.duer.dcs.api;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.duer.dcs.androidsystemimpl.player.AudioTrackPlayerImpl;
import com.baidu.duer.dcs.api.config.SdkConfigProvider;
import com.baidu.duer.dcs.api.player.IMediaPlayer;
import com.baidu.duer.dcs.api.recorder.BaseAudioRecorder;
import com.baidu.duer.dcs.api.wakeup.IWakeupProvider;
import com.baidu.duer.dcs.framework.DcsSdkImpl;
import com.baidu.duer.dcs.oauth.api.OauthSPUtil;
import com.baidu.duer.dcs.systeminterface.IOauth;
import com.baidu.duer.dcs.util.HttpProxy;
import com.baidu.duer.dcs.util.decoder.IDecoder;
import com.baidu.duer.dcs.util.decoder.JLayerDecoderImpl;
import com.baidu.duer.dcs.util.http.HttpConfig;
import com.baidu.duer.dcs.util.util.CommonUtil;
import com.baidu.duer.dcs.util.util.LogUtil;
import com.baidu.duer.dcs.util.util.SpeedInfoUtil;
import com.baidu.duer.dcs.util.util.SpeedLogUtil;
import com.baidu.duer.dcs.util.util.SystemServiceManager;
import com.baidu.duer.dcs.util.util.WakeUpUtil;

public class DcsSdkBuilder {
  private String deviceId;
  private IWakeupProvider wakeupProvider;
  private IOauth oauth;
  private IMediaPlayer mediaPlayer;
  private BaseAudioRecorder audioRecorder;
  private IDecoder decoder;
  private IMediaPlayer speakerMediaPlayer;
  private SdkConfigProvider sdkConfigProvider;
  private String from;
  private boolean crabEnable;

  public DcsSdkBuilder withSdkConfig(SdkConfigProvider sdkConfigProvider) {
    this.sdkConfigProvider = sdkConfigProvider;
    return this;
  }

  /**
   * Null or empty ids throw IllegalArgumentException before anything is stored. The id is then
   * also published globally through CommonUtil, so it applies beyond this builder instance.
   */
  public DcsSdkBuilder withDeviceId(String deviceId) {
    if (TextUtils.isEmpty(deviceId)) {
      throw new IllegalArgumentException("deviceId mast have value and unique.");
    }
    this.deviceId = deviceId;
    CommonUtil.setDeviceId(deviceId);
    return this;
  }

  /**
   * 外部调用设置StandbyId
   *
   * @param standbyId
   * @return
   */
  public DcsSdkBuilder withStandbyId(String standbyId) {
    // Passed straight to CommonUtil with no check and no field here, so build() never sees or
    // validates it.
    CommonUtil.setStandbyId(standbyId);
    return this;
  }

  /**
   * If this is left null or empty, build() replaces it with "android_sdk_v3".
   */
  public DcsSdkBuilder withFrom(String from) {
    this.from = from;
    return this;
  }

  /**
   * Required: build() throws if no oauth was given.
   */
  public DcsSdkBuilder withOauth(IOauth oauth) {
    this.oauth = oauth;
    return this;
  }

  /**
   * Optional: build() neither checks nor defaults the media player, so getMediaPlayer() can return
   * null.
   */
  public DcsSdkBuilder withMediaPlayer(IMediaPlayer mediaPlayer) {
    this.mediaPlayer = mediaPlayer;
    return this;
  }

  /**
   * Required: build() throws if no recorder was given.
   */
  public DcsSdkBuilder withAudioRecorder(BaseAudioRecorder audioRecorder) {
    this.audioRecorder = audioRecorder;
    return this;
  }

  /**
   * Optional: build() falls back to JLayerDecoderImpl when none was set.
   */
  public DcsSdkBuilder withSpeakerDecoder(IDecoder decoder) {
    this.decoder = decoder;
    return this;
  }

  /**
   * Optional: build() falls back to AudioTrackPlayerImpl when none was set.
   */
  public DcsSdkBuilder withSpeakerPlayer(IMediaPlayer mediaPlayer) {
    this.speakerMediaPlayer = mediaPlayer;
    return this;
  }

  public DcsSdkBuilder withCrabEnable(boolean crabEnable) {
    this.crabEnable = crabEnable;
    return this;
  }

  /**
   * Sets a static flag, so it changes logging for the whole process and every builder, not just
   * this instance.
   */
  public DcsSdkBuilder withOpenDebug(boolean isOpen) {
    LogUtil.open_log = isOpen;
    return this;
  }

  /**
   * Turns the speed log and the speed-info statistics on or off together.
   */
  public DcsSdkBuilder withOpenDebugForSpeed(boolean isOpen) {
    SpeedLogUtil.open_log = isOpen;
    SpeedInfoUtil.OPEN = isOpen;
    return this;
  }

  /**
   * 外部调用设置产品版本号
   *
   * @param stamp
   * @return
   */
  public DcsSdkBuilder withProductVersion(String stamp) {
    // Overwrites the static HttpConfig product version immediately, for the whole process.
    HttpConfig.PRODUCT_VERSION = stamp;
    return this;
  }


  /**
   * The provider is validated fully before it is stored, so a failed check keeps any previously
   * set provider. A wakeup provider is optional, because build() does not require one.
   */
  public DcsSdkBuilder withWakeupProvider(IWakeupProvider wakeupProvider) {
    if (wakeupProvider == null) {
      throw new RuntimeException("wakeupProvider is  null !");
    }
    if (wakeupProvider.wakeUpConfig() == null) {
      throw new RuntimeException("wakeupProvider wakeupConfig is null !");
    }
    if (TextUtils.isEmpty(wakeupProvider.wakeUpConfig().getResPath())) {
      throw new RuntimeException("wakeupProvider wakeup resPath is null or empty !");
    }
    if (wakeupProvider.wakeUpConfig().getUmdlPath() == null
            || wakeupProvider.wakeUpConfig().getUmdlPath().isEmpty()) {
      throw new RuntimeException("wakeupProvider wakeup umdlPath is null or empty !");
    }
    if (!WakeUpUtil.isValidSensitivity(wakeupProvider.wakeUpConfig().getSensitivity())) {
      throw new RuntimeException("wakeupProvider wakeup sensitivity invalid");
    }
    // High and on-playing sensitivities are optional. Null skips the check; any other value must
    // pass the same validation as the normal sensitivity.
    if (wakeupProvider.wakeUpConfig().getHighSensitivity() != null
            && !WakeUpUtil.isValidSensitivity(wakeupProvider.wakeUpConfig().getHighSensitivity())) {
      throw new RuntimeException("wakeupProvider wakeup highSensitivity invalid");
    }
    if (wakeupProvider.wakeUpConfig().getOnPlayingSensitivity() != null
            && !WakeUpUtil.isValidSensitivity(wakeupProvider.wakeUpConfig().getOnPlayingSensitivity())) {
      throw new RuntimeException("wakeupProvider onPlaying wakeup sensitivity invalid");
    }
    // An on-playing high sensitivity is accepted only when the normal high sensitivity also passes
    // validation.
    if (wakeupProvider.wakeUpConfig().getOnPlayingHighSensitivity() != null) {
      if (!WakeUpUtil.isValidSensitivity(wakeupProvider.wakeUpConfig().getHighSensitivity())) {
        throw new RuntimeException("cannot set onPlaying wakeup highSensitivity while normal highSensitivity is invalid");
      }
      if (!WakeUpUtil.isValidSensitivity(wakeupProvider.wakeUpConfig().getOnPlayingHighSensitivity())) {
        throw new RuntimeException("wakeupProvider onPlaying wakeup highSensitivity invalid");
      }
    }
    // A warning source is required only when warnings are enabled.
    if (wakeupProvider.enableWarning()) {
      String str = wakeupProvider.warningSource();
      if (TextUtils.isEmpty(str)) {
        throw new RuntimeException("wakeupProvider warningSource is null !");
      }
    }
    // Volume is a fraction inclusive at both ends: 0.0 and 1.0 pass, while 1.2 or -0.1 throw.
    if (wakeupProvider.volume() < 0 || wakeupProvider.volume() > 1) {
      throw new RuntimeException("wakeupProvider volume  must be [0.0f-1.0f] !");
    }
    // audioType must be an integer from 1 to 5 inclusive, so 0 or 6 throw.
    if (wakeupProvider.audioType() < 1 || wakeupProvider.audioType() > 5) {
      throw new RuntimeException("wakeupProvider audioType  must be [1-5] !");
    }
    this.wakeupProvider = wakeupProvider;
    return this;
  }

  /**
   * Checks run in a fixed order and the first failure throws, so its message names only that
   * problem. Defaults are written back into the builder's fields, so the getters return them
   * afterwards.
   */
  public IDcsSdk build() {
    if (sdkConfigProvider == null) {
      throw new RuntimeException("SdkConfigProvider  is null !");
    }
    if (TextUtils.isEmpty(sdkConfigProvider.clientId())) {
      throw new RuntimeException("SdkConfigProvider clientId() is return null !");
    }
    // A pid of 0 counts as unset and is rejected.
    if (sdkConfigProvider.pid() == 0) {
      throw new RuntimeException("SdkConfigProvider pid is return 0 !");
    }

    HttpProxy httpProxy = sdkConfigProvider.httpProxy();
    // A null proxy skips these checks. A given proxy needs a non-empty IP and a port above 0.
    if (httpProxy != null) {
      if (TextUtils.isEmpty(httpProxy.proxyIp)) {
        throw new RuntimeException("HttpProxy member proxyIp is  null !");
      }
      if (httpProxy.proxyPort <= 0) {
        throw new RuntimeException("HttpProxy member proxyPort <=0 !");
      }
    }


    if (TextUtils.isEmpty(deviceId)) {
      throw new RuntimeException("withDeviceId(String deviceId) must have value and unique.");
    }
    if (oauth == null) {
      throw new RuntimeException("withOauth(IOauth oauth) ,parameter oauth is  null !");
    }
    if (audioRecorder == null) {
      throw new RuntimeException("withAudioRecorder(BaseAudioRecorder audioRecorder) ,parameter audioRecorder is  null !");
    }
    if (decoder == null) {
      decoder = new JLayerDecoderImpl();
    }
    if (speakerMediaPlayer == null) {
      speakerMediaPlayer = new AudioTrackPlayerImpl();
    }
    if (TextUtils.isEmpty(from)) {
      from = "android_sdk_v3";
    }
    // This runs only after clientId() was checked as non-empty above, because checkClientId calls
    // equals on it.
    checkClientId();
    return new DcsSdkImpl(this);
  }

  /**
   * Compares the configured client id with the one persisted under "client_id". On any difference
   * it clears all OAuth shared data and empties the access token, so credentials stored for
   * another client are not reused.
   */
  private void checkClientId() {
    Context context = SystemServiceManager.getAppContext();
    String oldClientId = (String) OauthSPUtil.get(context, "client_id", "");
    if (!sdkConfigProvider.clientId().equals(oldClientId)) {
      OauthSPUtil.clearAll(context);
      HttpConfig.setAccessToken("");
    }
  }

  public IMediaPlayer getSpeakerMediaPlayer() {
    return speakerMediaPlayer;
  }

  public IMediaPlayer getMediaPlayer() {
    return mediaPlayer;
  }

  public IOauth getOauth() {
    return oauth;
  }

  public String getFrom() {
    return from;
  }

  public BaseAudioRecorder getAudioRecorder() {
    return audioRecorder;
  }

  public IDecoder getDecoder() {
    return decoder;
  }

  public SdkConfigProvider getSdkConfigProvider() {
    return sdkConfigProvider;
  }

  public boolean isCrabEnable() {
    return crabEnable;
  }

  public IWakeupProvider getWakeupProvider() {
    return wakeupProvider;
  }
}
