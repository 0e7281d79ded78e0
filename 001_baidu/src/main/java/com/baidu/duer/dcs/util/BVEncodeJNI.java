/*
 * Cuts PCM into 160-byte packets and encodes each one through the native AudioEncoder library,
 * loaded when the class initializes. Bytes that do not fill a packet are kept in static state and
 * prepended to the next call's data.
 */
package com.baidu.duer.dcs.util;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Queue;

public class BVEncodeJNI {

    private static byte[] remaining;

    static {
        // Throws UnsatisfiedLinkError on first use of the class if the library cannot be loaded.
        System.loadLibrary("AudioEncoder");
    }


    public static native byte[] encodePCM(byte[] pcm);


    /**
     * pcm数据切割成160字节大小的包，并编码返回编码后的队列，不足一包的数据留到下次调用
     * @param data
     * @return
     */
    public static Queue<byte[]> splitAndEncode(byte[] data){

        int offset = 0;
        Queue<byte[]> result = new ArrayDeque<>();

        if(remaining != null){
            byte[] t = new byte[data.length + remaining.length];
            System.arraycopy(remaining,0,t,0,remaining.length);
            System.arraycopy(data,0,t,remaining.length,data.length);
            data = t;
        }

        while(offset + 160 <= data.length){
            byte[] pack = Arrays.copyOfRange(data,offset,offset + 160);
            offset += 160;
            byte[] enPack = BVEncodeJNI.encodePCM(pack);
            result.add(enPack);
        }

        // Example: 400 bytes yield two packets and keep 80; a following call with 100 bytes has
        // 180, yields one packet and keeps 20.
        remaining = Arrays.copyOfRange(data,offset,data.length);
        return result;
    }




}
