/*
 * Wraps a stream of TTS audio in an 8 KB buffer and logs the byte count and duration of every bulk
 * read. On the first such read it records that the first TTS packet has arrived, through a log
 * line, a timestamp given to the statistics component found through Router, a line appended to a
 * file and a speed-info message. When saveFile is on, each chunk read is also copied to a file on
 * external storage.
 */
package com.baidu.duer.dcs.componentapi;

import android.os.Environment;

import com.baidu.duer.dcs.router.IDCSStatistics;
import com.baidu.duer.dcs.router.Router;
import com.baidu.duer.dcs.util.util.FileUtil;
import com.baidu.duer.dcs.util.util.LogUtil;
import com.baidu.duer.dcs.util.util.SpeedInfoUtil;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public  class WrapInputStream extends BufferedInputStream {
    private static final int BUFFER_SIZE = 8 * 1024;
    /**
     * Cleared on the first read call, so the first-packet timestamps are recorded once per stream.
     */
    private boolean isFirst = true;
    private int id;

    private FileOutputStream fileOutputStream;

    // when enabled, the read data is also dumped to a file for debugging
    private boolean saveFile = false;

    public WrapInputStream(InputStream inputStream, int index) {
        super(inputStream, BUFFER_SIZE);
        this.id = index;
        // The field initialiser has already run here, so the dump file opens only when saveFile is
        // initialised to true.
        if (saveFile) {
            try {
                fileOutputStream = new FileOutputStream(Environment.getExternalStorageDirectory().getAbsolutePath() + "/1.mp3");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public synchronized int read(byte[] buffer, int offset, int length) throws IOException {
        long startReadTime = System.currentTimeMillis();
        int ret = super.read(buffer, offset, length);
        if (saveFile) {
            // A result of -1 means end of stream, so the dump file is flushed and closed instead
            // of written.
            if (ret != -1) {
                fileOutputStream.write(buffer, offset, ret);
            } else {
                fileOutputStream.flush();
                fileOutputStream.close();
            }
        }
        LogUtil.dc("Decoder", "WrapInputStream ret:" + ret + ",time:" + (System.currentTimeMillis() - startReadTime));
        // Checked after super.read returns, so the timestamps reflect when the first data actually
        // came back, not when reading began.
        if (isFirst) {
            isFirst = false;
            LogUtil.ic("Decoder", "接收完tts首包:" + System.currentTimeMillis());
            IDCSStatistics idcsStatistics = (IDCSStatistics) Router.instance()
                    .getComponent(IDCSStatistics.class.getSimpleName());
            if (idcsStatistics != null) {
                idcsStatistics.setVoiceObjectTtsDataT(System.currentTimeMillis());
            }

            long t1 = System.currentTimeMillis();
            FileUtil.appendStrToFileNew("接收完tts首包:" + System.currentTimeMillis() + "\n");
            SpeedInfoUtil.getInstance().addMessage("tts_data", System.currentTimeMillis());
            long t2 = System.currentTimeMillis();

            LogUtil.dc("Decoder", "tts log write file ms:" + (t2 - t1));
        }
        return ret;
    }

}
