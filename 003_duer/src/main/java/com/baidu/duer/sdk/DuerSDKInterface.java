/*
 * Declares the facade of the DuerOS SDK. initSDK takes the registered client id and secret plus
 * the Application, and reports success as a boolean. release frees the SDK. The remaining methods
 * are argument-less accessors in two groups. The first group returns the device-module objects,
 * one per capability such as audio playback, phone calls, SMS, alarms or the screen. The second
 * group returns narrower system interfaces: playback control, wake-up, speech synthesis and
 * recognition, audio recording, location and the Context.
 */
package com.baidu.duer.sdk;

import android.app.Application;
import android.content.Context;

import com.baidu.duer.dcs.devicemodule.alarms.AlarmsDeviceModule;
import com.baidu.duer.dcs.devicemodule.applauncher.AppLauncherDeviceModule;
import com.baidu.duer.dcs.devicemodule.audioplayer.AudioPlayerDeviceModule;
import com.baidu.duer.dcs.devicemodule.baoyisiri.BaoyiSiriDeviceModule;
import com.baidu.duer.dcs.devicemodule.contacts.ContactsDeviceModule;
import com.baidu.duer.dcs.devicemodule.custominteraction.CustomUserInteractionDeviceModule;
import com.baidu.duer.dcs.devicemodule.devicecontrol.DeviceControlDeviceModule;
import com.baidu.duer.dcs.devicemodule.localaudioplayer.LocalAudioPlayerDeviceModule;
import com.baidu.duer.dcs.devicemodule.phonecall.PhoneCallDeviceModule;
import com.baidu.duer.dcs.devicemodule.schedules.SchedulesDeviceModule;
import com.baidu.duer.dcs.devicemodule.screen.ScreenDeviceModule;
import com.baidu.duer.dcs.devicemodule.sms.SmsDeviceModule;
import com.baidu.duer.dcs.devicemodule.speakcontroller.SpeakerControllerDeviceModule;
import com.baidu.duer.dcs.devicemodule.system.SystemDeviceModule;
import com.baidu.duer.dcs.devicemodule.telecontroller.TeleControllerDeviceModule;
import com.baidu.duer.dcs.devicemodule.textinput.TextInputDeviceModule;
import com.baidu.duer.dcs.devicemodule.tvlive.TvLiveDeviceModule;
import com.baidu.duer.dcs.devicemodule.voiceinput.VoiceInputDeviceModule;
import com.baidu.duer.dcs.devicemodule.voiceoutput.VoiceOutputDeviceModule;
import com.baidu.duer.dcs.devicemodule.webbrowser.WebBrowserDeviceModule;
import com.baidu.duer.dcs.framework.location.Location;
import com.baidu.duer.dcs.systeminterface.IAppLauncher;
import com.baidu.duer.dcs.systeminterface.IAudioInput;
import com.baidu.duer.dcs.systeminterface.IAudioRecord;
import com.baidu.duer.dcs.systeminterface.IPhoneCall;
import com.baidu.duer.dcs.systeminterface.IPlaybackController;
import com.baidu.duer.dcs.systeminterface.ISms;
import com.baidu.duer.dcs.systeminterface.IWebBrowser;
import com.baidu.duer.dcs.upload.contact.IUploadContact;
import com.baidu.duer.sdk.asr.AsrInterface;
import com.baidu.duer.sdk.location.LocationInterface;
import com.baidu.duer.sdk.speak.SpeakInterface;
import com.baidu.duer.sdk.wakeup.WakeUpInterface;

/**
 * <h1>DuerSDKInterface</h1>
 */
public interface DuerSDKInterface {

    /**
     * SDK 初始化方法
     *
     * @param clientId  对应注册 ClientID
     * @param secret    对应注册 ClientSecret
     * @param context   Application Context
     * @return 是否初始化成功
     */
    boolean initSDK(String clientId, String secret, Application context);

    /**
     * release sdk
     */
    void release();

    /**
     * @return IUploadContact
     */
    IUploadContact getUploadContact();

    /**
     * AudioPlayerDeviceModule
     *
     * @return AudioPlayerDeviceModule
     */
    AudioPlayerDeviceModule getAudioPlayerDeviceModule();

    /**
     * @return SystemDeviceModule
     */
    SystemDeviceModule getSystemDeviceModule();

    /**
     * Like every module getter below it, this takes no arguments and has no failure flag, so
     * whether a module exists after a failed initSDK depends on the implementation.
     */
    PhoneCallDeviceModule getPhoneCallDeviceModule();

    SmsDeviceModule getSmsDeviceModule();

    CustomUserInteractionDeviceModule getCustomUserInteractionDeviceModule();

    AppLauncherDeviceModule getAppLauncherDeviceModule();

    WebBrowserDeviceModule getWebBrowserDeviceModule();

    VoiceInputDeviceModule getVoiceInputDeviceModule();

    VoiceOutputDeviceModule getVoiceOutputDeviceModule();

    ScreenDeviceModule getScreenDeviceModule();

    TvLiveDeviceModule getTvLiveDeviceModule();

    TeleControllerDeviceModule getTeleControllerDeviceModule();

    AlarmsDeviceModule getAlarmsDeviceModule();

    SchedulesDeviceModule getSchedulesDeviceModule();

    DeviceControlDeviceModule getDeviceControlDeviceModule();

    ContactsDeviceModule getContactsDeviceModule();

    TextInputDeviceModule getTextInputDeviceModule();

    SpeakerControllerDeviceModule getSpeakerControllerDeviceModule();

    BaoyiSiriDeviceModule getBaoyiSiriDeviceModule();

    LocalAudioPlayerDeviceModule getLocalAudioPlayerDeviceModule();



    /**
     * 获取设备地理位置
     */
    Location getLocation();

    /**
     * 获取播放控制接口
     */
    IPlaybackController getPlayback();

    /**
     * 获取通话控制接口
     */
    IPhoneCall getPhoneCall();

    /**
     * 获取网页显示接口
     */
    IWebBrowser getWebBrowser();

    /**
     * 获取语音唤醒接口
     */
    WakeUpInterface getWakeUp();

    /**
     * 获取语音合成接口
     */
    SpeakInterface getSpeak();

    /**
     * 获取语音识别接口
     */
    AsrInterface getAsr();

    /**
     * 获取短信控制接口
     */
    ISms getSms();

    /**
     * 获取启动应用接口
     */
    IAppLauncher getAppLauncher();

    /**
     * Recording control that is separate from speech recognition; a caller that starts recording
     * through it is responsible for stopping it.
     */
    IAudioRecord getAudioRecord();

    /**
     * Voice-input interface, distinct from the device module returned by getVoiceInputDeviceModule
     * above.
     */
    IAudioInput getVoiceInput();

    /**
     * Get百度定位接口
     */
    LocationInterface getBDLocation();

    /**
     * Returns the Context the implementation holds; the name keeps its m prefix as declared.
     */
    Context getmContext();



}
