package com.baidu.duer.membersdk.model;

import android.text.TextUtils;

import java.util.Arrays;

/**
 * APK_VIP 模板的会员信息，vipIcon 非空表示已是会员
 */
public class MemberInfoData {
    public String vipIcon;
    public String userIcon;
    public String title;
    public String desc;
    public String buttonIcon;
    public String bgImage;
    public String buttonUrl;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MemberInfoData)) {
            return false;
        }
        MemberInfoData other = (MemberInfoData) o;
        return TextUtils.equals(vipIcon, other.vipIcon) && TextUtils.equals(userIcon, other.userIcon)
                && TextUtils.equals(title, other.title) && TextUtils.equals(desc, other.desc)
                && TextUtils.equals(buttonIcon, other.buttonIcon) && TextUtils.equals(bgImage, other.bgImage)
                && TextUtils.equals(buttonUrl, other.buttonUrl);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{vipIcon, userIcon, title, desc, buttonIcon, bgImage, buttonUrl});
    }
}
