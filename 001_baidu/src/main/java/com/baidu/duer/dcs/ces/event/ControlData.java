package com.baidu.duer.dcs.ces.event;

/**
 * 一个事件 id 的频控: limitUnit 秒内最多 limitCnt 条.
 */
public class ControlData {
    private String mId;
    private int mLimitCnt;
    private int mLimitUnit;
    private long mWindowStart;
    private int mCount;

    public ControlData(String id, int limitCnt, int limitUnit) {
        mId = id;
        mLimitCnt = limitCnt;
        mLimitUnit = limitUnit;
    }

    public String getId() {
        return mId;
    }

    /**
     * 记一条该 id 的事件; 当前时间窗内超过 limitCnt 条时返回 true.
     */
    public synchronized boolean isControl() {
        long now = System.currentTimeMillis();
        if (now - mWindowStart >= mLimitUnit * 1000L) {
            mWindowStart = now;
            mCount = 0;
        }
        mCount++;
        return mCount > mLimitCnt;
    }

    /**
     * 最近一条恰好是时间窗内允许的最后一条.
     */
    public synchronized boolean isLastLimit() {
        return mCount == mLimitCnt;
    }
}
