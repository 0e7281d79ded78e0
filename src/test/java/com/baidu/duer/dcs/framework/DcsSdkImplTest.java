package com.baidu.duer.dcs.framework;

import com.baidu.duer.dcs.api.DcsSdkBuilder;
import com.baidu.duer.dcs.api.IDialogStateListener;
import com.baidu.duer.dcs.api.INearAsrEndListener;
import com.baidu.duer.dcs.api.ISwitchAsrNearFarListener;
import com.baidu.duer.dcs.api.OnInitListener;
import com.baidu.duer.dcs.api.config.DefaultSdkConfigProvider;
import com.baidu.duer.dcs.api.recorder.PcmAudioRecorderImpl;
import com.baidu.duer.dcs.ces.CES;
import com.baidu.duer.dcs.devicemodule.custominteraction.CustomUserInteractionDeviceModule;
import com.baidu.duer.dcs.devicemodule.custominteraction.message.ClickLinkPayload;
import com.baidu.duer.dcs.devicemodule.custominteraction.message.HandleUnknownUtterancePayload;
import com.baidu.duer.dcs.framework.internalapi.IDirectiveReceivedListener;
import com.baidu.duer.dcs.framework.internalapi.IErrorListener;
import com.baidu.duer.dcs.oauth.api.silent.SilentLoginImpl;
import com.baidu.duer.dcs.router.ICES;
import com.baidu.duer.dcs.router.Router;
import com.baidu.duer.dcs.util.DcsErrorCode;
import com.baidu.duer.dcs.util.devicemodule.voiceoutput.message.SpeakPayload;
import com.baidu.duer.dcs.util.devicemodule.custominteraction.ApiConstants;
import com.baidu.duer.dcs.util.devicemodule.custominteraction.message.SpeakRequestedPayload;
import com.baidu.duer.dcs.util.http.HttpConfig;
import com.baidu.duer.dcs.util.message.DcsResponseBody;
import com.baidu.duer.dcs.util.message.Directive;
import com.baidu.duer.dcs.util.message.Event;
import com.baidu.duer.dcs.util.message.MessageIdHeader;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The SDK as an app runs it: DcsSdkBuilder, DcsSdkImpl and InternalApi against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class DcsSdkImplTest {
    private static final String CLIENT_ID = "test-client";

    private StandInServer server;
    private DcsSdkImpl sdk;
    private final List<IDialogStateListener.DialogState> states = new CopyOnWriteArrayList<>();
    private final List<Directive> directives = new CopyOnWriteArrayList<>();
    private final List<DcsErrorCode> errors = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        server.pointSdkHere();
        HttpConfig.setAccessToken("");
    }

    @After
    public void tearDown() {
        if (sdk != null) {
            sdk.release();
        }
        server.stop();
    }

    @Test
    public void buildRefusesAMissingClientIdOrDeviceId() {
        try {
            new DcsSdkBuilder().withSdkConfig(config("")).withDeviceId("device-1")
                    .withOauth(new SilentLoginImpl(CLIENT_ID)).withAudioRecorder(new PcmAudioRecorderImpl()).build();
            fail("empty client id");
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().contains("clientId"));
        }
        try {
            new DcsSdkBuilder().withSdkConfig(config(CLIENT_ID))
                    .withOauth(new SilentLoginImpl(CLIENT_ID)).withAudioRecorder(new PcmAudioRecorderImpl()).build();
            fail("no device id");
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().contains("deviceId"));
        }
    }

    @Test
    public void startSignsInConnectsAndReleaseStopsIt() throws Exception {
        build();
        start();
        assertNotNull(server.takeRequest("/device/oauthByClientId", 1000));
        assertNotNull(server.takeRequest("/dcs/v1/ping", 1000));

        sdk.release();
        sdk = null;
        assertNull(Router.instance().getComponent(ICES.class.getSimpleName()));
        assertTrue(CES.isReleased());
    }

    @Test
    public void textQueryIsAnsweredWithSpeechOnTheSpeakChannel() throws Exception {
        build();
        start();
        sdk.getInternalApi().sendQuery("what time is it");
        waitForSpeechEnd();
        assertEquals("what time is it", server.takeRequest("/v2/events", 1000).bodyText()
                .replaceAll("(?s).*\"query\":\"([^\"]*)\".*", "$1"));
        assertEquals("You said: what time is it", ((SpeakPayload) directive("Speak").getPayload()).content);
        assertEquals(IDialogStateListener.DialogState.SPEAKING, states.get(states.size() - 2));
        JSONObject log;
        do {
            log = server.takeRequest("/saiya/log", 5000).json();
        } while (!"TextInput".equals(log.getJSONArray("data").getJSONObject(0)
                .getJSONObject("content").optString("event_type")));
        assertEquals(CLIENT_ID, log.getString("client_id"));
        assertEquals("android_sdk_v3_acl", log.getJSONArray("data").getJSONObject(0).getJSONObject("content")
                .getString("business_from"));
        assertEquals("1.6.3.0", log.getString("sdk_version"));
    }

    @Test
    public void voiceRequestIsAnsweredWithRecognitionAndSpeechAndACancelledOneEndsQuietly() throws Exception {
        PcmAudioRecorderImpl recorder = build();
        start();
        sdk.getVoiceRequest().beginVoiceRequest(true);
        waitFor(IDialogStateListener.DialogState.LISTENING);
        recorder.writeData(pcm(600, 1200));
        waitForSpeechEnd();
        assertEquals("[LISTENING, THINKING, SPEAKING, IDLE]", states.toString());
        assertTrue(directive("RenderVoiceInputText").rawPayload.contains("speech of 0.6"));
        assertNotNull(directive("Speak"));

        // an answer without speech, after a spoken one, goes idle once it is in
        states.clear();
        server.enqueueDirectives();
        sdk.getVoiceRequest().beginVoiceRequest(true);
        waitFor(IDialogStateListener.DialogState.LISTENING);
        recorder.writeData(pcm(600, 1200));
        waitFor(IDialogStateListener.DialogState.IDLE);
        runMainLooper(300);
        assertEquals("[LISTENING, THINKING, IDLE]", states.toString());

        states.clear();
        sdk.getVoiceRequest().beginVoiceRequest(false);
        waitFor(IDialogStateListener.DialogState.LISTENING);
        recorder.writeData(pcm(300, 0));
        sdk.getVoiceRequest().cancelVoiceRequest(null);
        waitFor(IDialogStateListener.DialogState.IDLE);
        runMainLooper(500);
        assertFalse(states.contains(IDialogStateListener.DialogState.SPEAKING));
        assertTrue(errors.isEmpty());
    }

    @Test
    public void nearFieldReportsTheEndOfEachVoiceRequestUntilSwitchedToFar() throws Exception {
        final PcmAudioRecorderImpl recorder = build();
        start();
        PcmAudioRecorderImpl nearRecorder = new PcmAudioRecorderImpl();
        final int[] switched = new int[1];
        final int[] nearEnds = new int[1];
        sdk.getInternalApi().addNearAsrEndListener(new INearAsrEndListener() {
            @Override
            public void onEnd() {
                nearEnds[0]++;
            }
        });
        sdk.getInternalApi().switchAsrToNear(nearRecorder, new ISwitchAsrNearFarListener() {
            @Override
            public void onEnd() {
                switched[0]++;
            }
        });
        runMainLooperUntil(new Condition() {
            @Override
            public boolean done() {
                return switched[0] == 1;
            }
        });
        // each request hears the recorder switched to
        sdk.getVoiceRequest().beginVoiceRequest(true);
        waitFor(IDialogStateListener.DialogState.LISTENING);
        nearRecorder.writeData(pcm(600, 1200));
        waitForSpeechEnd();
        runMainLooperUntil(new Condition() {
            @Override
            public boolean done() {
                return nearEnds[0] == 1;
            }
        });

        sdk.getInternalApi().switchAsrToFar(recorder, null);
        states.clear();
        sdk.getVoiceRequest().beginVoiceRequest(true);
        waitFor(IDialogStateListener.DialogState.LISTENING);
        recorder.writeData(pcm(600, 1200));
        waitForSpeechEnd();
        runMainLooper(300);
        assertEquals(1, nearEnds[0]);
    }

    @Test
    public void serverExceptionAndFailedSignInReachTheErrorListener() throws Exception {
        build();
        start();
        server.enqueueDirectives("{\"directive\":{\"header\":{\"namespace\":\"ai.dueros.device_interface.system\","
                + "\"name\":\"ThrowException\",\"messageId\":\"m1\"},"
                + "\"payload\":{\"code\":\"UNAUTHORIZED_REQUEST_EXCEPTION\",\"description\":\"token expired\"}}}");
        sdk.getInternalApi().sendQuery("hello");
        DcsErrorCode error = waitForError();
        assertEquals(DcsErrorCode.REQUEST_HINT, error.error);
        assertEquals(DcsErrorCode.UNAUTHORIZED_REQUEST, error.subError);
        assertEquals("", HttpConfig.getAccessToken());

        errors.clear();
        HttpConfig.API_HOST = "http://127.0.0.1:1";
        sdk.login(null);
        error = waitForError();
        assertEquals(DcsErrorCode.LOGIN_EXCEPTION, error.error);
        assertEquals(DcsErrorCode.LOGIN_FAILED, error.subError);
    }

    @Test
    public void putModuleReceivesItsDirectivesUntilRemoved() throws Exception {
        build();
        start();
        CustomUserInteractionDeviceModule module = new CustomUserInteractionDeviceModule(
                sdk.getInternalApi().getMessageSender(), sdk.getFramework().dialogRequestIdHandler);
        final List<String> clicked = new CopyOnWriteArrayList<>();
        module.addCustomUserInteractionDirectiveListener(new CustomUserInteractionDeviceModule.ICustomUserInteractionListener() {
            @Override
            public void onClickLink(ClickLinkPayload payload) {
                clicked.add(payload.url);
            }

            @Override
            public void onHandleUnknownUtterance(HandleUnknownUtterancePayload payload) {
            }
        });
        sdk.putDeviceModule(module);
        String clickLink = "{\"directive\":{\"header\":{\"namespace\":"
                + "\"ai.dueros.device_interface.extensions.custom_user_interaction\",\"name\":\"ClickLink\","
                + "\"messageId\":\"m2\"},\"payload\":{\"url\":\"dueros://example/next\"}}}";
        server.enqueueDirectives(clickLink);
        SpeakRequestedPayload payload = new SpeakRequestedPayload();
        payload.setContent("next page");
        sdk.getInternalApi().postEvent(new Event(new MessageIdHeader(module.getNameSpace(),
                ApiConstants.Events.SpeakRequested.NAME), payload), null);
        waitForDirective("ClickLink");
        assertEquals("dueros://example/next", clicked.get(0));
        assertTrue(server.takeRequest("/v2/events", 1000).bodyText().contains("next page"));

        sdk.getInternalApi().removeDeviceModule(module.getNameSpace());
        assertNull(sdk.getInternalApi().getDeviceModule(module.getNameSpace()));
        sdk.getInternalApi().handleDirective(DcsResponseBody.parse(clickLink).getDirective());
        runMainLooper(300);
        assertEquals(1, clicked.size());
    }

    private PcmAudioRecorderImpl build() {
        PcmAudioRecorderImpl recorder = new PcmAudioRecorderImpl();
        sdk = (DcsSdkImpl) new DcsSdkBuilder().withSdkConfig(config(CLIENT_ID)).withDeviceId("device-1")
                .withOauth(new SilentLoginImpl(CLIENT_ID)).withAudioRecorder(recorder).build();
        sdk.getVoiceRequest().addDialogStateListener(new IDialogStateListener() {
            @Override
            public void onDialogStateChanged(DialogState dialogState) {
                states.add(dialogState);
            }
        });
        sdk.getInternalApi().addDirectiveReceivedListener(new IDirectiveReceivedListener() {
            @Override
            public void onDirective(Directive directive) {
                directives.add(directive);
            }
        });
        sdk.addErrorListener(new IErrorListener() {
            @Override
            public void onErrorCode(DcsErrorCode errorCode) {
                errors.add(errorCode);
            }
        });
        return recorder;
    }

    private static DefaultSdkConfigProvider config(final String clientId) {
        return new DefaultSdkConfigProvider() {
            @Override
            public String clientId() {
                return clientId;
            }

            @Override
            public int pid() {
                return 1;
            }
        };
    }

    private void start() throws Exception {
        final boolean[] inited = new boolean[1];
        sdk.login(null);
        runMainLooperUntil(new Condition() {
            @Override
            public boolean done() {
                return !HttpConfig.getAccessToken().isEmpty();
            }
        });
        sdk.run(new OnInitListener() {
            @Override
            public void onInit() {
                inited[0] = true;
            }
        });
        runMainLooperUntil(new Condition() {
            @Override
            public boolean done() {
                return inited[0];
            }
        });
    }

    private Directive directive(String name) {
        for (Directive directive : directives) {
            if (name.equals(directive.getName())) {
                return directive;
            }
        }
        return null;
    }

    private void waitForSpeechEnd() throws Exception {
        runMainLooperUntil(new Condition() {
            @Override
            public boolean done() {
                return states.contains(IDialogStateListener.DialogState.SPEAKING)
                        && states.get(states.size() - 1) == IDialogStateListener.DialogState.IDLE;
            }
        });
    }

    private void waitFor(final IDialogStateListener.DialogState state) throws Exception {
        runMainLooperUntil(new Condition() {
            @Override
            public boolean done() {
                return states.contains(state);
            }
        });
    }

    private void waitForDirective(final String name) throws Exception {
        runMainLooperUntil(new Condition() {
            @Override
            public boolean done() {
                return directive(name) != null;
            }
        });
    }

    private DcsErrorCode waitForError() throws Exception {
        runMainLooperUntil(new Condition() {
            @Override
            public boolean done() {
                return !errors.isEmpty();
            }
        });
        return errors.get(0);
    }

    private interface Condition {
        boolean done();
    }

    /**
     * Runs the main looper, its clock following the real one, until the condition holds.
     */
    private static void runMainLooperUntil(Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.done()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    private static void runMainLooper(long millis) throws InterruptedException {
        for (long i = 0; i < millis; i += 10) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    /**
     * 16 kHz mono PCM16: a 440 Hz tone, then silence.
     */
    private static byte[] pcm(int toneMs, int silenceMs) {
        byte[] pcm = new byte[(toneMs + silenceMs) * 32];
        for (int i = 0; i < toneMs * 16; i++) {
            short sample = (short) (3000 * Math.sin(2 * Math.PI * 440 * i / 16000.0));
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
        return pcm;
    }
}
