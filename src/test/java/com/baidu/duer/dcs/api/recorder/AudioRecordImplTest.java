package com.baidu.duer.dcs.api.recorder;

import android.media.AudioRecord;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class AudioRecordImplTest {

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void deliversMicrophoneFramesUntilStoppedAndRecordsAgain() throws Exception {
        final List<AudioRecord> opened = new CopyOnWriteArrayList<>();
        ShadowAudioRecord.setSourceProvider(new ShadowAudioRecord.AudioRecordSourceProvider() {
            private byte next;

            @Override
            public ShadowAudioRecord.AudioRecordSource get(final AudioRecord record) {
                if (!opened.contains(record)) {
                    opened.add(record);
                }
                return new ShadowAudioRecord.AudioRecordSource() {
                    @Override
                    public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                        data[offset] = next++;
                        return size;
                    }
                };
            }
        });
        AudioRecordImpl recorder = new AudioRecordImpl();
        final LinkedBlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
        recorder.addRecorderListener(new BaseAudioRecorder.SimpleRecorderListener() {
            @Override
            public void onData(byte[] data) {
                frames.add(data);
            }
        });

        recorder.startRecord();
        byte[] first = frames.poll(5, TimeUnit.SECONDS);
        assertEquals(640, first.length);
        assertEquals(0, first[0]);
        assertEquals(1, frames.poll(5, TimeUnit.SECONDS)[0]);
        recorder.stopRecord();
        Thread.sleep(100);
        frames.clear();
        assertNull(frames.poll(100, TimeUnit.MILLISECONDS));

        recorder.startRecord();
        assertNotNull(frames.poll(5, TimeUnit.SECONDS));
        recorder.release();
        assertEquals(2, opened.size());
        assertEquals(AudioRecord.STATE_UNINITIALIZED, opened.get(0).getState());
        assertEquals(16000, opened.get(1).getSampleRate());
        assertEquals(1, opened.get(1).getChannelCount());
    }

    @Test
    public void startWhileRecordingRestartsTheRecording() throws Exception {
        final AudioRecordImpl recorder = new AudioRecordImpl();
        final LinkedBlockingQueue<byte[]> frames = new LinkedBlockingQueue<>(10);
        recorder.addRecorderListener(new BaseAudioRecorder.SimpleRecorderListener() {
            @Override
            public void onData(byte[] data) {
                frames.offer(data);
            }
        });
        recorder.startRecord();
        Thread again = new Thread() {
            @Override
            public void run() {
                recorder.startRecord();
            }
        };
        again.start();
        again.join(5000);
        assertFalse(again.isAlive());
        frames.clear();
        assertNotNull(frames.poll(5, TimeUnit.SECONDS));
        recorder.release();
    }
}
