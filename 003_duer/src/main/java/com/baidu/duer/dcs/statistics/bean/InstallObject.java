/*
 * Install record whose content is empty, so only the shared base fields are sent.
 */
package com.baidu.duer.dcs.statistics.bean;

import java.io.Serializable;

public class InstallObject extends BaseStatisticsObject implements Serializable {

    public static final class Content implements Serializable {
    }

    public Content content;

    public InstallObject() {
        content = new Content();
    }
}
