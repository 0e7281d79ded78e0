package com.baidu.duer.dcs.framework;

import android.os.Looper;

import com.baidu.duer.dcs.androidsystemimpl.player.AudioTrackPlayerImpl;
import com.baidu.duer.dcs.api.IChannelMediaPlayer;
import com.baidu.duer.dcs.api.player.IMediaPlayer;
import com.baidu.duer.dcs.util.mediaplayer.DcsStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChannelMediaPlayerTest {
    private ChannelMediaPlayer multiChannelMediaPlayer;
    private IChannelMediaPlayer audio;
    private IChannelMediaPlayer speak;

    @Before
    public void setUp() {
        multiChannelMediaPlayer = new ChannelMediaPlayer();
        audio = multiChannelMediaPlayer.addNewChannel(new AudioTrackPlayerImpl(),
                MediaChannel.AUDIO.channelName, MediaChannel.AUDIO.priority);
        speak = multiChannelMediaPlayer.addNewChannel(new AudioTrackPlayerImpl(),
                MediaChannel.SPEAK.channelName, MediaChannel.SPEAK.priority);
        audio.play(new IMediaPlayer.MediaResource(pcm(false)));
    }

    @Test
    public void higherPriorityChannelPausesLowerOneThatResumesAfter() throws Exception {
        speak.play(new IMediaPlayer.MediaResource(pcm(true)));
        assertEquals(IMediaPlayer.PlayState.PAUSED, audio.getPlayState());
        assertEquals(IMediaPlayer.PlayState.PLAYING, speak.getPlayState());

        waitForState(speak, IMediaPlayer.PlayState.COMPLETED);
        waitForState(audio, IMediaPlayer.PlayState.PLAYING);
    }

    @Test
    public void pausedSpeakerResumesOnlyWhenPauseIsLifted() throws Exception {
        speak.play(new IMediaPlayer.MediaResource(pcm(false)));
        multiChannelMediaPlayer.pauseAll();
        multiChannelMediaPlayer.setPauseAll(true);
        speak.stop();
        idle();
        assertEquals(IMediaPlayer.PlayState.PAUSED, audio.getPlayState());

        multiChannelMediaPlayer.setPauseAll(false);
        multiChannelMediaPlayer.findToPlay();
        assertEquals(IMediaPlayer.PlayState.PLAYING, audio.getPlayState());
    }

    private static DcsStream pcm(boolean isFin) {
        DcsStream stream = new DcsStream();
        stream.sampleRate = 16000;
        stream.channels = 1;
        stream.dataQueue.add(new byte[3200]);
        stream.isFin = isFin;
        return stream;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitForState(IMediaPlayer player, IMediaPlayer.PlayState state) throws InterruptedException {
        for (int i = 0; i < 500 && player.getPlayState() != state; i++) {
            idle();
            Thread.sleep(10);
        }
        idle();
        assertEquals(state, player.getPlayState());
    }
}
