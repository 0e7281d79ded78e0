package com.baidu.duer.dcs.devicemodule;

import android.os.Looper;

import com.baidu.duer.dcs.androidsystemimpl.MainLooperHandler;
import com.baidu.duer.dcs.androidsystemimpl.player.AudioTrackPlayerImpl;
import com.baidu.duer.dcs.api.IDialogStateListener;
import com.baidu.duer.dcs.api.IVoiceRequest;
import com.baidu.duer.dcs.api.IVoiceRequestListener;
import com.baidu.duer.dcs.componentapi.BaseAudioInput;
import com.baidu.duer.dcs.devicemodule.voiceinput.VoiceInputDeviceModule;
import com.baidu.duer.dcs.framework.DcsFramework;
import com.baidu.duer.dcs.framework.DcsInternalProviderImpl;
import com.baidu.duer.dcs.framework.LinkFactory;
import com.baidu.duer.dcs.framework.RecordingDcsClient;
import com.baidu.duer.dcs.util.AsrType;
import com.baidu.duer.dcs.util.DcsErrorCode;
import com.baidu.duer.dcs.util.message.DcsResponseBody;
import com.baidu.duer.kitt.WakeUpWord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * A voice request through the voice input module, with an audio input that reports its status and
 * hands its stream to the module as the SDK's audio input does.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceInputDeviceModuleTest {
    private final RecordingDcsClient client = new RecordingDcsClient();
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private final TestAudioInput audioInput = new TestAudioInput();
    private DcsFramework framework;
    private VoiceInputDeviceModule module;

    @Before
    public void setUp() {
        framework = new DcsFramework();
        framework.createResponseDispatcher();
        framework.setDcsClient(client);
        DcsInternalProviderImpl provider = new DcsInternalProviderImpl(framework.messageSender,
                framework.multiChannelMediaPlayer, framework.dialogRequestIdHandler, framework.dcsResponseDispatcher);
        module = new VoiceInputDeviceModule(provider.getDialogMediaPlayer(),
                provider.getVoiceOutputMediaPlayer(new AudioTrackPlayerImpl()), framework.messageSender, audioInput,
                framework.dialogRequestIdHandler, framework.dcsResponseDispatcher, LinkFactory.LinkType.ACL,
                new MainLooperHandler(Looper.getMainLooper()));
        framework.putDeviceModule(module.getNameSpace(), module);
        module.setDialogDeactiveRunnable(new Runnable() {
            @Override
            public void run() {
                calls.add("deactive");
            }
        });
        audioInput.setAudioInputStatusListener(new BaseAudioInput.AudioInputStatusListener() {
            @Override
            public void onAudioInputStatus(BaseAudioInput.AudioInputStatus audioInputStatus) {
                calls.add(audioInputStatus.name());
            }

            @Override
            public void onDcsError(DcsErrorCode dcsErrorCode) {
                calls.add("error " + dcsErrorCode.subError);
            }
        });
    }

    @Test
    public void listenStartedCarriesTheAudioAndTheRequestEndsWhenTheLinkDoes() {
        WakeUpWord word = new WakeUpWord(1, "wake");
        word.wakeUpWordAudioData = new byte[48000];
        word.setOneshot(true);
        module.setWakeUpInfo(word);

        audioInput.start(word, AsrType.AUTO);
        assertNotNull(client.attachments.get(0).stream);
        assertEquals(framework.dialogRequestIdHandler.getActiveDialogRequestId(),
                client.requests.get(0).getDialogRequestId());
        client.listeners.get(0).onSucceed(200);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);

        // one-shot switched off: the word keeps its earlier audio, which the request no longer begins with
        word.setOneshot(false);
        module.setWakeUpInfo(word);
        audioInput.start(word, AsrType.TOUCH);
        client.listeners.get(1).onFailed(new DcsErrorCode(10000, 3101, "no speech", ""));
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);

        assertEquals("[START, STOP, FINISH, deactive, START, error 3101, CANCEL, deactive]", calls.toString());
        assertEquals("[end request1, cancel request2]", client.ends.toString());
        assertEquals("[ListenStarted {\"format\":\"AUDIO_L16_RATE_16000_CHANNELS_1\",\"profile\":\"AUTO\","
                + "\"initiator\":{\"payload\":{\"wakeWordIndices\":{\"startIndexInSamples\":0,"
                + "\"endIndexInSamples\":24000}},\"type\":\"WAKEWORD\"}},"
                + " ListenStarted {\"format\":\"AUDIO_L16_RATE_16000_CHANNELS_1\",\"profile\":\"CLOSE_TALK\"}]",
                client.events.toString());
    }

    @Test
    public void lateEndOfAnEarlierRequestLeavesTheNewRecordingRunning() {
        audioInput.start(null, AsrType.TOUCH);
        audioInput.start(null, AsrType.TOUCH);
        client.listeners.get(0).onSucceed(200);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);

        assertEquals("[START, START]", calls.toString());
    }

    @Test
    public void listenDirectiveStartsAnAutoEndingVoiceRequest() throws IOException {
        module.setVoiceRequest(new IVoiceRequest() {
            @Override
            public void beginVoiceRequest(boolean isAuto) {
                calls.add("begin " + isAuto);
            }

            @Override
            public void endVoiceRequest(IVoiceRequestListener listener) {
            }

            @Override
            public void cancelVoiceRequest(IVoiceRequestListener listener) {
            }

            @Override
            public void cancelVoiceRequest(boolean isInitiative, IVoiceRequestListener listener) {
            }

            @Override
            public void addDialogStateListener(IDialogStateListener listener) {
            }

            @Override
            public void removeDialogStateListener(IDialogStateListener listener) {
            }
        });
        String dialog = framework.dialogRequestIdHandler.createActiveDialogRequestId();

        framework.dcsResponseDispatcher.onResponseBody(DcsResponseBody.parse("{\"directive\":{\"header\":{"
                + "\"namespace\":\"ai.dueros.device_interface.voice_input\",\"name\":\"Listen\",\"messageId\":\"m\","
                + "\"dialogRequestId\":\"" + dialog + "\"},\"payload\":{\"timeoutInMilliseconds\":8000}}}"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[begin true]", calls.toString());
    }

    /**
     * Records from start to stop or cancel; the request's end is reported after the link's.
     */
    private static class TestAudioInput extends BaseAudioInput {
        @Override
        public void start(WakeUpWord wakeUpWords, AsrType asrType) {
            fireAudioInputStatusListener(AudioInputStatus.START);
            audioInputHandler.onStart(asrType, new ByteArrayInputStream(new byte[640]));
        }

        @Override
        public void stop(final IResultListener resultListener) {
            fireAudioInputStatusListener(AudioInputStatus.STOP);
            audioInputHandler.onStop(new IResultListener() {
                @Override
                public void onFinished() {
                    fireAudioInputStatusListener(AudioInputStatus.FINISH);
                }
            });
        }

        @Override
        public void cancel(final IResultListener resultListener) {
            audioInputHandler.onCancel(new IResultListener() {
                @Override
                public void onFinished() {
                    fireAudioInputStatusListener(AudioInputStatus.CANCEL);
                }
            });
        }
    }
}
