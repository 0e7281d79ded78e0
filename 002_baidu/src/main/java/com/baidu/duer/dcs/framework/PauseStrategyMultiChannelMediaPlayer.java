/*
 * Multi-channel media player whose play handling ignores the item passed in and calls the
 * inherited findToPlay instead.
 */
package com.baidu.duer.dcs.framework;

public class PauseStrategyMultiChannelMediaPlayer extends BaseMultiChannelMediaPlayer {
    private static final String TAG = "BaseMultiChannelMediaPlayer";

    public PauseStrategyMultiChannelMediaPlayer() {
        super();
    }

    @Override
    protected void handlePlay(PlayItem channelMediaPlayer) {
        findToPlay();
    }
}
