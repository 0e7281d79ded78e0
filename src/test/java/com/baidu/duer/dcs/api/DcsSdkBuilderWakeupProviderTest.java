package com.baidu.duer.dcs.api;

import com.baidu.duer.dcs.api.wakeup.TestWakeupProvider;
import com.baidu.duer.kitt.WakeUpConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class DcsSdkBuilderWakeupProviderTest {

    @Test
    public void withWakeupProviderRefusesEachInvalidSetting() {
        assertRefused(null, "wakeupProvider is  null");
        TestWakeupProvider provider = new TestWakeupProvider(null, null);
        assertRefused(provider, "wakeupConfig is null");
        provider.config = config().resPath("").build();
        assertRefused(provider, "resPath is null or empty");
        provider.config = config().umdlPath(Collections.<String>emptyList()).build();
        assertRefused(provider, "umdlPath is null or empty");
        provider.config = config().sensitivity("1.5").build();
        assertRefused(provider, "wakeup sensitivity invalid");
        provider.config = config().highSensitivity("0.5,x").build();
        assertRefused(provider, "wakeup highSensitivity invalid");
        provider.config = config().onPlayingSensitivity("-0.1").build();
        assertRefused(provider, "onPlaying wakeup sensitivity invalid");
        provider.config = config().onPlayingHighSensitivity("0.6").build();
        assertRefused(provider, "normal highSensitivity is invalid");
        provider.config = config().highSensitivity("0.6").onPlayingHighSensitivity("2").build();
        assertRefused(provider, "onPlaying wakeup highSensitivity invalid");
        provider.enableWarning = true;
        provider.config = config().build();
        assertRefused(provider, "warningSource is null");
        provider.warningSource = "assets://ding.wav";
        provider.volume = 1.5f;
        assertRefused(provider, "volume");
        provider.volume = 0f;
        provider.audioType = 6;
        assertRefused(provider, "audioType");

        provider.audioType = 1;
        assertSame(provider, new DcsSdkBuilder().withWakeupProvider(provider).getWakeupProvider());
    }

    private static WakeUpConfig.Builder config() {
        return new WakeUpConfig.Builder().resPath("snowboy/common.res")
                .umdlPath(Collections.singletonList("snowboy/xiaodu.umdl")).sensitivity("0.5");
    }

    private static void assertRefused(TestWakeupProvider provider, String message) {
        try {
            new DcsSdkBuilder().withWakeupProvider(provider);
            fail("accepted, expected: " + message);
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }
}
