package com.baidu.dcs.acl;

import android.os.Looper;

import com.baidu.duer.dcs.BuildConfig;
import com.baidu.duer.dcs.api.DcsSdkBuilder;
import com.baidu.duer.dcs.api.IConnectionStatusListener;
import com.baidu.duer.dcs.api.IResponseListener;
import com.baidu.duer.dcs.api.RequestAttachment;
import com.baidu.duer.dcs.api.config.SdkConfigProvider;
import com.baidu.duer.dcs.api.recorder.PcmAudioRecorderImpl;
import com.baidu.duer.dcs.componentapi.AbsDcsClient;
import com.baidu.duer.dcs.framework.DcsFramework;
import com.baidu.duer.dcs.framework.LinkFactory;
import com.baidu.duer.dcs.framework.internalapi.IDirectiveReceivedListener;
import com.baidu.duer.dcs.util.DcsErrorCode;
import com.baidu.duer.dcs.util.HttpProxy;
import com.baidu.duer.dcs.util.decoder.JLayerDecoderImpl;
import com.baidu.duer.dcs.util.devicemodule.asr.message.HandleAsrResultPayload;
import com.baidu.duer.dcs.util.devicemodule.textinput.TextInputApiConstants;
import com.baidu.duer.dcs.util.devicemodule.textinput.message.TextInputPayload;
import com.baidu.duer.dcs.util.devicemodule.voiceinput.VoiceInputApiConstants;
import com.baidu.duer.dcs.util.devicemodule.voiceinput.message.ListenStartedPayload;
import com.baidu.duer.dcs.util.devicemodule.voiceoutput.message.SpeakPayload;
import com.baidu.duer.dcs.util.http.HttpConfig;
import com.baidu.duer.dcs.util.message.DcsRequestBody;
import com.baidu.duer.dcs.util.message.DialogRequestIdHeader;
import com.baidu.duer.dcs.util.message.Directive;
import com.baidu.duer.dcs.util.message.Event;
import com.baidu.duer.dcs.util.message.PayloadConfig;
import com.baidu.duer.dcs.util.util.CommonUtil;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The ACL client built by LinkFactory as the SDK builds it, against the stand-in server: events and
 * voice go out through the speech library (stand-in), directives and decoded speech come back to
 * the framework's dispatcher.
 */
@RunWith(RobolectricTestRunner.class)
public class ACLDcsClientTest {
    private static final String VOICE_OUTPUT = "ai.dueros.device_interface.voice_output";
    private final List<Directive> directives = new CopyOnWriteArrayList<>();
    private final BlockingQueue<String> results = new LinkedBlockingQueue<>();
    private StandInServer server;
    private DcsFramework framework;
    /**
     * Held as the SDK holds it: the link keeps only a weak reference to its config.
     */
    private DcsSdkBuilder builder;
    private AbsDcsClient client;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        server.pointSdkHere();
        CommonUtil.setDeviceId("device-1");
        HttpConfig.setAccessToken("token-1");
        HashMap<String, Class<?>> payloads = new HashMap<>();
        payloads.put(VOICE_OUTPUT + "Speak", SpeakPayload.class);
        PayloadConfig.getInstance().insertPayload(payloads);
        client = link(false);
    }

    @After
    public void tearDown() {
        client.release();
        server.stop();
    }

    @Test
    public void textInputComesBackAsDirectivesAndDecodedSpeech() throws Exception {
        String dialogRequestId = framework.dialogRequestIdHandler.createActiveDialogRequestId();
        Event textInput = new Event(new DialogRequestIdHeader(TextInputApiConstants.NAMESPACE,
                TextInputApiConstants.Events.TextInput.NAME, dialogRequestId), new TextInputPayload("what time is it"));

        client.sendRequest(new DcsRequestBody(textInput), null, listener());

        assertEquals("succeed 200", await(results));
        SpeakPayload speak = (SpeakPayload) awaitDirective("Speak", dialogRequestId).getPayload();
        assertEquals("You said: what time is it", speak.content);
        assertTrue(speak.dcsStream.isFin);
        // 4 frames of 1152 samples a character
        assertEquals(25 * 4 * 1152 * 2, pcmBytes(speak));
    }

    @Test
    public void voiceRequestGivesVolumeRecognitionAndDirectives() throws Exception {
        final List<Integer> volumes = new CopyOnWriteArrayList<>();
        client.addVolumeListener(new AbsDcsClient.IVolumeListener() {
            @Override
            public void onVolume(int volume, int volumePercent) {
                volumes.add(volume);
            }
        });
        String dialogRequestId = framework.dialogRequestIdHandler.createActiveDialogRequestId();

        String requestId = client.sendRequest(listenStarted(dialogRequestId, "CLOSE_TALK"),
                new RequestAttachment(new ByteArrayInputStream(pcm(600, 200))), listener());
        client.endRequest(requestId, listener());

        assertEquals("succeed 200", await(results));
        assertEquals("succeed 200", await(results));
        Directive recognized = awaitDirective("RenderVoiceInputText", dialogRequestId);
        assertEquals("speech of 0.60 seconds at 66 decibels", new JSONObject(recognized.rawPayload).getString("text"));
        SpeakPayload speak = (SpeakPayload) awaitDirective("Speak", dialogRequestId).getPayload();
        assertEquals("You said: speech of 0.60 seconds at 66 decibels", speak.content);
        assertTrue(volumes.contains(66) && volumes.contains(0));
    }

    @Test
    public void asrOnlyVoiceRequestGivesTheRecognitionAsHandleAsrResult() throws Exception {
        client.release();
        client = link(true);
        String dialogRequestId = framework.dialogRequestIdHandler.createActiveDialogRequestId();

        client.sendRequest(listenStarted(dialogRequestId, "NEAR_FIELD"),
                new RequestAttachment(new ByteArrayInputStream(pcm(300, 0))), listener());

        assertEquals("succeed 200", await(results));
        HandleAsrResultPayload result = (HandleAsrResultPayload) awaitDirective("HandleAsrResult", dialogRequestId)
                .getPayload();
        assertEquals("speech of 0.30 seconds at 66 decibels", result.content);
        assertEquals("FINAL", result.type);
    }

    @Test
    public void cancelledVoiceRequestEndsWithOnCancel() throws Exception {
        PipedOutputStream microphone = new PipedOutputStream();
        PipedInputStream audio = new PipedInputStream(microphone, 64000);
        microphone.write(pcm(400, 0));
        String dialogRequestId = framework.dialogRequestIdHandler.createActiveDialogRequestId();
        String requestId = client.sendRequest(listenStarted(dialogRequestId, "CLOSE_TALK"),
                new RequestAttachment(audio), listener());

        client.cancelRequest(requestId, listener());

        assertEquals("succeed 200", await(results));
        assertEquals("cancel", await(results));
        microphone.close();
    }

    @Test
    public void errorAnswersReachOnFailedWithTheirCodes() throws Exception {
        // the server refuses what is no event
        client.sendRequest(new JSONObject().put("event", new JSONObject()).toString(), listener());
        assertEquals("failed " + DcsErrorCode.EVENT_REQUEST_EXCEPTION + "/400", await(results));

        // audio without speech
        client.sendRequest(listenStarted(framework.dialogRequestIdHandler.createActiveDialogRequestId(), "NEAR_FIELD"),
                new RequestAttachment(new ByteArrayInputStream(new byte[32000])), listener());
        assertEquals("failed " + DcsErrorCode.VOICE_REQUEST_EXCEPTION + "/" + DcsErrorCode.VAD_DETECT_NO_SPEECH,
                await(results));

        // an answer that is no HTTP response
        HttpServer garbled = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        garbled.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] answer = "no status line\r\n\r\n".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, answer.length);
                exchange.getResponseBody().write(answer);
                exchange.close();
            }
        });
        garbled.start();
        HttpConfig.setACLEndpoint("http://127.0.0.1:" + garbled.getAddress().getPort());
        client.sendRequest(new JSONObject().put("event", new JSONObject()).toString(), listener());
        assertEquals("failed " + DcsErrorCode.SDK_OTHER_EXCEPTION + "/0", await(results));
        garbled.stop(0);
    }

    @Test
    public void startConnectReportsConnectedAndEndConnectDisconnected() throws Exception {
        final BlockingQueue<String> statuses = new LinkedBlockingQueue<>();
        client.addConnectStatusListener(new IConnectionStatusListener() {
            @Override
            public void onConnectStatus(ConnectionStatus connectionStatus) {
                statuses.add(connectionStatus.name());
            }
        });

        client.startConnect();
        assertEquals("CONNECTED", await(statuses));
        assertTrue(client.isConnected());

        client.endConnect();
        assertEquals("DISCONNECTED", await(statuses));
        assertFalse(client.isConnected());
    }

    private AbsDcsClient link(final boolean asrOnly) {
        framework = new DcsFramework();
        framework.createResponseDispatcher();
        framework.addDirectiveReceivedListener(new IDirectiveReceivedListener() {
            @Override
            public void onDirective(Directive directive) {
                directives.add(directive);
            }
        });
        builder = new DcsSdkBuilder().withSpeakerDecoder(new JLayerDecoderImpl())
                .withSdkConfig(new SdkConfigProvider() {
                    @Override
                    public String clientId() {
                        return "client-1";
                    }

                    @Override
                    public int pid() {
                        return 1;
                    }

                    @Override
                    public int regionId() {
                        return 0;
                    }

                    @Override
                    public HttpProxy httpProxy() {
                        return null;
                    }

                    @Override
                    public boolean compressPCM() {
                        return false;
                    }

                    @Override
                    public boolean asrOnly() {
                        return asrOnly;
                    }

                    @Override
                    public String appKey() {
                        return "key-1";
                    }

                    @Override
                    public boolean longSpeech() {
                        return false;
                    }

                    @Override
                    public int asrAudioSource() {
                        return -1;
                    }
                });
        LinkFactory linkFactory = new LinkFactory(BuildConfig.LINK_TYPE);
        AbsDcsClient dcsClient = linkFactory.getDcsClient(builder, framework,
                linkFactory.getAudioInput(new PcmAudioRecorderImpl()));
        framework.setDcsClient(dcsClient);
        return dcsClient;
    }

    private static DcsRequestBody listenStarted(String dialogRequestId, String profile) {
        return new DcsRequestBody(new Event(new DialogRequestIdHeader("ai.dueros.device_interface.voice_input",
                VoiceInputApiConstants.Events.ListenStarted.NAME, dialogRequestId),
                new ListenStartedPayload("AUDIO_L16_RATE_16000_CHANNELS_1", profile)));
    }

    /**
     * 16 kHz mono PCM16: a 440 Hz tone at amplitude 3000 (66 dB), then silence.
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

    private IResponseListener listener() {
        return new IResponseListener() {
            @Override
            public void onSucceed(int statusCode) {
                results.add("succeed " + statusCode);
            }

            @Override
            public void onFailed(DcsErrorCode errorCode) {
                results.add("failed " + errorCode.error + "/" + errorCode.subError);
            }

            @Override
            public void onCancel() {
                results.add("cancel");
            }
        };
    }

    private Directive awaitDirective(String name, String dialogRequestId) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Directive directive : directives) {
                if (name.equals(directive.getName())
                        && dialogRequestId.equals(((DialogRequestIdHeader) directive.header).getDialogRequestId())) {
                    return directive;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + name + " among " + directives);
    }

    private static int pcmBytes(SpeakPayload speak) {
        int bytes = 0;
        for (byte[] pcm : speak.dcsStream.dataQueue) {
            bytes += pcm.length;
        }
        return bytes;
    }

    /**
     * Callbacks are posted to the main looper: run it until one comes.
     */
    private static String await(BlockingQueue<String> queue) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String value = queue.poll(10, TimeUnit.MILLISECONDS);
            if (value != null) {
                return value;
            }
        }
        throw new AssertionError("nothing came");
    }
}
