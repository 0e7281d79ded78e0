package com.baidu.duer.dcs.devicemodule;

import android.os.Looper;

import com.baidu.duer.dcs.androidsystemimpl.MainLooperHandler;
import com.baidu.duer.dcs.androidsystemimpl.alert.AlertMediaPlayerImpl;
import com.baidu.duer.dcs.androidsystemimpl.player.AudioTrackPlayerImpl;
import com.baidu.duer.dcs.api.BaseDeviceModule;
import com.baidu.duer.dcs.api.IChannelMediaPlayer;
import com.baidu.duer.dcs.api.player.IMediaPlayer;
import com.baidu.duer.dcs.devicemodule.alerts.AlertsDeviceModule;
import com.baidu.duer.dcs.devicemodule.alerts.message.Alert;
import com.baidu.duer.dcs.devicemodule.alerts.message.AlertsStatePayload;
import com.baidu.duer.dcs.devicemodule.audioplayer.AudioPlayerDeviceModule;
import com.baidu.duer.dcs.devicemodule.playbackcontroller.PlaybackControllerDeviceModule;
import com.baidu.duer.dcs.devicemodule.speakcontroller.SpeakerControllerDeviceModule;
import com.baidu.duer.dcs.devicemodule.system.SystemDeviceModule;
import com.baidu.duer.dcs.devicemodule.system.message.ExceptionEncounteredPayload;
import com.baidu.duer.dcs.devicemodule.system.message.SetEndPointPayload;
import com.baidu.duer.dcs.devicemodule.textinput.TextInputDeviceModule;
import com.baidu.duer.dcs.framework.DcsFramework;
import com.baidu.duer.dcs.framework.DcsInternalProviderImpl;
import com.baidu.duer.dcs.framework.RecordingDcsClient;
import com.baidu.duer.dcs.util.DcsErrorCode;
import com.baidu.duer.dcs.util.message.DcsResponseBody;
import com.baidu.duer.dcs.util.message.PayloadConfig;
import com.baidu.duer.dcs.util.message.ThrowExceptionPayload;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Directives go from JSON through the framework's dispatcher to the built-in modules, registered
 * as DcsSdkImpl registers them; their events reach the link as the framework sends them.
 */
@RunWith(RobolectricTestRunner.class)
public class BuiltInDeviceModulesTest {
    private final RecordingDcsClient client = new RecordingDcsClient();
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private DcsFramework framework;
    private DcsInternalProviderImpl provider;

    @Before
    public void setUp() {
        framework = new DcsFramework();
        framework.createResponseDispatcher();
        framework.setDcsClient(client);
        provider = new DcsInternalProviderImpl(framework.messageSender, framework.multiChannelMediaPlayer,
                framework.dialogRequestIdHandler, framework.dcsResponseDispatcher);
        // every url or asset plays for one second
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
    }

    @Test
    public void audioPlayerPlaysAndStopsAUrlOnTheAudioChannel() throws IOException {
        IChannelMediaPlayer audio = provider.getAudioMediaPlayer(null);
        AudioPlayerDeviceModule module = register(new AudioPlayerDeviceModule(audio, framework.messageSender));
        module.addAudioPlayListener(new IMediaPlayer.SimpleMediaPlayerListener() {
            @Override
            public void onPlaying() {
                calls.add("playing");
            }
        });

        dispatch("audio_player", "Play", "{\"url\":\"http://127.0.0.1/song.mp3\",\"token\":\"t1\"}");
        assertEquals(IMediaPlayer.PlayState.PLAYING, audio.getPlayState());
        shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS);
        dispatch("audio_player", "Stop", "{}");

        assertEquals(IMediaPlayer.PlayState.STOPPED, audio.getPlayState());
        assertEquals("[playing]", calls.toString());
        assertEquals("[PlaybackStarted {\"token\":\"t1\",\"offsetInMilliseconds\":0},"
                + " PlaybackStopped {\"token\":\"t1\",\"offsetInMilliseconds\":300}]", client.events.toString());
    }

    @Test
    public void speakerDirectivesSetVolumeAndMuteOfEveryChannelAndReportThem() throws IOException {
        IChannelMediaPlayer audio = provider.getAudioMediaPlayer(null);
        SpeakerControllerDeviceModule module = register(new SpeakerControllerDeviceModule(
                framework.multiChannelMediaPlayer.getSpeakerController(), framework.messageSender));

        dispatch("speaker_controller", "SetVolume", "{\"volume\":35}");
        dispatch("speaker_controller", "SetMute", "{\"mute\":true}");

        assertEquals(0.35f, audio.getVolume(), 1e-6f);
        assertTrue(audio.getMute());
        assertEquals(35, module.getVolume());
        assertEquals("[VolumeChanged {\"volume\":35,\"muted\":false}, MuteChanged {\"volume\":35,\"muted\":true}]",
                client.events.toString());
    }

    @Test
    public void playbackCommandSendsItsEvent() {
        register(new PlaybackControllerDeviceModule(framework.messageSender))
                .handlePlaybackAction(PlaybackControllerDeviceModule.CommandIssued.NEXT);

        assertEquals("[NextCommandIssued {}]", client.events.toString());
    }

    @Test
    public void systemDirectivesReachTheListenerExitClosesAndInactivityIsReported() throws IOException {
        SystemDeviceModule module = register(new SystemDeviceModule(framework.messageSender));
        module.addModuleListener(new SystemDeviceModule.IDeviceModuleListener() {
            @Override
            public void onSetEndpoint(SetEndPointPayload payload) {
                HashMap<String, String> parameters = payload.getParamets(payload.downParameter);
                calls.add(payload.upStream + " " + parameters.get("pidtype") + " " + parameters.get("ssl"));
            }

            @Override
            public void onThrowException(ThrowExceptionPayload payload) {
                calls.add(payload.getCode().name());
            }

            @Override
            public void onExceptionEncountered(ExceptionEncounteredPayload payload) {
                calls.add(payload.error.type);
            }

            @Override
            public void onClosed() {
                calls.add("closed");
            }
        });

        dispatch("system", "SetEndpoint", "{\"upStream\":\"http://127.0.0.1:2\",\"downParameter\":\"pidtype=2&ssl=1\"}");
        dispatch("system", "ThrowException", "{\"code\":\"UNAUTHORIZED_REQUEST_EXCEPTION\",\"description\":\"d\"}");
        dispatch("system", "Reboot", "{}");
        module.sendExitedEvent();
        client.listeners.get(2).onSucceed(200);
        module.getProvider().userActivity();
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.HOURS);

        assertEquals("[http://127.0.0.1:2 2 1, UNAUTHORIZED_REQUEST_EXCEPTION, UNSUPPORTED_OPERATION, closed]",
                calls.toString());
        assertEquals("[SynchronizeState, ExceptionEncountered, Exited, UserInactivityReport]", eventNames());
        assertTrue(client.events.get(1).contains("Reboot"));
        assertTrue(client.events.get(3).endsWith("{\"inactiveTimeInSeconds\":3600}"));
    }

    @Test
    public void alertIsStoredHeldWhilePausedSoundedWhenDueAndThenRemoved() throws IOException {
        AlertMediaPlayerImpl sound = new AlertMediaPlayerImpl();
        AlertsDeviceModule module = register(new AlertsDeviceModule(provider.getAlertMediaPlayer(), sound,
                framework.messageSender));
        module.addAlertListener(new AlertsDeviceModule.IAlertListener() {
            @Override
            public void onAlertStarted(String token) {
                calls.add(token);
            }
        });
        String due = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US)
                .format(new Date(System.currentTimeMillis() + 60 * 1000));

        dispatch("alerts", "SetAlert", "{\"token\":\"a1\",\"type\":\"ALARM\",\"scheduledTime\":\"" + due + "\"}");
        dispatch("alerts", "DeleteAlert", "{\"token\":\"a2\"}");
        assertEquals("[a1]", storedTokens());
        module.setPauseAll(true);
        shadowOf(Looper.getMainLooper()).idleFor(61, TimeUnit.SECONDS);
        assertEquals(IMediaPlayer.PlayState.IDLE, sound.getPlayState());

        module.setPauseAll(false);
        assertEquals(IMediaPlayer.PlayState.PLAYING, sound.getPlayState());
        assertEquals("[a1]", calls.toString());
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);

        assertEquals("[]", storedTokens());
        assertEquals("[SetAlertSucceeded {\"token\":\"a1\"}, DeleteAlertFailed {\"token\":\"a2\"},"
                + " AlertStarted {\"token\":\"a1\"}, AlertStopped {\"token\":\"a1\"}]", client.events.toString());
    }

    @Test
    public void textQueryIsSentUnderANewDialogAndErrorsReachTheListener() {
        TextInputDeviceModule module = register(new TextInputDeviceModule(provider.getDialogMediaPlayer(),
                provider.getVoiceOutputMediaPlayer(new AudioTrackPlayerImpl()), framework.messageSender,
                framework.dialogRequestIdHandler, framework.dcsResponseDispatcher, framework, "from", "client",
                new MainLooperHandler(Looper.getMainLooper())));
        module.setDialogDeactiveRunnable(new Runnable() {
            @Override
            public void run() {
                calls.add("deactive");
            }
        });
        module.setOnTextRequestErrorListener(new TextInputDeviceModule.OnTextRequestErrorListener() {
            @Override
            public void onTextRequestError(DcsErrorCode errorCode) {
                calls.add("error " + errorCode.subError);
            }
        });

        module.sendTextInputEvent("hello");
        assertEquals(framework.dialogRequestIdHandler.getActiveDialogRequestId(),
                client.requests.get(0).getDialogRequestId());
        client.listeners.get(0).onSucceed(200);
        module.sendTextInputEvent("again");
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertTrue(calls.isEmpty());
        client.listeners.get(1).onFailed(new DcsErrorCode(50000, 50001, "no token", ""));
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);

        assertEquals("[error 50001, deactive]", calls.toString());
        assertEquals("[TextInput {\"query\":\"hello\"}, TextInput {\"query\":\"again\"}]", client.events.toString());
    }

    private <T extends BaseDeviceModule> T register(T module) {
        framework.putDeviceModule(module.getNameSpace(), module);
        PayloadConfig.getInstance().insertPayload(module.supportPayload());
        return module;
    }

    private void dispatch(String namespace, String name, String payload) throws IOException {
        framework.dcsResponseDispatcher.onResponseBody(DcsResponseBody.parse("{\"directive\":{\"header\":{"
                + "\"namespace\":\"ai.dueros.device_interface." + namespace + "\",\"name\":\"" + name + "\","
                + "\"messageId\":\"m\"},\"payload\":" + payload + "}}"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String eventNames() {
        List<String> names = new ArrayList<>();
        for (String event : client.events) {
            names.add(event.substring(0, event.indexOf(' ')));
        }
        return names.toString();
    }

    /**
     * The alerts a new module (as after a restart) finds in the storage.
     */
    private String storedTokens() {
        AlertsDeviceModule restarted = new AlertsDeviceModule(provider.getAlertMediaPlayer(),
                new AlertMediaPlayerImpl(), framework.messageSender);
        restarted.release();
        List<String> tokens = new ArrayList<>();
        for (Alert alert : ((AlertsStatePayload) restarted.clientContext().getPayload()).allAlerts) {
            tokens.add(alert.token);
        }
        return tokens.toString();
    }
}
