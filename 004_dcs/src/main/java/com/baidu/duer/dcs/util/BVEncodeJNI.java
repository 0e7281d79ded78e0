/*
 * Splits incoming PCM bytes into 160-byte frames and encodes each through the native encodePCM.
 * Any leftover tail is kept in a static buffer shared by all callers and put in front of the next
 * call's input.
 */
package com.baidu.duer.dcs.util;

import com.baidu.duer.dcs.util.proguard.KeepClassAll;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Queue;

@KeepClassAll
public class BVEncodeJNI {

    private static byte[] lastQueue = null;
    private static final int BV_ENCODE_LENGTH = 160;


    public static native byte[] encodePCM(byte[] pcm);

    public static Queue<byte[]> encode(byte[] pcm) {
        int currPosition = 0;
        Queue<byte[]> result = new ArrayDeque<>();
        if (lastQueue != null) {
            byte[] temp = new byte[pcm.length + lastQueue.length];
            System.arraycopy(lastQueue, 0, temp, 0, lastQueue.length);
            System.arraycopy(pcm, 0, temp, lastQueue.length, pcm.length);
            pcm = temp;
        }
        while (currPosition + BV_ENCODE_LENGTH <= pcm.length) {
            byte[] packet = Arrays.copyOfRange(pcm, currPosition, currPosition + BV_ENCODE_LENGTH);
            currPosition += BV_ENCODE_LENGTH;
            result.add(encodePCM(packet));
        }
        // Keeps the remainder for the next call. For example, 400 bytes give two frames (bytes
        // 0–319) and leave 80 bytes, which go in front of the next input.
        lastQueue = Arrays.copyOfRange(pcm, currPosition, pcm.length);
        return result;
    }
}
