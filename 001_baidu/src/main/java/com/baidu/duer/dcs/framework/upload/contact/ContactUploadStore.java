package com.baidu.duer.dcs.framework.upload.contact;

import android.content.Context;

import com.baidu.duer.dcs.util.util.PreferenceUtil;

/**
 * 上次上传成功的联系人信息，用于判断本次与上次是否一致
 */
public class ContactUploadStore extends PreferenceUtil {
    private static final String CONTACT_UPLOAD_CONFIG = "contact_upload";

    private static final String KEY_LAST_PHONE_CONTACTS = "last_phone_contacts";
    private static final String KEY_LAST_WECHAT_CONTACTS = "last_wechat_contacts";

    public static String getLastPhoneContacts(Context context) {
        return (String) get(context, CONTACT_UPLOAD_CONFIG, KEY_LAST_PHONE_CONTACTS, "");
    }

    public static void saveLastPhoneContacts(Context context, String contacts) {
        put(context, CONTACT_UPLOAD_CONFIG, KEY_LAST_PHONE_CONTACTS, contacts);
    }

    public static String getLastWechatContacts(Context context) {
        return (String) get(context, CONTACT_UPLOAD_CONFIG, KEY_LAST_WECHAT_CONTACTS, "");
    }

    public static void saveLastWechatContacts(Context context, String contacts) {
        put(context, CONTACT_UPLOAD_CONFIG, KEY_LAST_WECHAT_CONTACTS, contacts);
    }
}
