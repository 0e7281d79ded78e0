package com.baidu.duer.dcs.framework.upload.contact;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.baidu.duer.dcs.components.httpagent.HttpRequestFactory;
import com.baidu.duer.dcs.oauth.api.OauthSPUtil;
import com.baidu.duer.dcs.router.IDCSStatistics;
import com.baidu.duer.dcs.router.Router;
import com.baidu.duer.dcs.statistics.StatisticsPreferenceUtil;
import com.baidu.duer.dcs.util.http.CallInterface;
import com.baidu.duer.dcs.util.http.IHttpResponse;
import com.baidu.duer.dcs.util.http.IResponseBody;
import com.baidu.duer.dcs.util.http.callback.ResponseCallback;
import com.baidu.duer.dcs.util.http.utils.Platform;
import com.baidu.duer.dcs.util.util.AESUtils;
import com.baidu.duer.dcs.util.util.CommonUtil;
import com.baidu.duer.dcs.util.util.LogUtil;
import com.baidu.duer.dcs.util.util.SystemServiceManager;
import com.baidu.duer.dcs.util.http.HttpConfig;

import org.json.JSONObject;

public class ContactUploadImpl implements IUpload {
    private static final String TAG = "UploadImpl";

    /**
     * 用户上传联系人信息中，进行加密的aes秘钥
     */
    private static final String KEY_FOR_ENCODING = "<AES_KEY>";

    /**
     * 用户上传联系人信息中，进行加密的aes向量
     */
    private static final String IV_FOR_ENCODING = "<AES_IV>";


    @Override
    public void uploadPhoneContacts(String list, boolean isFromInit, final IUploadListener listener) {
        LogUtil.dc(TAG, "上传手机联系人contacts = " + list);
        if (TextUtils.isEmpty(list)) {
            return;
        }
        final Context context = SystemServiceManager.getAppContext();
        final String json = list.trim();
        final long uploadStartTime = System.currentTimeMillis();
        StatisticsPreferenceUtil.saveUploadContacts(context, System.currentTimeMillis());
        try {
            uploadContacts(context, json, ContactUploadStore.getLastPhoneContacts(context), HttpConfig.SERVICE_HOST + "/saiya/Dcscontacts/upload", isFromInit, new IUploadListener() {
                @Override
                public void onSucceed(int status) {
                    if (status != -1) {
                        long timeStamp = StatisticsPreferenceUtil.getUploadContacts(context);
                        IDCSStatistics statistics = (IDCSStatistics) Router.instance().getComponent(IDCSStatistics.class.getSimpleName());
                        statistics.reportUploadContactInfo(timeStamp, status, uploadStartTime, TextUtils.isEmpty(json) ? 0 : json.length());

                        Platform.get().execute(new Runnable() {
                            @Override
                            public void run() {
                                ContactUploadStore.saveLastPhoneContacts(context, json);
                            }
                        });
                    }

                    if (listener != null) {
                        listener.onSucceed(status);
                    }
                }

                @Override
                public void onFailed() {
                    if (listener != null) {
                        listener.onFailed();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void uploadWechatContacts(String list, final IUploadListener listener) {
        LogUtil.dc(TAG, "上传微信联系人contacts = " + list);
        if (TextUtils.isEmpty(list)) {
            return;
        }
        final Context context = SystemServiceManager.getAppContext();
        final String json = list.trim();
        final long uploadStartTime = System.currentTimeMillis();
        try {
            uploadContacts(context, json, ContactUploadStore.getLastWechatContacts(context), HttpConfig.SERVICE_HOST + "/saiya/Dcswechat/upload", false,  new IUploadListener() {
                @Override
                public void onSucceed(int status) {
                    if (status != -1) {
                        long timeStamp = StatisticsPreferenceUtil.getUploadContacts(context);
                        IDCSStatistics statistics = (IDCSStatistics) Router.instance().getComponent(IDCSStatistics.class.getSimpleName());
                        statistics.reportUploadContactInfo(timeStamp, status, uploadStartTime, TextUtils.isEmpty(json) ? 0 : json.length());
                        ContactUploadStore.saveLastWechatContacts(context, json);
                    }

                    if (listener != null) {
                        listener.onSucceed(status);
                    }
                }

                @Override
                public void onFailed() {
                    if (listener != null) {
                        listener.onFailed();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 联系人信息上传的核心内容，主要是密文的制作以及网络接口调用
     *
     * @param context        context
     * @param list           联系人信息
     * @param lastUploadInfo 上次上传的信息，用于判断本次与上次上传的数据是否一致
     * @param url            上传联系人的接口地址
     * @param needUpload     为true时，即使与上次相同也进行上传
     * @throws Exception
     */
    private void uploadContacts(final Context context, String list, String lastUploadInfo, String url, boolean needUpload, final IUploadListener listener) throws Exception {

        // 与上次相同且不强制上传时不更新
        if (list.equals(lastUploadInfo) && !needUpload) {
            // 重复的数据直接返回，不进行上传操作
            LogUtil.dc(TAG, "停止上传，与上一次的相同");
            listener.onSucceed(-1);
            return;
        }

        JSONObject jsonObject = new JSONObject();
        byte[] bytes = AESUtils.encrypt(IV_FOR_ENCODING, KEY_FOR_ENCODING, list.getBytes());
        String base64Str = Base64.encodeToString(bytes, Base64.DEFAULT);
        jsonObject.put("contacts", base64Str);
        jsonObject.put("cuid",  CommonUtil.getDeviceUniqueID());
        jsonObject.put("device_id",  CommonUtil.getDeviceUniqueID());
        jsonObject.put("client_id", OauthSPUtil.get(context, "client_id", ""));

        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onError(CallInterface call, Exception e, int code, int id) {
                LogUtil.ic(TAG, "upload error:" + (e == null ? "null" : e.getLocalizedMessage()));
                if (listener != null) {
                    listener.onFailed();
                }
            }

            @Override
            public void onResponse(IHttpResponse response, int id) {

            }

            @Override
            public IHttpResponse parseNetworkResponse(IHttpResponse response, int id) throws Exception {
                if (response.isSuccessful()) {
                    IResponseBody body = response.body();
                    if (body == null) {
                        return super.parseNetworkResponse(response, id);
                    }
                    try {
                        JSONObject object = new JSONObject(body.string());
                        LogUtil.dc(TAG, "UploadContact response: " + object.toString());
                        int status = object.optInt("status");
                        if (status == 0) {
                            if (listener != null) {
                                listener.onSucceed(status);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return super.parseNetworkResponse(response, id);
            }
        };

        HttpRequestFactory.getHttpAgent().postString(url, jsonObject.toString(), null, callback);
    }
}
