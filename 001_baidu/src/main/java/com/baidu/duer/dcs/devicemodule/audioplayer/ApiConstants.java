package com.baidu.duer.dcs.devicemodule.audioplayer;

/**
 * 音频播放的接口常量
 */
public class ApiConstants {
    public static final String NAMESPACE = "ai.dueros.device_interface.audio_player";
    public static final String NAME = "AudioPlayerInterface";

    public static final class Directives {
        public static final class Play {
            public static final String NAME = Play.class.getSimpleName();
        }

        public static final class Stop {
            public static final String NAME = Stop.class.getSimpleName();
        }
    }

    public static final class Events {
        public static final class PlaybackStarted {
            public static final String NAME = PlaybackStarted.class.getSimpleName();
        }

        public static final class PlaybackPaused {
            public static final String NAME = PlaybackPaused.class.getSimpleName();
        }

        public static final class PlaybackResumed {
            public static final String NAME = PlaybackResumed.class.getSimpleName();
        }

        public static final class PlaybackStopped {
            public static final String NAME = PlaybackStopped.class.getSimpleName();
        }

        public static final class PlaybackFinished {
            public static final String NAME = PlaybackFinished.class.getSimpleName();
        }

        public static final class PlaybackFailed {
            public static final String NAME = PlaybackFailed.class.getSimpleName();
        }

        public static final class PlaybackState {
            public static final String NAME = PlaybackState.class.getSimpleName();
        }
    }
}
