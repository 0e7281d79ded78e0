package com.baidu.duer.dcs.util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Queue;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class BVEncodeJNITest {

    @Test
    public void encodesOnePacketPerFrameAndCarriesTheRemainder() {
        byte[] pcm = new byte[480];
        for (int i = 0; i < pcm.length; i++) {
            pcm[i] = (byte) (i * 37);
        }
        assertEquals(0, BVEncodeJNI.splitAndEncode(Arrays.copyOfRange(pcm, 0, 100)).size());

        Queue<byte[]> packets = BVEncodeJNI.splitAndEncode(Arrays.copyOfRange(pcm, 100, 400));
        assertEquals(2, packets.size());
        byte[] first = packets.poll();
        assertArrayEquals(BVEncodeJNI.encodePCM(Arrays.copyOfRange(pcm, 0, 160)), first);
        assertArrayEquals(BVEncodeJNI.encodePCM(Arrays.copyOfRange(pcm, 160, 320)), packets.poll());
        assertFalse(Arrays.equals(first, BVEncodeJNI.encodePCM(Arrays.copyOfRange(pcm, 160, 320))));

        packets = BVEncodeJNI.splitAndEncode(Arrays.copyOfRange(pcm, 400, 480));
        assertEquals(1, packets.size());
        assertArrayEquals(BVEncodeJNI.encodePCM(Arrays.copyOfRange(pcm, 320, 480)), packets.poll());
    }
}
