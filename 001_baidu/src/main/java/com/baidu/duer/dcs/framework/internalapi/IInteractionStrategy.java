package com.baidu.duer.dcs.framework.internalapi;

import com.baidu.duer.kitt.WakeUpWord;

/**
 * Interface for interaction strategy.
 *
 */
public interface IInteractionStrategy {
    /**
     * On wake up.
     *
     * @param wakeUpWord the word with which the system is wake up
     */
    void onWakeUpFinished(WakeUpWord wakeUpWord);

    /**
     * On initialization of wake up finished.
     */
    void onInitWakeUpFinished();

    /**
     * On voice request start.
     */
    void onVoiceRequestStart();

    /**
     * On voice request finished.
     */
    void onVoiceRequestFinished();
}
