package com.baidu.duer.membersdk.model;

/**
 * 展示参数，由 MemberSdkManager.setShowParameter 解析得到
 */
public class ShowFloatData {
    // 展开状态的大图
    public String expandIcon;
    // 收缩状态的小图
    public String collapseIcon;
    // 无数据时点击浮窗发送的链接
    public String buttonUrl;
    // 展开状态切换为收缩状态的时间(s)
    public int statusChangeTime;
    // dialog 关闭的时间(s)
    public int dialogCloseTime;
    // 首次展示的样式
    public ShowType startStatus;
}
