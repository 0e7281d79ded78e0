package com.baidu.duer.dcs.androidsystemimpl.audioinput;

import com.baidu.duer.dcs.BuildConfig;
import com.baidu.duer.dcs.api.recorder.PcmAudioRecorderImpl;
import com.baidu.duer.dcs.componentapi.BaseAudioInput;
import com.baidu.duer.dcs.framework.LinkFactory;
import com.baidu.duer.dcs.util.AsrType;
import com.baidu.duer.dcs.util.DcsErrorCode;
import com.baidu.duer.kitt.WakeUpWord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;

/**
 * The audio input that LinkFactory builds for the ACL link: the recorder's PCM (after the one-shot
 * wake-up audio) reaches the voice request as one stream that ends on stop.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioInputImplTest {
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private InputStream audio;

    @Test
    public void streamsOneshotAndRecorderAudioUntilStopped() throws Exception {
        PcmAudioRecorderImpl recorder = new PcmAudioRecorderImpl();
        BaseAudioInput input = new LinkFactory(BuildConfig.LINK_TYPE).getAudioInput(recorder);
        input.setAudioInputStatusListener(new BaseAudioInput.AudioInputStatusListener() {
            @Override
            public void onAudioInputStatus(BaseAudioInput.AudioInputStatus audioInputStatus) {
                calls.add(audioInputStatus.name());
            }

            @Override
            public void onDcsError(DcsErrorCode dcsErrorCode) {
                calls.add("error");
            }
        });
        input.setAudioInputHandler(new BaseAudioInput.IAudioInputHandler() {
            @Override
            public void onStart(AsrType asrType, InputStream wakeUpAudioStream) {
                audio = wakeUpAudioStream;
                calls.add("onStart " + asrType);
            }

            @Override
            public void onStop(BaseAudioInput.IResultListener resultListener) {
                calls.add("onStop");
                resultListener.onFinished();
            }

            @Override
            public void onCancel(BaseAudioInput.IResultListener resultListener) {
                calls.add("onCancel");
                resultListener.onFinished();
            }
        });
        WakeUpWord word = new WakeUpWord(1, "wake");
        word.setOneshot(true);
        word.wakeUpWordAudioData = new byte[]{1, 2};

        input.start(word, AsrType.AUTO);
        recorder.startRecord();
        recorder.writeData(new byte[]{3, 4, 5});
        for (int i = 0; i < 500 && audio.available() < 5; i++) {
            Thread.sleep(10);
        }
        input.stop(new BaseAudioInput.IResultListener() {
            @Override
            public void onFinished() {
                calls.add("finished");
            }
        });
        recorder.writeData(new byte[]{6});

        ByteArrayOutputStream received = new ByteArrayOutputStream();
        for (int b = audio.read(); b != -1; b = audio.read()) {
            received.write(b);
        }
        assertEquals("[1, 2, 3, 4, 5]", Arrays.toString(received.toByteArray()));
        assertEquals("[START, onStart AUTO, STOP, onStop, FINISH, finished]", calls.toString());
        recorder.stopRecord();
    }
}
