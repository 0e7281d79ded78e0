package com.baidu.duer.dcs.ces.config;

/**
 * 一个事件 id 的配置: 开关, 是否实时上传, 是否带 abtest, 采样率(1-100), 分类, 频控(limitUnit 秒内最多 limitCnt 条).
 */
public class ConfigItemData {
    private String mId;
    private String mSwitch;
    private String mIsReal;
    private String mAbtest;
    private int mRate;
    private String mCategory;
    private int mLimitCnt;
    private int mLimitUnit;

    public ConfigItemData(String id, String switchValue, String isReal, String abtest, int rate, String category,
                          int limitCnt, int limitUnit) {
        mId = id;
        mSwitch = switchValue;
        mIsReal = isReal;
        mAbtest = abtest;
        mRate = rate;
        mCategory = category;
        mLimitCnt = limitCnt;
        mLimitUnit = limitUnit;
    }

    public String getId() {
        return mId;
    }

    public String getSwitch() {
        return mSwitch;
    }

    public String getIsReal() {
        return mIsReal;
    }

    public String getAbtest() {
        return mAbtest;
    }

    public int getRate() {
        return mRate;
    }

    public String getCategory() {
        return mCategory;
    }

    public int getLimitCnt() {
        return mLimitCnt;
    }

    public int getLimitUnit() {
        return mLimitUnit;
    }
}
