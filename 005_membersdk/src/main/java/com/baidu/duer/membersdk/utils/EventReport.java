package com.baidu.duer.membersdk.utils;

/**
 * 浮窗的上报：链接点击和统计事件交给宿主设置的 EventListener，
 * 宿主把链接点击发给 bot（bot 再以 member_data_info 意图回传会员数据，见 MemberSdkManager.handleIntent）
 */
public class EventReport {
    private static final String TAG = "EventReport";

    public interface EventListener {
        void onLinkClicked(String url);

        void onAnalyticsEvent(String eventId, String type, String name, String label);
    }

    private static volatile EventListener sListener;

    public static void setEventListener(EventListener listener) {
        sListener = listener;
    }

    public static void sendLinkClicked(String url) {
        LogUtils.i(TAG, "sendLinkClicked " + url);
        EventListener listener = sListener;
        if (listener != null) {
            listener.onLinkClicked(url);
        } else {
            LogUtils.e(TAG + " no EventListener set, link dropped: " + url);
        }
    }

    public static void addAnalyticsEvent(String eventId, String type, String name, String label) {
        LogUtils.i(TAG, "addAnalyticsEvent " + eventId + " " + type + " " + name + " " + label);
        EventListener listener = sListener;
        if (listener != null) {
            listener.onAnalyticsEvent(eventId, type, name, label);
        }
    }
}
