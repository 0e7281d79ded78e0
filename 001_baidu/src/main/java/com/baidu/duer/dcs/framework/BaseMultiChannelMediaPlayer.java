package com.baidu.duer.dcs.framework;

import com.baidu.duer.dcs.api.IChannelMediaPlayer;
import com.baidu.duer.dcs.api.player.IMediaPlayer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 多通道播放：各通道共用一个输出，处于 active 的最高优先级通道播放，其余正在播放的通道被暂停；
 * 它播完、停止或出错后，下一个 active 通道从暂停处继续。handlePlay 决定通道申请输出时怎样选择。
 */
public abstract class BaseMultiChannelMediaPlayer {
    /**
     * 按优先级从高到低
     */
    private final List<PlayItem> playItems = new CopyOnWriteArrayList<>();
    private boolean isPauseAll;
    private float volume = 1f;
    private boolean isMute;

    public static class PlayItem {
        public final String channelName;
        public final int priority;
        public final IMediaPlayer mediaPlayer;
        boolean isActive;
        IMediaPlayer.MediaResource pendingResource;

        PlayItem(String channelName, int priority, IMediaPlayer mediaPlayer) {
            this.channelName = channelName;
            this.priority = priority;
            this.mediaPlayer = mediaPlayer;
        }
    }

    /**
     * 音量控制，作用于所有通道
     */
    public interface ISpeakerController {
        /**
         * @param volume 0-1
         */
        void setVolume(float volume);

        float getVolume();

        void setMute(boolean isMute);

        boolean getMute();
    }

    private final ISpeakerController speakerController = new ISpeakerController() {
        @Override
        public void setVolume(float volume) {
            BaseMultiChannelMediaPlayer.this.volume = volume;
            for (PlayItem item : playItems) {
                item.mediaPlayer.setVolume(volume);
            }
        }

        @Override
        public float getVolume() {
            return volume;
        }

        @Override
        public void setMute(boolean isMute) {
            BaseMultiChannelMediaPlayer.this.isMute = isMute;
            for (PlayItem item : playItems) {
                item.mediaPlayer.setMute(isMute);
            }
        }

        @Override
        public boolean getMute() {
            return isMute;
        }
    };

    protected abstract void handlePlay(PlayItem target);

    public synchronized IChannelMediaPlayer addNewChannel(IMediaPlayer mediaPlayer, String channelName, int priority) {
        final PlayItem playItem = new PlayItem(channelName, priority, mediaPlayer);
        mediaPlayer.setVolume(volume);
        mediaPlayer.setMute(isMute);
        int index = 0;
        while (index < playItems.size() && playItems.get(index).priority >= priority) {
            index++;
        }
        playItems.add(index, playItem);
        mediaPlayer.addMediaPlayerListener(new IMediaPlayer.SimpleMediaPlayerListener() {
            @Override
            public void onStopped() {
                onPlayEnd(playItem);
            }

            @Override
            public void onCompletion() {
                onPlayEnd(playItem);
            }

            @Override
            public void onError(String error, IMediaPlayer.ErrorType errorType) {
                onPlayEnd(playItem);
            }
        });
        return new ChannelPlayer(playItem);
    }

    private synchronized void onPlayEnd(PlayItem playItem) {
        // A new play of the same channel may already be running when the end of the last one
        // arrives.
        if (playItem.pendingResource == null
                && playItem.mediaPlayer.getPlayState() != IMediaPlayer.PlayState.PLAYING) {
            playItem.isActive = false;
            findToPlay();
        }
    }

    /**
     * 让 active 的最高优先级通道播放（开始待播内容或继续），暂停其余正在播放的通道
     */
    public synchronized void findToPlay() {
        if (isPauseAll) {
            return;
        }
        PlayItem top = null;
        for (PlayItem item : playItems) {
            if (item.isActive) {
                top = item;
                break;
            }
        }
        if (top == null) {
            return;
        }
        for (PlayItem item : playItems) {
            if (item != top && item.mediaPlayer.getPlayState() == IMediaPlayer.PlayState.PLAYING) {
                item.mediaPlayer.pause();
            }
        }
        if (top.pendingResource != null) {
            IMediaPlayer.MediaResource resource = top.pendingResource;
            top.pendingResource = null;
            top.mediaPlayer.play(resource);
        } else if (top.mediaPlayer.getPlayState() == IMediaPlayer.PlayState.PAUSED) {
            top.mediaPlayer.resume();
        }
    }

    public synchronized void stopAll() {
        for (PlayItem item : playItems) {
            item.isActive = false;
            item.pendingResource = null;
            item.mediaPlayer.stop();
        }
    }

    public synchronized void pauseAll() {
        for (PlayItem item : playItems) {
            if (item.mediaPlayer.getPlayState() == IMediaPlayer.PlayState.PLAYING) {
                item.mediaPlayer.pause();
            }
        }
    }

    /**
     * 为 true 时 findToPlay 不再开始或继续任何通道
     */
    public synchronized void setPauseAll(boolean isPauseAll) {
        this.isPauseAll = isPauseAll;
    }

    public ISpeakerController getSpeakerController() {
        return speakerController;
    }

    public void addListenerToAllMediaPlayer(IMediaPlayer.IMediaPlayerListener listener) {
        for (PlayItem item : playItems) {
            item.mediaPlayer.addMediaPlayerListener(listener);
        }
    }

    public void removeAllMediaPlayerListener(IMediaPlayer.IMediaPlayerListener listener) {
        for (PlayItem item : playItems) {
            item.mediaPlayer.removeMediaPlayerListener(listener);
        }
    }

    public synchronized void release() {
        stopAll();
        for (PlayItem item : playItems) {
            item.mediaPlayer.release();
        }
        playItems.clear();
    }

    private class ChannelPlayer implements IChannelMediaPlayer {
        private final PlayItem playItem;

        ChannelPlayer(PlayItem playItem) {
            this.playItem = playItem;
        }

        @Override
        public void setActive(boolean isActive) {
            synchronized (BaseMultiChannelMediaPlayer.this) {
                playItem.isActive = isActive;
            }
            if (isActive) {
                handlePlay(playItem);
            } else {
                findToPlay();
            }
        }

        @Override
        public void play(MediaResource mediaResource) {
            synchronized (BaseMultiChannelMediaPlayer.this) {
                playItem.pendingResource = mediaResource;
                playItem.isActive = true;
            }
            handlePlay(playItem);
        }

        @Override
        public void pause() {
            synchronized (BaseMultiChannelMediaPlayer.this) {
                playItem.isActive = false;
                playItem.mediaPlayer.pause();
            }
            findToPlay();
        }

        @Override
        public void resume() {
            setActive(true);
        }

        @Override
        public void stop() {
            synchronized (BaseMultiChannelMediaPlayer.this) {
                playItem.isActive = false;
                playItem.pendingResource = null;
                playItem.mediaPlayer.stop();
            }
            findToPlay();
        }

        @Override
        public PlayState getPlayState() {
            return playItem.mediaPlayer.getPlayState();
        }

        @Override
        public void reset() {
            playItem.mediaPlayer.reset();
        }

        @Override
        public void seekTo(int milliseconds) {
            playItem.mediaPlayer.seekTo(milliseconds);
        }

        @Override
        public void release() {
            playItem.mediaPlayer.release();
        }

        @Override
        public void setVolume(float volume) {
            playItem.mediaPlayer.setVolume(volume);
        }

        @Override
        public float getVolume() {
            return playItem.mediaPlayer.getVolume();
        }

        @Override
        public void setMute(boolean isMute) {
            playItem.mediaPlayer.setMute(isMute);
        }

        @Override
        public boolean getMute() {
            return playItem.mediaPlayer.getMute();
        }

        @Override
        public long getCurrentPosition() {
            return playItem.mediaPlayer.getCurrentPosition();
        }

        @Override
        public long getDuration() {
            return playItem.mediaPlayer.getDuration();
        }

        @Override
        public float getBufferPercentage() {
            return playItem.mediaPlayer.getBufferPercentage();
        }

        @Override
        public void addMediaPlayerListener(IMediaPlayerListener listener) {
            playItem.mediaPlayer.addMediaPlayerListener(listener);
        }

        @Override
        public void removeMediaPlayerListener(IMediaPlayerListener listener) {
            playItem.mediaPlayer.removeMediaPlayerListener(listener);
        }
    }
}
