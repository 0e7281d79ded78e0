package com.baidu.duer.dcs.api.recorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class PcmAudioRecorderImplTest {

    @Test
    public void dropsAudioWrittenBeforeStartAndReportsBeginAndEnd() throws Exception {
        PcmAudioRecorderImpl recorder = new PcmAudioRecorderImpl();
        final LinkedBlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
        final List<PcmAudioRecorderImpl.RecordStatus> statuses = new CopyOnWriteArrayList<>();
        recorder.addRecorderListener(new BaseAudioRecorder.SimpleRecorderListener() {
            @Override
            public void onData(byte[] data) {
                received.add(data);
            }
        });
        recorder.addRecordStatusListener(new PcmAudioRecorderImpl.IRecordStatusListener() {
            @Override
            public void onRecordStatus(PcmAudioRecorderImpl.RecordStatus status) {
                statuses.add(status);
            }
        });

        recorder.writeData(new byte[]{9, 9});
        recorder.startRecord();
        recorder.writeData(new byte[]{1, 2, 3});

        assertArrayEquals(new byte[]{1, 2, 3}, received.poll(5, TimeUnit.SECONDS));
        recorder.stopRecord();
        assertNull(received.poll(200, TimeUnit.MILLISECONDS));
        assertEquals(2, statuses.size());
        assertEquals(PcmAudioRecorderImpl.RecordStatus.BEGIN, statuses.get(0));
        assertEquals(PcmAudioRecorderImpl.RecordStatus.END, statuses.get(1));
    }
}
