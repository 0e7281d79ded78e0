package com.baidu.duer.dcs.ces.event;

import org.json.JSONObject;

/**
 * 一条行为事件. 普通事件的 flowId 就是它的 id.
 */
public class EventData {
    private String mId;
    private String mFlowId;
    private int mOption;
    private long mTime;
    private String mContent;
    private JSONObject mJsonContent;
    private String mExpInfo;
    private String mCategory;
    private boolean mControl;

    public EventData(String id, String content, int option, long time) {
        mId = id;
        mFlowId = id;
        mContent = content;
        mOption = option;
        mTime = time;
    }

    public EventData(String id, JSONObject jsonContent, int option, long time) {
        this(id, (String) null, option, time);
        mJsonContent = jsonContent;
    }

    public String getId() {
        return mId;
    }

    public String getFlowId() {
        return mFlowId;
    }

    public int getOption() {
        return mOption;
    }

    public long getTime() {
        return mTime;
    }

    public String getContent() {
        return mContent;
    }

    public JSONObject getJsonContent() {
        return mJsonContent;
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

    /**
     * 该 id 超出频控时为 true, 上传时带 "of":"1".
     */
    public boolean isControl() {
        return mControl;
    }

    public void setControl(boolean control) {
        mControl = control;
    }
}
