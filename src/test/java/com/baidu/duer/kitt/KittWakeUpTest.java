package com.baidu.duer.kitt;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Looper;

import com.baidu.duer.dcs.api.DcsSdkBuilder;
import com.baidu.duer.dcs.api.IDialogStateListener;
import com.baidu.duer.dcs.api.config.DefaultSdkConfigProvider;
import com.baidu.duer.dcs.api.config.OneshotSwitch;
import com.baidu.duer.dcs.api.recorder.PcmAudioRecorderImpl;
import com.baidu.duer.dcs.api.wakeup.BaseWakeup;
import com.baidu.duer.dcs.api.wakeup.IStopWakeupListener;
import com.baidu.duer.dcs.api.wakeup.IWakeupAgent;
import com.baidu.duer.dcs.api.wakeup.TestWakeupProvider;
import com.baidu.duer.dcs.framework.DcsSdkImpl;
import com.baidu.duer.dcs.oauth.api.silent.SilentLoginImpl;
import com.baidu.duer.dcs.util.http.HttpConfig;
import com.baidu.duer.dcs.wakeup.WakeupAgent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.StandInServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Wake-up through WakeupAgent as DcsSdkImpl wires it: the engine copies the assets that the config
 * names, hears PCM from a PcmAudioRecorderImpl and reports the configured word.
 */
@RunWith(RobolectricTestRunner.class)
public class KittWakeUpTest {
    private static final byte[] SILENCE = new byte[640];
    private static final byte[] QUIET = chunk(20);
    private static final byte[] BURST = chunk(8000);

    private final Application app = RuntimeEnvironment.getApplication();
    private final PcmAudioRecorderImpl recorder = new PcmAudioRecorderImpl();
    private final List<String> inits = new CopyOnWriteArrayList<>();
    private final List<WakeUpWord> words = new CopyOnWriteArrayList<>();
    private WakeupAgent agent;

    @Before
    public void setUp() throws Exception {
        // The app's wake-up assets, in an asset package added to the app's assets.
        File apk = new File(app.getCacheDir(), "wakeup-assets.zip");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
        zip.putNextEntry(new ZipEntry("assets/snowboy/common.res"));
        zip.write("common".getBytes(Charset.forName("UTF-8")));
        zip.putNextEntry(new ZipEntry("assets/snowboy/xiaodu.umdl"));
        zip.write("xiaodu".getBytes(Charset.forName("UTF-8")));
        zip.close();
        Object cookie = AssetManager.class.getMethod("addAssetPath", String.class)
                .invoke(app.getAssets(), apk.getPath());
        assertNotEquals(0, cookie);
        recorder.startRecord();
    }

    @After
    public void tearDown() {
        OneshotSwitch.isOneshot = false;
        if (agent != null) {
            agent.stopWakeup(null);
            agent.release();
        }
        recorder.release();
    }

    @Test
    public void copiesAssetsAndReportsTheWordOfALoudBurstOnly() throws Exception {
        init(new KittWakeUpImpl(app, recorder), "snowboy/xiaodu.umdl");
        assertEquals("[init]", inits.toString());
        File copied = new File(app.getFilesDir(), "snowboy/xiaodu.umdl");
        assertEquals("xiaodu", new String(Files.readAllBytes(copied.toPath()), "UTF-8"));

        agent.startWakeUp();
        feed(SILENCE, 25);
        assertNoWord();
        feed(BURST, 1);
        WakeUpWord word = awaitWord();
        assertEquals(1, word.getIndex());
        assertEquals("小度小度", word.getWord());
        assertFalse(word.getOneshot());
    }

    @Test
    public void missingModelFailsInitAndStartDoesNothing() throws Exception {
        init(new KittWakeUpImpl(app, recorder), "snowboy/other.umdl");
        assertEquals("[failed Missing wakeup asset files]", inits.toString());
        agent.startWakeUp();
        feed(BURST, 1);
        assertNoWord();
    }

    @Test
    public void stopAndUninitStopIt() throws Exception {
        init(new KittWakeUpImpl(app, recorder), "snowboy/xiaodu.umdl");
        final List<String> stops = new CopyOnWriteArrayList<>();
        agent.startWakeUp();
        agent.stopWakeup(new IStopWakeupListener() {
            @Override
            public void onStopWakeup() {
                stops.add("stopped");
            }
        });
        feed(BURST, 1);
        assertNoWord();

        agent.startWakeUp();
        feed(BURST, 1);
        awaitWord();

        // uninit, as DcsSdkImpl.uninitWakeUp does it
        agent.startWakeUp();
        agent.stopWakeup(new IStopWakeupListener() {
            @Override
            public void onStopWakeup() {
                stops.add("uninit");
                agent.release();
            }
        });
        agent.startWakeUp();
        feed(BURST, 1);
        assertNoWord();
        assertEquals("[stopped, uninit]", stops.toString());
    }

    @Test
    public void releaseWhileListeningEndsTheEngine() throws Exception {
        init(new KittWakeUpImpl(app, recorder), "snowboy/xiaodu.umdl");
        agent.startWakeUp();
        final WakeupAgent released = agent;
        agent = null;
        Thread release = new Thread() {
            @Override
            public void run() {
                released.release();
            }
        };
        release.start();
        release.join(5000);
        assertFalse(release.isAlive());
        feed(BURST, 1);
        assertNoWord();
    }

    @Test
    public void oneshotKeepsTheAudioUpToTheWord() throws Exception {
        init(new KittWakeUpImpl(app, recorder), "snowboy/xiaodu.umdl");
        // as InternalApi.setSupportOneshot does
        OneshotSwitch.isOneshot = true;
        agent.setSupportOneShot(true);
        agent.startWakeUp();
        feed(QUIET, 100);
        feed(BURST, 1);

        WakeUpWord word = awaitWord();
        assertTrue(word.getOneshot());
        assertEquals(1500, word.time);
        byte[] audio = word.wakeUpWordAudioData;
        assertEquals(48000, audio.length);
        assertArrayEquals(BURST, Arrays.copyOfRange(audio, 48000 - 640, 48000));
        assertArrayEquals(QUIET, Arrays.copyOfRange(audio, 0, 640));
    }

    @Test
    public void serviceVariantReportsTheWordThroughTheBoundService() throws Exception {
        KittWakeUpService service = Robolectric.buildService(KittWakeUpService.class).create().get();
        ComponentName name = new ComponentName(app, KittWakeUpService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(new Intent()));

        init(new KittWakeUpServiceImpl(app, recorder), "snowboy/xiaodu.umdl");
        assertEquals("[init]", inits.toString());
        agent.startWakeUp();
        feed(SILENCE, 25);
        assertNoWord();
        feed(BURST, 1);
        assertEquals("小度小度", awaitWord().getWord());

        // uninit
        agent.startWakeUp();
        agent.stopWakeup(null);
        agent.release();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        assertEquals(name, shadowOf(app).getNextStoppedService().getComponent());
        feed(BURST, 1);
        assertNoWord();
    }

    @Test
    public void wakeWordStartsAVoiceRequestOfTheSdk() throws Exception {
        StandInServer server = StandInServer.start();
        server.pointSdkHere();
        final List<IDialogStateListener.DialogState> states = new CopyOnWriteArrayList<>();
        DcsSdkImpl sdk = (DcsSdkImpl) new DcsSdkBuilder()
                .withSdkConfig(new DefaultSdkConfigProvider() {
                    @Override
                    public String clientId() {
                        return "wake-client";
                    }

                    @Override
                    public int pid() {
                        return 1;
                    }
                })
                .withDeviceId("device-1").withOauth(new SilentLoginImpl("wake-client")).withAudioRecorder(recorder)
                .withWakeupProvider(new TestWakeupProvider(config("snowboy/xiaodu.umdl"), new KittWakeUpImpl(app, recorder)))
                .build();
        try {
            sdk.getVoiceRequest().addDialogStateListener(new IDialogStateListener() {
                @Override
                public void onDialogStateChanged(DialogState dialogState) {
                    states.add(dialogState);
                }
            });
            sdk.login(null);
            while (HttpConfig.getAccessToken().isEmpty()) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            sdk.run(null);
            sdk.initWakeUp();
            while (!sdk.getFramework().getDcsClient().isConnected() || !sdk.getWakeupAgent().isInitSuccess()) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            feed(SILENCE, 25);
            feed(BURST, 1);
            await(states, 1, 5000);
            assertEquals(IDialogStateListener.DialogState.LISTENING, states.get(0));
        } finally {
            sdk.release();
            server.stop();
        }
    }

    private static WakeUpConfig config(String model) {
        return new WakeUpConfig.Builder().resPath("snowboy/common.res")
                .umdlPath(Collections.singletonList(model)).sensitivity("0.5")
                .wakeUpWords(Collections.singletonList(new WakeUpWord(1, "小度小度"))).build();
    }

    private void init(BaseWakeup wakeup, String model) throws Exception {
        WakeUpConfig config = config(model);
        agent = new WakeupAgent.Builder().baseWakeup(wakeup)
                .wakeupProvider(new TestWakeupProvider(config, wakeup)).build();
        agent.addWakeupAgentListener(new IWakeupAgent.SimpleWakeUpAgentListener() {
            @Override
            public void onInitWakeUpSucceed() {
                inits.add("init");
            }

            @Override
            public void onInitWakeUpFailed(String errMsg) {
                inits.add("failed " + errMsg);
            }

            @Override
            public void onWakeupSucceed(WakeUpWord wakeupWord) {
                words.add(wakeupWord);
            }
        });
        agent.initWakeUp();
        await(inits, 1, 5000);
    }

    private void feed(byte[] chunk, int count) {
        for (int i = 0; i < count; i++) {
            recorder.writeData(chunk);
        }
    }

    private WakeUpWord awaitWord() throws Exception {
        await(words, 1, 5000);
        return words.remove(0);
    }

    private void assertNoWord() throws Exception {
        await(words, 1, 300);
        assertTrue(words.isEmpty());
    }

    /**
     * Runs the main looper until the list holds count items or the time is up; fails only past
     * 5 s.
     */
    private static void await(List<?> list, int count, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (list.size() < count) {
            if (System.currentTimeMillis() > end) {
                if (millis >= 5000) {
                    fail("waited for " + count + " in " + list);
                }
                return;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * 20 ms of a square wave of the given amplitude, 16-bit little-endian.
     */
    private static byte[] chunk(int amplitude) {
        byte[] chunk = new byte[640];
        for (int i = 0; i < chunk.length; i += 2) {
            int sample = (i / 2) % 16 < 8 ? amplitude : -amplitude;
            chunk[i] = (byte) sample;
            chunk[i + 1] = (byte) (sample >> 8);
        }
        return chunk;
    }
}
