package com.baidu.duer.dcs.framework.upload.contact;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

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

import org.json.JSONObject;

public class UploadImpl implements IUpload {

    private static final String TAG = "UploadImpl";

    @Override
    public void uploadPhoneContacts(final String contacts, boolean forceUpload, final IUploadListener uploadListener) {
        LogUtil.icf(TAG, "上传手机联系人contacts = " + contacts);

        if (TextUtils.isEmpty(contacts)) {
            return;
        }

        final Context context = SystemServiceManager.getAppContext();

        //去掉手机联系人前后空格
        final String trimContacts = contacts.trim();

        final long uploadTime = System.currentTimeMillis();
        StatisticsPreferenceUtil.saveUploadContacts(context, System.currentTimeMillis());

        try {
            String lastUpMd5 = UploadPreference.getLastUploadPhoneContacts(context);
            startUploadContact(context,
                    trimContacts,
                    lastUpMd5,
                    "https://xiaodu.baidu.com/saiya/Dcscontacts/upload",
                    forceUpload,
                    new IUploadListener() {
                        @Override
                        public void onSucceed(int status) {
                            if (status != -1) {
                                long lastInsertTime = StatisticsPreferenceUtil.getUploadContacts(context);
                                IDCSStatistics statistics = (IDCSStatistics) Router.instance()
                                        .getComponent(IDCSStatistics.class.getSimpleName());
                                statistics.reportUploadContactInfo(lastInsertTime,
                                        status,
                                        uploadTime,
                                        TextUtils.isEmpty(trimContacts) ? 0 : trimContacts.length());
                                Platform.get().execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        UploadPreference.savePhoneContacts(context, trimContacts);
                                    }
                                });
                            }
                            if (uploadListener != null) {
                                uploadListener.onSucceed(status);
                            }
                        }

                        @Override
                        public void onFailed() {
                            if (uploadListener != null) {
                                uploadListener.onFailed();
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void uploadWechatContacts(final String contacts, final IUploadListener uploadListener) {
        LogUtil.icf(TAG, "上传微信联系人contacts = " + contacts);

        if (TextUtils.isEmpty(contacts)) {
            return;
        }

        final Context context = SystemServiceManager.getAppContext();

        //去掉联系人前后空格
        final String trimContacts = contacts.trim();
        final long uploadTime = System.currentTimeMillis();

        try {
            String lastUpMd5 = UploadPreference.getLastUploadWechatContacts(context);
            startUploadContact(context, contacts,
                    lastUpMd5, "https://xiaodu.baidu.com/saiya/Dcswechat/upload",
                    false, new IUploadListener() {
                        @Override
                        public void onSucceed(int status) {
                            if (status != -1) {
                                long lastInsertTime = StatisticsPreferenceUtil.getUploadContacts(context);
                                IDCSStatistics statistics = (IDCSStatistics) Router.instance()
                                        .getComponent(IDCSStatistics.class.getSimpleName());
                                statistics.reportUploadContactInfo(lastInsertTime, status, uploadTime,
                                        TextUtils.isEmpty(trimContacts) ? 0 : trimContacts.length());
                                UploadPreference.saveWechatContacts(context, trimContacts);
                            }
                            if (uploadListener != null) {
                                uploadListener.onSucceed(status);
                            }
                        }

                        @Override
                        public void onFailed() {
                            if (uploadListener != null) {
                                uploadListener.onFailed();
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startUploadContact(final Context context,
                                    final String trimContacts,
                                    String lastUpMd5,
                                    String url,
                                    boolean forceUpload,
                                    final IUploadListener listener) throws Exception {
        if (trimContacts.equals(lastUpMd5) && !forceUpload) {
            LogUtil.icf(TAG, "停止上传，与上一次的相同");
            listener.onSucceed(-1);
            return;
        }

        JSONObject jsonReq = new JSONObject();
        String ivStr = "<AES_IV_PLACEHOLDER>";
        String keyStr = "<AES_KEY_PLACEHOLDER>";
        byte[] encodebytes = AESUtils.encrypt(ivStr, keyStr, trimContacts.getBytes());
        String encodeString = Base64.encodeToString(encodebytes, Base64.DEFAULT);

        jsonReq.put("contacts", encodeString);
        jsonReq.put("cuid", CommonUtil.getDeviceUniqueID());
        jsonReq.put("device_id", CommonUtil.getDeviceUniqueID());
        jsonReq.put("client_id", OauthSPUtil.get(context, OauthSPUtil.KEY_CLIENT_ID, ""));

        HttpRequestFactory.getHttpAgent().postString(url, jsonReq.toString(), null, new ResponseCallback() {
            @Override
            public void onResponse(IHttpResponse response, int id) {
            }

            @Override
            public IHttpResponse parseNetworkResponse(IHttpResponse response, int id) throws Exception {
                if (!response.isSuccessful()) {
                    return super.parseNetworkResponse(response, id);
                }
                IResponseBody responseBody = response.body();
                if (responseBody == null) {
                    return super.parseNetworkResponse(response, id);
                }
                try {
                    //成功
                    JSONObject jsonres = new JSONObject(responseBody.string());
                    Log.d(TAG, "UploadContact response: " + jsonres.toString());

                    int status = jsonres.optInt("status");
                    if (status != 0) {
                        return super.parseNetworkResponse(response, id);
                    }
                    if (listener != null) {
                        listener.onSucceed(status);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return super.parseNetworkResponse(response, id);
            }

            @Override
            public void onError(CallInterface call, Exception e, int code, int id) {
                LogUtil.icf(TAG, "upload error:" + (e == null ? "null" : e.getLocalizedMessage()));
                if (listener != null) {
                    listener.onFailed();
                }

            }
        });

    }
}
