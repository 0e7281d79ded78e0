package com.baidu.duer.membersdk.model;

/**
 * 悬浮框的三种样式：收缩小图、展开大图、dialog
 */
public enum ShowType {
    COLLAPSE,
    EXPAND,
    DIALOG
}
