/*
 * Holds statistics action names and event keys. The five action names are final. EVENT_ID and the
 * event name fields are mutable static strings, so any code can reassign them at runtime.
 */
package com.baidu.duer.membersdk.constant;

public class StatisticConstants {
    public static final String SHOW = "show";
    public static final String CLICK = "click";
    public static final String QUERY = "query";
    public static final String PLAY = "play";
    public static final String SLIDE = "slide";
    /**
     * Not final, unlike the action names above, so every later reader sees a reassigned value.
     */
    public static String EVENT_ID = "5409";
    public static String DIALOG_STATUS_SHOW_EVENT = "dialog_status_show_event";
    public static String EXPEND_STATUS_SHOW_EVENT = "expend_status_show_event";
    public static String COLLAPSE_STATUS_SHOW_EVENT = "collapse_status_show_event";
    public static String EXPEND_STATUS_CLICK_EVENT = "expend_status_click_event";
    public static String COLLAPSE_STATUS_CLICK_EVENT = "collapse_status_click_event";
    public static String MEMBER_LIST_ITEM_CLICK = "member_list_item_click";
}
