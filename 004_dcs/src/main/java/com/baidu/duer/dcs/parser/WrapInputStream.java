/*
 * Wraps an incoming audio stream in an 8 KB buffered reader that logs the size and duration of
 * every read. On the first read it also records, under the given content id, when the first packet
 * of speech data arrived, in both the statistics and the speed logs. When saveFile is on, each
 * chunk read is also copied to a file on external storage, and that file is flushed and closed
 * once the stream reports its end.
 */
package com.baidu.duer.dcs.parser;

import android.os.Environment;

import com.baidu.duer.dcs.statistics.DCSStatisticsImpl;
import com.baidu.duer.dcs.util.util.LogUtil;
import com.baidu.duer.dcs.util.util.SpeedInfoUtil;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class WrapInputStream extends BufferedInputStream {
    private static final int BUFFER_SIZE = 8 * 1024;
    private String contentId;
    private FileOutputStream fileOutputStream;
    private boolean isFirst = true;
    private boolean saveFile = false;

    public WrapInputStream(InputStream inputStream, String contentId) {
        super(inputStream, BUFFER_SIZE);
        this.contentId = contentId;
        if (saveFile) {
            try {
                String fileName = "/1.mp3";
                fileOutputStream = new FileOutputStream(Environment.getExternalStorageDirectory().getAbsolutePath()+ fileName);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Every read goes through here, so the logging and the optional file copy see exactly the
     * bytes handed to the caller.
     */
    @Override
    public synchronized int read(byte[] buffer, int byteOffset, int byteCount)
            throws IOException {
        long time = System.currentTimeMillis();
        // ret is -1 at end of stream; below, that value is what flushes and closes the copy
        // instead of writing to it.
        int ret = super.read(buffer, byteOffset, byteCount);
        if (saveFile) {
            if (ret != -1) {
                fileOutputStream.write(buffer, byteOffset, ret);
            } else {
                fileOutputStream.flush();
                fileOutputStream.close();
            }
        }
        LogUtil.dc("Decoder","WrapInputStream ret:"+ret+",time:"+(System.currentTimeMillis()-time));
        // isFirst makes the first-packet timing run once per instance, on the first call to this
        // method, even if that call returns -1.
        if (isFirst) {
            isFirst = false;
            LogUtil.ic("Decoder","接收完ctts首包:"+System.currentTimeMillis());
            DCSStatisticsImpl.getInstance().setVoiceObjectTtsDataT(contentId, System.currentTimeMillis());

            //add speed test
            long t1 = System.currentTimeMillis();
            SpeedInfoUtil.getInstance().addMessage("tts_data", System.currentTimeMillis());
            long t2 = System.currentTimeMillis();
            LogUtil.dc("Decoder", "tts log write file ms:"+(t2-t1));
        }
        return ret;
    }

}
