package com.baidu.duer.dcs.framework.upload.contact;

public interface IUpload {

    interface IUploadListener {
        void onSucceed(int status);

        void onFailed();
    }

    void uploadPhoneContacts(String list, boolean isFromInit, final IUploadListener listener);

    void uploadWechatContacts(String list, final IUploadListener listener);
}
