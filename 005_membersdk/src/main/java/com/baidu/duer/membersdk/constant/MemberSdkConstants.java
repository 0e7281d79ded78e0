/*
 * Holds the keys shared between intents and bot replies, plus the default dialog close time.
 */
package com.baidu.duer.membersdk.constant;

public class MemberSdkConstants {
    //传递的Key--值
    public static final String BOTAPP_OPEN_PARAMS_ACTIVE_INFO = "apk_active_info";
    //表示数据部分
    public static final String MEMBER_DATA_INFO = "member_data_info";
    //默认弹窗关闭时间
    public static final int DEFAULT_DIALOG_CLOSE = 60;

}
