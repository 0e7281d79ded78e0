/*
 * Supplies what a wake-up setup reads: the engine config, the BaseWakeup implementation,
 * warning-audio switch and source, volume, the always-awake flag and an audio type.
 */
package com.baidu.duer.dcs.api.wakeup;

import com.baidu.duer.dcs.util.proguard.KeepClassAll;
import com.baidu.duer.kitt.WakeUpConfig;

@KeepClassAll
public interface IWakeupProvider {
    WakeUpConfig wakeUpConfig();

    /**
     * 是否启用音频提示
     */
    boolean enableWarning();

    /**
     * 音频提示source路径
     */
    String warningSource();
    /**
     * 音量
     */
    float volume();

    /**
     * 是否始终保持唤醒
     */
    boolean wakeAlways();

    BaseWakeup wakeupImpl();

    int audioType();
}
