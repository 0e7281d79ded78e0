package com.baidu.duer.dcs.nlp;

import android.os.Looper;

import com.baidu.nlp.NlpJNI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NlpExecutorTest {
    private final List<String> results = new ArrayList<>();
    private final List<Thread> threads = new ArrayList<>();

    private NlpTask task(String query) {
        return new NlpTask(query) {
            @Override
            protected void onPostExecute(String data) {
                results.add(data);
                threads.add(Thread.currentThread());
            }
        };
    }

    @Test
    public void deliversTheParseOnTheMainLooperAndShutdownFreesTheParser() throws Exception {
        // The dictionary comes from the main assets; the contacts add 李四 as a word.
        NlpExecutor executor = new NlpExecutor("李四,王五", "微信");
        NlpTask task = task("打电话给李四");
        executor.execute(task);
        for (int i = 0; i < 500 && results.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("{\"query\":\"打电话给李四\",\"slots\":[{\"word\":\"打电话\",\"type\":\"action\"},"
                + "{\"word\":\"李四\",\"type\":\"contact\"}]}", results.get(0));
        assertSame(Looper.getMainLooper().getThread(), threads.get(0));
        try {
            executor.execute(task);
            fail("a task runs once");
        } catch (IllegalStateException expected) {
        }

        executor.shutdown();
        assertNull(new NlpJNI().quparseJNI("张三".getBytes("GBK")));
        executor.execute(task("张三"));
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
    }
}
