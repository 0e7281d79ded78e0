/*
 * Arbitrates among channel media players when one becomes active or is released. activateChannel
 * walks the shared player list and silences every other active player whose priority does not
 * exceed the newcomer's, stopping SPEAK and ALERT players and pausing the rest. deactivateChannel
 * then resumes whichever active players are tied at the highest priority left in the list. Volume
 * changes are ignored.
 */
package com.baidu.duer.dcs.framework;

import com.baidu.duer.dcs.util.util.LogUtil;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * 按照{@link DcsContext.ChannelMediaPlayer#priority}争抢进入激活状态，优先级不低于其他channel的会pause掉其他channel
 * 目前内置的实现：
 *  1. 当新的{@link DcsContext.ChannelMediaPlayer}激活时，SPEAK 和 ALERT channel 会做Stop处理，其余会被暂停
 *  2. 当channel释放的时候，会选择音频栈中优先级最高的 channel 播放
 */
public class ChannelPauseStrategy implements IMultiChannelStrategy {
    @Override
    public void activateChannel(DcsContext.ChannelMediaPlayer mediaPlayer, LinkedList<DcsContext.ChannelMediaPlayer> mediaPlayers) {
        for (DcsContext.ChannelMediaPlayer preMediaPlayer : mediaPlayers) {
            // The player being activated may already be in the list, and it must not pause or stop
            // itself.
            if (preMediaPlayer == mediaPlayer) {
                continue;
            }
            // The test uses <=, so equal priority also yields. For example, a new player of
            // priority 3 silences active players at 3 or below but leaves an active player at 5
            // untouched.
            if (preMediaPlayer.isActive() && preMediaPlayer.priority <= mediaPlayer.priority) {
                if ((preMediaPlayer.channelName.equals(MediaChannel.SPEAK.channelName))
                        || preMediaPlayer.channelName.equals(MediaChannel.ALERT.channelName)) {
                    //SPEAK与ALERT 直接Stop
                    preMediaPlayer.stop();
                } else {

                    preMediaPlayer.pause();
                }
            }
        }
    }


    @Override
    public void deactivateChannel(DcsContext.ChannelMediaPlayer mediaPlayer, LinkedList<DcsContext.ChannelMediaPlayer> mediaPlayers) {
        // The released player argument is unused, so the choice rests entirely on the active flags
        // and priorities still in the list.
        playHighestPriority(mediaPlayers);
    }

    private void playHighestPriority(LinkedList<DcsContext.ChannelMediaPlayer> mediaPlayers) {
        // Starting at 0 means active players at priority 0 are gathered through the equality
        // branch, while negative priorities are never resumed. For active priorities 2, 5 and 5,
        // the 2 is added, the first 5 clears it, and both 5s are resumed.
        int maxPriority = 0;
        ArrayList<DcsContext.ChannelMediaPlayer> playChannels = new ArrayList<DcsContext.ChannelMediaPlayer>();
        for (DcsContext.ChannelMediaPlayer preMediaPlayer : mediaPlayers) {
            if(preMediaPlayer.isActive()){
                if(preMediaPlayer.priority > maxPriority){
                    maxPriority = preMediaPlayer.priority;
                    playChannels.clear();
                    playChannels.add(preMediaPlayer);
                } else if(preMediaPlayer.priority == maxPriority){
                    playChannels.add(preMediaPlayer);
                }
            }
        }
        LogUtil.dc("PauseStrategy", "playChannels size:"+playChannels.size());
        for(DcsContext.ChannelMediaPlayer channel : playChannels){
            LogUtil.dc("PauseStrategy", "playChannel play :"+channel.channelName);

            // Every tied player is resumed; if no player is active the list is empty and nothing
            // plays.
            channel.resumePlay();
        }
    }


    @Override
    public void onVolumeChanged(DcsContext.ChannelMediaPlayer mediaPlayer, float volume) {

    }

}
