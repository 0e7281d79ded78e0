/*
 * Error record whose content holds the error name, related message id, message text and HTTP
 * status. The content is created up front, so callers can fill it directly.
 */
package com.baidu.duer.dcs.statistics.bean;

import java.io.Serializable;

public class ErrorObject extends BaseStatisticsObject implements Serializable {

    public static final class Content implements Serializable {
        public String name = "";
        public String messageId = "";
        public String errorMsg = "";
        public int httpStatus = 0;
    }

    public Content content;

    public ErrorObject() {
        content = new Content();
    }
}
