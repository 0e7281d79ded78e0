/*
 * Holds the recognition texts of one voice round, keyed by message index, together with the index,
 * session id, log id and sn of the confirmed result. addDuerResult fills the map, setComfirmIdx
 * chooses an entry, and getConfirmMsg reads that entry back.
 */
package com.baidu.duer.sdk.asr.voice;

import android.text.TextUtils;

import java.util.HashMap;

/**
 * Asr返回结果 提供了对返回值更新的操作
 */
public class DuerResult {

    /**
     * Maps message index to text; a later entry with the same index replaces the earlier one.
     */
    private HashMap<Integer, String> duerResultMap = null;
    private int cofirmCurIdx = -1; // 当前确认成功的idx
    private int comfirmIdx = -1; // 确认的idx
    private String confirmSessionId = ""; // 当前确认成功的sessionid
    private String confirmLogId = ""; // 当前确认成功的logid
    private String voiceSn = "";

    public DuerResult() {
        duerResultMap = new HashMap<Integer, String>();
    }

    /**
     * cofirmCurIdx keeps its value here; only the map, the ids, the sn and comfirmIdx are reset
     * for a new round.
     */
    public void clearData() {
        duerResultMap.clear();
        confirmSessionId = "";
        confirmLogId = "";
        comfirmIdx = -1;
        voiceSn = "";
    }

    public void addDuerResult(Integer msgIdx, String duerMsgString) {
        // Null indexes and null or empty texts are dropped, so the map never holds an empty
        // message.
        if (msgIdx != null && !TextUtils.isEmpty(duerMsgString)) {
            duerResultMap.put(msgIdx, duerMsgString);
        }
    }

    /**
     * 获得当前确认的识别结果
     *
     * @return 确认的识别结果，没有时返回空串
     */
    public String getConfirmMsg() {
        // With an index chosen, the text stored for it is returned, or an empty string if nothing
        // was stored under it.
        if (comfirmIdx != -1) {
            String duerConfirmMsg = duerResultMap.get(new Integer(comfirmIdx));

            if (TextUtils.isEmpty(duerConfirmMsg) == false) {
                return duerConfirmMsg;
            }
            return "";
        }

        // With comfirmIdx still -1, the lookup uses key -1, so a text added with index -1 is
        // returned here.
        String duerConfirmMsg = duerResultMap.get(new Integer(comfirmIdx));

        if (TextUtils.isEmpty(duerConfirmMsg) == false) {
            return duerConfirmMsg;
        }

        return "";
    }

    /**
     * 返回目前存储了多少条识别果数据
     *
     * @return 目前存储了多少条识别果数据
     */
    public int getDuerMsgCount() {
        // Counts distinct indexes rather than calls to addDuerResult, because a repeated index
        // overwrites its entry.
        return duerResultMap.size();
    }

    /**
     * 返回当前确认成功的idx
     *
     * @return 当前确认成功的idx
     */
    public int getCofirmCurIdx() {
        return cofirmCurIdx;
    }

    public void setCofirmCurIdx(int cofirmCurIdx) {
        this.cofirmCurIdx = cofirmCurIdx;
    }

    public void setComfirmIdx(int comfirmIdx) {
        this.comfirmIdx = comfirmIdx;
    }

    public int getComfirmIdx() {
        return comfirmIdx;
    }

    /**
     * 返回当前确认成功的sessionId
     *
     * @return 当前确认成功的sessionId
     */
    public String getConfirmSessionId() {
        return confirmSessionId;
    }

    public void setConfirmSessionId(String confirmSessionId) {
        this.confirmSessionId = confirmSessionId;
    }


    /**
     * 获取确认的logID
     *
     * @return logID
     */
    public String getConfirmLogId() {
        return confirmLogId;
    }

    /**
     * 设置确认的logID
     *
     * @param confirmLogId logID
     */
    public void setConfirmLogId(String confirmLogId) {
        this.confirmLogId = confirmLogId;
    }

    /**
     * 获取本轮sn
     *
     * @return voiceSn
     */
    public String getVoiceSn() {
        return voiceSn;
    }

    /**
     * 设置本轮sn
     *
     * @param voiceSn 码
     */
    public void setVoiceSn(String voiceSn) {
        this.voiceSn = voiceSn;
    }
}
