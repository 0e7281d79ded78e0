/*
 * Declares the four playback commands, PLAY, PAUSE, PREVIOUS and NEXT, as a nested enum.
 */
package com.baidu.duer.dcs.systeminterface;

/**
 * 播放类接口
 */

public interface IPlaybackController {
    enum CommandIssue {
        PLAY,
        PAUSE,
        PREVIOUS,
        NEXT
    }
}
