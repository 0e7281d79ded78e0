package com.baidu.duer.dcs.ces.event;

/**
 * 一个 flow 开始时的数据; handle 区分同一 id 的多个 flow.
 */
public class FlowData {
    private String mId;
    private int mHandle;
    private int mOption;
    private long mBeginTime;
    private String mContent;
    private String mExpInfo;
    private String mCategory;
    private boolean mControl;

    public FlowData(String id, int handle, int option, long beginTime, String content) {
        mId = id;
        mHandle = handle;
        mOption = option;
        mBeginTime = beginTime;
        mContent = content;
    }

    public String getId() {
        return mId;
    }

    public int getHandle() {
        return mHandle;
    }

    public int getOption() {
        return mOption;
    }

    public long getBeginTime() {
        return mBeginTime;
    }

    public String getContent() {
        return mContent;
    }

    public String getExpInfo() {
        return mExpInfo;
    }

    public void setExpInfo(String expInfo) {
        mExpInfo = expInfo;
    }

    public String getCategory() {
        return mCategory;
    }

    public void setCategory(String category) {
        mCategory = category;
    }

    public boolean isControl() {
        return mControl;
    }

    public void setControl(boolean control) {
        mControl = control;
    }
}
