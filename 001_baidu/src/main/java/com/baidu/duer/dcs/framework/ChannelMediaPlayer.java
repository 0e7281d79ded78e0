/*
 * Ignores the target item and plays whatever findToPlay selects.
 */
package com.baidu.duer.dcs.framework;

public class ChannelMediaPlayer extends BaseMultiChannelMediaPlayer {
    @Override
    protected void handlePlay(BaseMultiChannelMediaPlayer.PlayItem target) {
        findToPlay();
    }
}
