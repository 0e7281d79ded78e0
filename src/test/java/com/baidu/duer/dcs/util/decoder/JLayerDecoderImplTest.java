package com.baidu.duer.dcs.util.decoder;

import com.baidu.duer.dcs.util.mediaplayer.DcsStream;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class JLayerDecoderImplTest {
    /**
     * MPEG-1 Layer III, 128 kbit/s, 44.1 kHz, mono; all-zero side info and data decode to silence.
     */
    private static byte[] silentFrame() {
        byte[] frame = new byte[144 * 128000 / 44100];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        frame[3] = (byte) 0xC0;
        return frame;
    }

    @Test
    public void decodesMp3IntoPcmStream() throws IOException {
        byte[] frame = silentFrame();
        byte[] mp3 = new byte[frame.length * 3];
        for (int i = 0; i < 3; i++) {
            System.arraycopy(frame, 0, mp3, i * frame.length, frame.length);
        }
        DcsStream stream = new DcsStream();

        new JLayerDecoderImpl().decode(new ByteArrayInputStream(mp3), stream);

        assertEquals(44100, stream.sampleRate);
        assertEquals(1, stream.channels);
        assertTrue(stream.isFin);
        int bytes = 0;
        for (byte[] pcm : stream.dataQueue) {
            bytes += pcm.length;
        }
        assertEquals(3 * 1152 * 2, bytes);
    }

    @Test
    public void interruptEndsDecodeOfAnOpenStream() throws Exception {
        final PipedOutputStream server = new PipedOutputStream();
        final PipedInputStream response = new PipedInputStream(server, 4096);
        final DcsStream stream = new DcsStream();
        final JLayerDecoderImpl decoder = new JLayerDecoderImpl();
        Thread decodeThread = new Thread() {
            @Override
            public void run() {
                try {
                    decoder.decode(response, stream);
                } catch (IOException ignored) {
                }
            }
        };
        server.write(silentFrame());
        server.write(silentFrame());
        decodeThread.start();
        for (int i = 0; i < 500 && stream.dataQueue.isEmpty(); i++) {
            Thread.sleep(10);
        }

        decoder.interruptDecode();
        server.write(silentFrame());
        decodeThread.join(5000);

        assertFalse(decodeThread.isAlive());
        assertTrue(stream.isFin);
    }
}
