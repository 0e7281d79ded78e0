package com.baidu.duer.dcs.framework;

import android.os.Looper;

import com.baidu.duer.dcs.androidsystemimpl.player.AudioTrackPlayerImpl;
import com.baidu.duer.dcs.api.IMessageSender;
import com.baidu.duer.dcs.api.IResponseListener;
import com.baidu.duer.dcs.api.RequestAttachment;
import com.baidu.duer.dcs.api.player.ITTSPositionInfoListener;
import com.baidu.duer.dcs.devicemodule.voiceoutput.VoiceOutputDeviceModule;
import com.baidu.duer.dcs.tts.TtsImpl;
import com.baidu.duer.dcs.tts.TtsParam;
import com.baidu.duer.dcs.tts.TtsToSpeekDirectiveData;
import com.baidu.duer.dcs.util.devicemodule.voiceoutput.message.MarkSpeechProgressPayload;
import com.baidu.duer.dcs.util.framework.DcsResponseDispatcher;
import com.baidu.duer.dcs.util.message.Event;
import com.baidu.duer.dcs.util.message.PayloadConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Local speech in the dialog: SpeakOfflineRequest puts a Speak and its synthesized PCM through the
 * dispatcher to the voice output module on the speak channel, wired as DcsSdkImpl wires them.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeakOfflineRequestTest {
    /**
     * Two sentences of 300 characters: cut at the full stop, which is dropped.
     */
    private static final String TEXT = repeat('一', 300) + "。" + repeat('二', 300);

    private final List<String> calls = new CopyOnWriteArrayList<>();
    private final List<Long> contentOffsets = new CopyOnWriteArrayList<>();
    private DcsFramework framework;
    private DcsResponseDispatcher dispatcher;
    private SpeakOfflineRequest request;
    private boolean stopAfterFirstSentence;

    @Before
    public void setUp() {
        framework = new DcsFramework();
        framework.createResponseDispatcher();
        dispatcher = framework.dcsResponseDispatcher;
        DcsInternalProviderImpl provider = new DcsInternalProviderImpl(framework.messageSender,
                framework.multiChannelMediaPlayer, framework.dialogRequestIdHandler, dispatcher);
        VoiceOutputDeviceModule module = new VoiceOutputDeviceModule(null,
                provider.getVoiceOutputMediaPlayer(new AudioTrackPlayerImpl()), new IMessageSender() {
            @Override
            public void sendEvent(Event event, IResponseListener responseListener) {
                calls.add(event.getHeader().getName());
            }

            @Override
            public String sendEvent(Event event, RequestAttachment attachment, IResponseListener listener) {
                return null;
            }

            @Override
            public void endRequest(String requestId, IResponseListener responseListener) {
            }

            @Override
            public void cancelRequest(String requestId, IResponseListener responseListener) {
            }
        });
        framework.putDeviceModule(module.getNameSpace(), module);
        PayloadConfig.getInstance().insertPayload(module.supportPayload());
        module.addVoiceOutputListener(new VoiceOutputDeviceModule.IVoiceOutputListener() {
            @Override
            public void onVoiceOutputStarted() {
                dispatcher.blockDependentQueue();
            }

            @Override
            public void onVoiceOutputFinished() {
                dispatcher.unBlockDependentQueue();
            }

            @Override
            public void onVoiceOutputResume() {
            }

            @Override
            public void onVoiceOutputStop() {
            }
        });
        module.addTTSPositionInfoListener(new ITTSPositionInfoListener() {
            @Override
            public void onPositionInfo(MarkSpeechProgressPayload payload) {
                for (MarkSpeechProgressPayload.Progress progress : payload.progress) {
                    contentOffsets.add(progress.contentOffsetInCharacters);
                }
            }
        });
        request = new SpeakOfflineRequest(framework.dialogRequestIdHandler, dispatcher,
                new TtsToSpeekDirectiveData.IDecodeListener() {
                    @Override
                    public void onDecodeFinish() {
                        if (stopAfterFirstSentence) {
                            stopAfterFirstSentence = false;
                            request.stop();
                        }
                    }

                    @Override
                    public void onDecodeError(String error) {
                        calls.add("decode error " + error);
                    }
                });
    }

    @After
    public void tearDown() {
        request.release();
    }

    @Test
    public void requestSpeaksTheTextCutAtSentenceEndsWithProgressMarks() throws Exception {
        initTts("pid-1", "key-1", "");
        request.request(TEXT);
        waitFor(2);

        assertEquals("[SpeechStarted, SpeechFinished]", calls.toString());
        assertEquals(600, contentOffsets.size());
        assertEquals(601L, (long) contentOffsets.get(599));
    }

    @Test
    public void stopEndsTheSpeechAfterWhatWasSynthesized() throws Exception {
        initTts("pid-1", "key-1", "");
        stopAfterFirstSentence = true;
        request.request(TEXT);
        waitFor(2);
        Thread.sleep(300);
        idle();

        assertEquals("[SpeechStarted, SpeechFinished]", calls.toString());
        assertEquals(300, contentOffsets.size());
        assertEquals(300L, (long) contentOffsets.get(299));
    }

    @Test
    public void synthesizerErrorReachesOnDecodeError() throws Exception {
        // Licensed offline synthesis: the synthesizer knows no licence, so its init fails.
        initTts("", "", "app-1");
        request.request("你好。");
        waitFor(1);

        assertEquals(1, calls.size());
        assertTrue(calls.get(0), calls.get(0).startsWith("decode error ")
                && calls.get(0).contains("not initialised"));
        assertTrue(dispatcher.hasSpeakOrListen());
    }

    private static void initTts(String pid, String key, String appId) {
        TtsParam param = new TtsParam();
        param.setPid(pid);
        param.setKey(key);
        param.setAppId(appId);
        TtsImpl.getInstance().init(RuntimeEnvironment.getApplication(), param);
    }

    private static String repeat(char c, int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            builder.append(c);
        }
        return builder.toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitFor(int callCount) throws InterruptedException {
        for (int i = 0; i < 1000 && calls.size() < callCount; i++) {
            idle();
            Thread.sleep(10);
        }
        idle();
    }
}
