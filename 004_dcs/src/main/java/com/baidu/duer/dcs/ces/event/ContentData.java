package com.baidu.duer.dcs.ces.event;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 统计事件交给 CES 的内容; 未设置的字段不出现在 JSON 中.
 */
public class ContentData {
    public String mBusinessFrom;
    public String mEventType;
    public String mEventValue;
    public String mEventFlag;
    public String mErrorType;
    public JSONObject mDescription;
    public JSONObject mExtension;

    public String toJsonString() {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("business_from", mBusinessFrom);
            json.putOpt("event_type", mEventType);
            json.putOpt("event_value", mEventValue);
            json.putOpt("event_flag", mEventFlag);
            json.putOpt("error_type", mErrorType);
            json.putOpt("description", mDescription);
            json.putOpt("extension", mExtension);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
