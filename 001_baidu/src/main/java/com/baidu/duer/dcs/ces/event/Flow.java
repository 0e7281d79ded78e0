package com.baidu.duer.dcs.ces.event;

import com.baidu.duer.dcs.ces.CES;
import com.baidu.duer.dcs.ces.CESManager;
import com.baidu.duer.dcs.router.IFlow;

/**
 * 一个统计流程: 由 CES.beginFlow 开始, addEvent 记录其中的步骤, end 结束后与步骤一起上传, cancel 丢弃.
 */
public class Flow implements IFlow {
    private String mId;
    private int mHandle;
    private int mOption;

    public Flow(String id, int handle, int option) {
        mId = id;
        mHandle = handle;
        mOption = option;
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

    /**
     * @param value 步骤的内容, JSON 对象的文本
     */
    public void addEvent(String eventId, String value) {
        if (!CES.isReleased()) {
            CESManager.getInstance().flowAddEvent(this, eventId, value);
        }
    }

    public void end() {
        if (!CES.isReleased()) {
            CESManager.getInstance().endFlow(this);
        }
    }

    public void cancel() {
        if (!CES.isReleased()) {
            CESManager.getInstance().cancelFlow(this);
        }
    }
}
