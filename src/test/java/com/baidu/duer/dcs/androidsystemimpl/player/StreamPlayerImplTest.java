package com.baidu.duer.dcs.androidsystemimpl.player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StreamPlayerImplTest {

    @Test
    public void handsTextAndJsonReadFromTheStreamToTheListener() throws Exception {
        final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
        StreamPlayerImpl player = new StreamPlayerImpl();
        player.setListener(new StreamPlayer.StreamListener() {
            @Override
            public void onText(String text) {
                events.add("text " + text);
            }

            @Override
            public void onJson(String json) {
                events.add("json " + json);
            }
        });
        player.start(new ByteArrayInputStream("你好\n{\"speak\":\"晴\"}\n".getBytes("UTF-8")));

        assertEquals("text 你好", events.poll(5, TimeUnit.SECONDS));
        assertEquals("json {\"speak\":\"晴\"}", events.poll(5, TimeUnit.SECONDS));
    }
}
