package com.baidu.duer.membersdk.utils;

import android.os.SystemClock;

/**
 * 防止重复点击：距上次通过（或 reset）不足 duration 毫秒时 isTimeout 返回 false
 */
public class DurationChecker {
    private static final int DEFAULT_DURATION = 1000;
    private final int mDuration;
    // 上次通过或 reset 的时间，-1 表示还没有
    private long mStartTime = -1;

    public DurationChecker() {
        this(DEFAULT_DURATION);
    }

    public DurationChecker(int duration) {
        mDuration = duration;
    }

    /**
     * 已超过间隔则重新计时并返回 true
     */
    public boolean isTimeout() {
        long now = SystemClock.elapsedRealtime();
        if (mStartTime >= 0 && now - mStartTime < mDuration) {
            return false;
        }
        mStartTime = now;
        return true;
    }

    /**
     * 从现在重新计时
     */
    public void reset() {
        mStartTime = SystemClock.elapsedRealtime();
    }
}
