package com.baidu.duer.dcs.api.wakeup;

import com.baidu.duer.kitt.WakeUpConfig;

/**
 * A wake-up provider whose answers the tests set.
 */
public class TestWakeupProvider implements IWakeupProvider {
    public WakeUpConfig config;
    public BaseWakeup wakeup;
    public boolean enableWarning;
    public String warningSource;
    public float volume = 1f;
    public int audioType = 3;

    public TestWakeupProvider(WakeUpConfig config, BaseWakeup wakeup) {
        this.config = config;
        this.wakeup = wakeup;
    }

    @Override
    public WakeUpConfig wakeUpConfig() {
        return config;
    }

    @Override
    public boolean enableWarning() {
        return enableWarning;
    }

    @Override
    public String warningSource() {
        return warningSource;
    }

    @Override
    public float volume() {
        return volume;
    }

    @Override
    public boolean wakeAlways() {
        return true;
    }

    @Override
    public BaseWakeup wakeupImpl() {
        return wakeup;
    }

    @Override
    public int audioType() {
        return audioType;
    }
}
