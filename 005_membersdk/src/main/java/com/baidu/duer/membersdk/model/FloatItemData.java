package com.baidu.duer.membersdk.model;

import android.text.TextUtils;

import java.util.Arrays;

/**
 * 会员列表的一项，type 为 TemplateType 的名字；同一堆数据不刷新列表，所以按内容比较
 */
public class FloatItemData {
    public String type;
    public String vipIcon;
    public String desc;
    public String imageUrl;
    public String clickUrl;
    // 统计上报用的序号
    public int index;
    // APK_VIP 模板的会员信息
    public MemberInfoData userInfo;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FloatItemData)) {
            return false;
        }
        FloatItemData other = (FloatItemData) o;
        return index == other.index && TextUtils.equals(type, other.type)
                && TextUtils.equals(vipIcon, other.vipIcon) && TextUtils.equals(desc, other.desc)
                && TextUtils.equals(imageUrl, other.imageUrl) && TextUtils.equals(clickUrl, other.clickUrl)
                && (userInfo == null ? other.userInfo == null : userInfo.equals(other.userInfo));
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{type, vipIcon, desc, imageUrl, clickUrl, index, userInfo});
    }
}
