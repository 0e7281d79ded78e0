/*
 * Contact upload record; its content carries the last insert time, upload state, upload duration
 * and contact count, which reportUploadContactInfo copies in unchanged.
 */
package com.baidu.duer.dcs.statistics.bean;

import java.io.Serializable;

public class UploadContactObject extends BaseStatisticsObject implements Serializable {

    public static final class Content implements Serializable {
        public long lastinserttime;
        public int uploadstate;
        public long uploadtime;
        public long contactlen;
    }

    public Content content;

    public UploadContactObject() {
        content = new Content();
    }
}
