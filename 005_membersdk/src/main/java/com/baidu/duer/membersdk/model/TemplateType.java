package com.baidu.duer.membersdk.model;

/**
 * 会员列表的模板，FloatItemData.type 取这些名字
 */
public enum TemplateType {
    // 标题
    TITLE,
    // banner
    APK_BANNER,
    // 一行两个的推荐
    APK_RECOMMEND_2,
    // 一行三个的推荐技能
    APK_RECOMMEND_BOT,
    // 会员信息
    APK_VIP,
    // 一行三个的热门IP
    APK_RECOMMEND_IP
}
