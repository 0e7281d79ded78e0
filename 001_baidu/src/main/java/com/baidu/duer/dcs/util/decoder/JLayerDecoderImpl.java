package com.baidu.duer.dcs.util.decoder;

import com.baidu.duer.dcs.util.mediaplayer.DcsStream;
import com.baidu.duer.dcs.util.util.LogUtil;

import java.io.IOException;
import java.io.InputStream;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.decoder.SampleBuffer;

/**
 * 用 JLayer 解码 mp3
 */
public class JLayerDecoderImpl implements IDecoder {
    private static final String TAG = "JLayerDecoderImpl";
    /**
     * interruptDecode advances it; a decode ends once it no longer sees the value it started with.
     */
    private volatile int generation;

    @Override
    public void decode(InputStream inputStream, DcsStream dcsStream) throws IOException {
        int startGeneration = generation;
        Bitstream bitstream = new Bitstream(inputStream);
        Decoder decoder = new Decoder();
        try {
            Header header;
            while (startGeneration == generation && (header = bitstream.readFrame()) != null) {
                SampleBuffer output = (SampleBuffer) decoder.decodeFrame(header, bitstream);
                if (dcsStream.sampleRate == 0) {
                    dcsStream.sampleRate = output.getSampleFrequency();
                    dcsStream.channels = output.getChannelCount();
                }
                short[] samples = output.getBuffer();
                int length = output.getBufferLength();
                byte[] pcm = new byte[length * 2];
                for (int i = 0; i < length; i++) {
                    pcm[i * 2] = (byte) samples[i];
                    pcm[i * 2 + 1] = (byte) (samples[i] >> 8);
                }
                dcsStream.dataQueue.add(pcm);
                bitstream.closeFrame();
            }
        } catch (JavaLayerException e) {
            LogUtil.ec(TAG, "decode", e);
            throw new IOException("mp3 decode error: " + e.getMessage(), e);
        } finally {
            dcsStream.isFin = true;
        }
    }

    @Override
    public void interruptDecode() {
        generation++;
    }
}
