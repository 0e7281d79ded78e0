/*
 * View rendering record; its content holds the message and dialog request ids plus the result and
 * rendering timestamps, and the content is created up front.
 */
package com.baidu.duer.dcs.statistics.bean;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * View 渲染打点.
 */
public class ViewObject extends BaseStatisticsObject implements Serializable {

    public static final class Content implements Serializable {
        @JsonProperty("message_id")
        public String messageId = "";
        @JsonProperty("dialog_request_id")
        public String dialogRequestId = "";
        @JsonProperty("duer_result_t")
        public long duerResultT;
        @JsonProperty("view_rendering_t")
        public long viewRenderingT;

        private void clear() {
            messageId = "";
            dialogRequestId = "";
            duerResultT = 0;
            viewRenderingT = 0;
        }
    }

    public Content content;

    public ViewObject() {

        content = new Content();
    }

    /**
     * Sets both ids to "" and both timestamps to 0 on the same content object.
     */
    public void clear() {
        content.clear();
    }
}
