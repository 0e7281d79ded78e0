package com.baidu.duer.dcs.tts;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

/**
 * Local speech through TtsImpl and the synthesizer stand-in (16 kHz PCM, 200 ms a character).
 */
@RunWith(RobolectricTestRunner.class)
public class TtsImplTest {
    private final BlockingQueue<String> calls = new LinkedBlockingQueue<>();
    private final TtsImpl tts = TtsImpl.getInstance();

    @After
    public void tearDown() {
        tts.release();
    }

    @Test
    public void initWithPidAndKeySpeaksAndWithoutCredentialsThrows() throws Exception {
        try {
            tts.init(RuntimeEnvironment.getApplication(), new TtsParam());
            fail();
        } catch (RuntimeException e) {
            assertEquals("Illegal TTS auth parameters", e.getMessage());
        }

        initOnline();
        tts.speak("你好", listener("a", false));
        assertEquals("a start", next(5000));
        assertEquals("a finish", next(5000));
    }

    @Test
    public void pauseHoldsTheSpeechUntilResumeAndStopDropsIt() throws Exception {
        initOnline();
        tts.speak("你好", listener("a", true));
        assertEquals("a start", next(5000));
        assertNull(next(1000));
        tts.resume();
        assertEquals("a finish", next(5000));

        tts.speak("你好", listener("b", true));
        assertEquals("b start", next(5000));
        tts.stop();
        tts.speak("好", listener("c", false));
        assertEquals("c start", next(5000));
        assertEquals("c finish", next(5000));
        assertNull(next(500));
    }

    private void initOnline() {
        TtsParam param = new TtsParam();
        param.setPid("pid-1");
        param.setKey("key-1");
        tts.init(RuntimeEnvironment.getApplication(), param);
    }

    private String next(long timeoutMs) throws InterruptedException {
        return calls.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    /**
     * pauseAtStart: pauses the speech as soon as it starts, before any of it is heard.
     */
    private ITts.TtsListener listener(final String name, final boolean pauseAtStart) {
        return new ITts.TtsListener() {
            @Override
            public void onTtsStart() {
                calls.add(name + " start");
                if (pauseAtStart) {
                    tts.pause();
                }
            }

            @Override
            public void onTtsProgressChanged(int currentPosition) {
            }

            @Override
            public void onTtsFinish() {
                calls.add(name + " finish");
            }

            @Override
            public void onTtsError(String errorDescription) {
                calls.add(name + " error " + errorDescription);
            }
        };
    }
}
