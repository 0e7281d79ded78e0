package com.baidu.duer.dcs.devicemodule.voiceoutput;

import android.os.Looper;

import com.baidu.duer.dcs.androidsystemimpl.player.AudioTrackPlayerImpl;
import com.baidu.duer.dcs.api.IMessageSender;
import com.baidu.duer.dcs.api.IResponseListener;
import com.baidu.duer.dcs.api.RequestAttachment;
import com.baidu.duer.dcs.api.player.ITTSPositionInfoListener;
import com.baidu.duer.dcs.framework.DcsFramework;
import com.baidu.duer.dcs.framework.DcsInternalProviderImpl;
import com.baidu.duer.dcs.util.devicemodule.voiceoutput.message.MarkSpeechProgressPayload;
import com.baidu.duer.dcs.util.dispatcher.AudioData;
import com.baidu.duer.dcs.util.framework.DcsResponseDispatcher;
import com.baidu.duer.dcs.util.mediaplayer.DcsStream;
import com.baidu.duer.dcs.util.message.DcsResponseBody;
import com.baidu.duer.dcs.util.message.Event;
import com.baidu.duer.dcs.util.message.PayloadConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Directives go from JSON through the framework's dispatcher to the voice output module, wired as
 * DcsSdkImpl wires it.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceOutputDeviceModuleTest {
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private DcsFramework framework;
    private DcsResponseDispatcher dispatcher;
    private VoiceOutputDeviceModule module;

    @Before
    public void setUp() {
        framework = new DcsFramework();
        framework.createResponseDispatcher();
        dispatcher = framework.dcsResponseDispatcher;
        DcsInternalProviderImpl provider = new DcsInternalProviderImpl(framework.messageSender,
                framework.multiChannelMediaPlayer, framework.dialogRequestIdHandler, dispatcher);
        module = new VoiceOutputDeviceModule(null,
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
                calls.add("started");
                dispatcher.blockDependentQueue();
            }

            @Override
            public void onVoiceOutputFinished() {
                calls.add("finished");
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
                calls.add(payload.token + "@" + payload.progress.get(0).audioOffsetInMilliseconds);
            }
        });
    }

    @Test
    public void directiveReachesModuleOfItsNamespaceWithItsPayloadClass() throws IOException {
        dispatcher.onResponseBody(DcsResponseBody.parse(markSpeechProgress(null)));
        idle();

        assertEquals("[t1@200]", calls.toString());
    }

    @Test
    public void directiveOfAnOldDialogIsDropped() throws IOException {
        framework.dialogRequestIdHandler.createActiveDialogRequestId();
        dispatcher.onResponseBody(DcsResponseBody.parse(markSpeechProgress("\"dialogRequestId\":\"old\",")));
        idle();

        assertTrue(calls.isEmpty());
    }

    @Test
    public void speakPlaysItsAudioAndHoldsLaterDirectivesUntilFinished() throws Exception {
        String dialog = framework.dialogRequestIdHandler.createActiveDialogRequestId();
        DcsStream first = pcm();
        DcsStream second = pcm();
        second.isFin = true;
        dispatcher.onResponseBody(DcsResponseBody.parse(speak(dialog, "cid:first")));
        dispatcher.onResponseBody(DcsResponseBody.parse(speak(dialog, "second")));
        dispatcher.onAudioData(new AudioData("second", second));
        idle();
        assertTrue(calls.isEmpty());

        dispatcher.onAudioData(new AudioData("first", first));
        waitFor(2);
        assertEquals("[started, SpeechStarted]", calls.toString());
        assertTrue(dispatcher.hasSpeakOrListen());
        assertFalse(second.dataQueue.isEmpty());

        first.isFin = true;
        waitFor(8);
        assertEquals("[started, SpeechStarted, SpeechFinished, finished,"
                + " started, SpeechStarted, SpeechFinished, finished]", calls.toString());
        assertTrue(first.dataQueue.isEmpty());
        assertTrue(second.dataQueue.isEmpty());
        assertFalse(dispatcher.hasSpeakOrListen());
    }

    private static String markSpeechProgress(String dialogRequestId) {
        return "{\"directive\":{\"header\":{\"namespace\":\"ai.dueros.device_interface.voice_output\","
                + (dialogRequestId == null ? "" : dialogRequestId)
                + "\"name\":\"MarkSpeechProgress\",\"messageId\":\"m1\"},\"payload\":{\"token\":\"t1\","
                + "\"progress\":[{\"contentOffsetInCharacters\":3,\"audioOffsetInMilliseconds\":200}]}}}";
    }

    private static String speak(String dialogRequestId, String url) {
        return "{\"directive\":{\"header\":{\"namespace\":\"ai.dueros.device_interface.voice_output\","
                + "\"name\":\"Speak\",\"messageId\":\"m2\",\"dialogRequestId\":\"" + dialogRequestId + "\"},"
                + "\"payload\":{\"url\":\"" + url + "\",\"format\":\"AUDIO_MPEG\",\"token\":\"t2\"}}}";
    }

    private static DcsStream pcm() {
        DcsStream stream = new DcsStream();
        stream.sampleRate = 16000;
        stream.channels = 1;
        stream.dataQueue.add(new byte[3200]);
        return stream;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitFor(int callCount) throws InterruptedException {
        for (int i = 0; i < 500 && calls.size() < callCount; i++) {
            idle();
            Thread.sleep(10);
        }
        idle();
    }
}
