package com.baidu.duer.dcs.oauth.api;

import android.os.Looper;

import com.baidu.duer.dcs.systeminterface.IOauth;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Records what a getToken callback gets: "succeed <token>", "error <message>" or "cancel".
 */
public class OauthResults implements IOauth.IOauthCallback {
    public final BlockingQueue<String> queue = new LinkedBlockingQueue<>();

    @Override
    public void onCancel() {
        queue.add("cancel");
    }

    @Override
    public void onError(String error) {
        queue.add("error " + error);
    }

    @Override
    public void onSucceed(String accessToken) {
        queue.add("succeed " + accessToken);
    }

    /**
     * Runs the main looper until a result comes (results are posted to it), up to 5 s.
     */
    public String await() throws InterruptedException {
        return awaitOnMain(queue);
    }

    public static <T> T awaitOnMain(BlockingQueue<T> queue) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = queue.poll(10, TimeUnit.MILLISECONDS);
            if (value != null) {
                return value;
            }
        }
        return null;
    }
}
