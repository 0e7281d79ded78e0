package com.baidu.duer.dcs.androidsystemimpl.player;

import com.baidu.duer.dcs.util.util.LogUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 流读取：在子线程逐行读取UTF-8文本流，JSON对象行回调onJson，其余非空行回调onText
 */
public class StreamReader {
    private static final String TAG = "StreamReader";

    private final InputStream inputStream;
    private volatile Callback callback = new Callback();
    private Thread thread;
    private boolean paused;
    private volatile boolean stopped;

    public StreamReader(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Starts reading on its own thread; after pause it resumes delivery.
     */
    public synchronized void start() {
        paused = false;
        notifyAll();
        if (thread == null && !stopped) {
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    read();
                }
            }, TAG);
            thread.start();
        }
    }

    /**
     * Holds back the next lines until start is called again.
     */
    public synchronized void pause() {
        paused = true;
    }

    /**
     * Ends reading and closes the stream; nothing is delivered afterwards.
     */
    public void stop() {
        synchronized (this) {
            stopped = true;
            notifyAll();
        }
        close();
    }

    private void read() {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("UTF-8")));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                synchronized (this) {
                    while (paused && !stopped) {
                        wait();
                    }
                    if (stopped) {
                        break;
                    }
                }
                deliver(line.trim());
            }
        } catch (IOException e) {
            if (!stopped) {
                LogUtil.wc(TAG, "read failed", e);
            }
        } catch (InterruptedException e) {
            LogUtil.wc(TAG, "read interrupted", e);
        } finally {
            close();
        }
    }

    private void deliver(String line) {
        if (line.isEmpty()) {
            return;
        }
        if (line.startsWith("{")) {
            try {
                callback.onJson(new JSONObject(line));
                return;
            } catch (JSONException e) {
                LogUtil.dc(TAG, "not json: " + line);
            }
        }
        callback.onText(line);
    }

    private void close() {
        try {
            inputStream.close();
        } catch (IOException e) {
            LogUtil.wc(TAG, "close failed", e);
        }
    }

    /**
     * 读取回调，在读取线程调用
     */
    public static class Callback {
        public void onText(String text) {
        }

        public void onJson(JSONObject json) {
        }
    }
}
