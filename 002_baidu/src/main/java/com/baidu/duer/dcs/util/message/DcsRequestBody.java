/*
 * Models an outgoing event request and turns it into JSON. Jackson serializes event, clientContext
 * and debug and leaves out any that are null, while the helper getters and clientContextJsonList
 * are ignored. toJsonBody then splices the raw JSON strings from clientContextJsonList into the
 * clientContext array. The id getters read the event header, pick its type with instanceof, and
 * return an empty string when the event, header or id is missing.
 */
package com.baidu.duer.dcs.util.message;

import android.text.TextUtils;

import com.baidu.duer.dcs.util.util.LogUtil;
import com.baidu.duer.dcs.util.util.ObjectMapperUtil;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户事件请求
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class DcsRequestBody implements Serializable {
    private Event event;
    private ArrayList<ClientContext> clientContext;
    /**
     * Null unless setDebugBot is called, so by default it is left out of the JSON.
     */
    public Debug debug; // 调试bot

    private static final String TAG = "DcsRequestBody";

    /**
     * Context entries already held as JSON text; Jackson skips them and toJsonBody appends them,
     * so each string must parse as a JSON object.
     */
    @JsonIgnore
    public ArrayList<String> clientContextJsonList;

    public DcsRequestBody(Event event) {
        this.event = event;
    }

    public void setClientContext(ArrayList<ClientContext> clientContext) {
        this.clientContext = clientContext;
    }

    public ArrayList<ClientContext> getClientContext() {
        return clientContext;
    }

    public void setEvent(Event event) {
        this.event = event;
    }

    public Event getEvent() {
        return event;
    }

    public void setDebugBot(String debugBot) {
        // Replaces any earlier debug section; it serializes as a bot object holding the id plus
        // "simulator": true.
        this.debug = new Debug(debugBot);
    }

    @JsonIgnore
    public String getMessageId() {
        String messageId = "";
        if (event != null) {
            Header header = event.getHeader();
            // The DialogRequestIdHeader case is tested first; a header of any other type leaves
            // the id as an empty string.
            if (header instanceof DialogRequestIdHeader) {
                DialogRequestIdHeader dialogRequestIdHeader = (DialogRequestIdHeader) header;
                messageId = TextUtils.isEmpty(dialogRequestIdHeader.getMessageId()) ? "" :
                        dialogRequestIdHeader.getMessageId();
            } else if (header instanceof MessageIdHeader){
                MessageIdHeader messageIdHeader = (MessageIdHeader) header;
                messageId = TextUtils.isEmpty(messageIdHeader.getMessageId()) ? "" :
                        messageIdHeader.getMessageId();
            }
        }
        return messageId;
    }

    @JsonIgnore
    public String getDialogRequestId() {
        String dialogRequestId = "";
        if (event != null && event.getHeader() instanceof DialogRequestIdHeader) {
            DialogRequestIdHeader dialogRequestIdHeader = (DialogRequestIdHeader) event.getHeader();
            if (dialogRequestIdHeader != null) {
                dialogRequestId = TextUtils.isEmpty(dialogRequestIdHeader.getDialogRequestId()) ? "" :
                        dialogRequestIdHeader.getDialogRequestId();
            }

        }
        LogUtil.dc(TAG, "dialogRequestId:" + dialogRequestId);
        return dialogRequestId;
    }

    @JsonIgnore
    public String getEventName() {
        String eventName = "";
        if (event != null && event.getHeader() instanceof MessageIdHeader) {
            MessageIdHeader messageIdHeader = (MessageIdHeader) event.getHeader();
            if (messageIdHeader != null) {
                // Unlike the id getters, the header name is returned as is, without an
                // empty-string fallback.
                eventName = messageIdHeader.getName();
            }
        }
        return eventName;
    }

    public String toJsonBody() {
        String result = ObjectMapperUtil.instance().objectToJson(this);
        JSONObject jsonObject = null;
        long start = System.currentTimeMillis();
        try {
            // When clientContextJsonList is null or empty, the Jackson output is returned
            // untouched and no timing is logged.
            if (clientContextJsonList != null && clientContextJsonList.size() > 0) {
                jsonObject = new JSONObject(result);
                // NON_NULL drops clientContext when it is null, so the array may have to be
                // created here. Example: clientContext holding entry A plus a list with one string
                // for B yields "clientContext":[A,B].
                JSONArray jsonArray = jsonObject.optJSONArray("clientContext");
                if (jsonArray == null) {
                    jsonArray = new JSONArray();
                    jsonObject.put("clientContext", jsonArray);
                }
                for (String json : clientContextJsonList) {
                    jsonArray.put(new JSONObject(json));
                }
            }
        } catch (JSONException e) {
            // If parsing the Jackson output fails, jsonObject is still null and that output is
            // returned as is. If a later list string fails, the strings appended before it stay in
            // the result.
            e.printStackTrace();
            LogUtil.dc(TAG, "toJsonBody-JSONException,", e);
        }
        if (jsonObject == null) {
            return result;
        }
        result = jsonObject.toString();
        long end = System.currentTimeMillis();
        LogUtil.dc(TAG, "toJsonBody-time=" + (end - start));
        return result;
    }

    /**
     * Serialized under debug as a bot with its id plus a simulator flag that starts as true.
     */
    public static class Debug implements Serializable {
        public Bot bot;
        @JsonProperty("simulator")
        public boolean debugBot = true;

        public Debug(String bot) {
            this.bot = new Bot(bot);
        }

        public static class Bot implements Serializable {
            public Bot(String id) {
                this.id = id;
            }

            public String id;
        }
    }
}
