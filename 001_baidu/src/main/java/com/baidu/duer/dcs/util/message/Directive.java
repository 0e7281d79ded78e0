package com.baidu.duer.dcs.util.message;

import android.os.Parcel;
import android.os.Parcelable;

import com.baidu.duer.dcs.util.util.LogUtil;
import com.baidu.duer.dcs.util.util.ObjectMapperUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务端（或本地合成）下发的指令：header、按 namespace + name 反序列化的 payload，
 * 以及 payload 的原始 JSON 文本 rawPayload。
 */
public class Directive implements Parcelable {
    private static final String TAG = "Directive";

    public Header header;
    public Payload payload;
    public String rawPayload;
    /**
     * {"header":{...},"payload":{...}}，由 fillJsonObjectDirective 生成
     */
    public JSONObject jsonObjectDirective;

    public Directive() {
    }

    /**
     * The header comes back as the most specific type whose ids were written.
     */
    protected Directive(Parcel in) {
        String namespace = in.readString();
        String name = in.readString();
        String messageId = in.readString();
        String dialogRequestId = in.readString();
        if (dialogRequestId != null) {
            DialogRequestIdHeader dialogRequestIdHeader = new DialogRequestIdHeader(namespace, name, dialogRequestId);
            dialogRequestIdHeader.setMessageId(messageId);
            header = dialogRequestIdHeader;
        } else if (messageId != null) {
            MessageIdHeader messageIdHeader = new MessageIdHeader(namespace, name);
            messageIdHeader.setMessageId(messageId);
            header = messageIdHeader;
        } else {
            header = new Header(namespace, name);
        }
        payload = in.readParcelable(Payload.class.getClassLoader());
        rawPayload = in.readString();
        fillJsonObjectDirective();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(header.getNamespace());
        dest.writeString(header.getName());
        dest.writeString(header instanceof MessageIdHeader ? ((MessageIdHeader) header).getMessageId() : null);
        dest.writeString(header instanceof DialogRequestIdHeader
                ? ((DialogRequestIdHeader) header).getDialogRequestId() : null);
        dest.writeParcelable(payload, flags);
        dest.writeString(rawPayload);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getName() {
        return header.getName();
    }

    public Payload getPayload() {
        return payload;
    }

    /**
     * 由 header 与 payload 生成 jsonObjectDirective；有 rawPayload 时用它作 payload。
     */
    public void fillJsonObjectDirective() {
        ObjectMapperUtil mapper = ObjectMapperUtil.instance();
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("header", new JSONObject(mapper.objectToJson(header)));
            jsonObject.put("payload", new JSONObject(rawPayload != null ? rawPayload : mapper.objectToJson(payload)));
            jsonObjectDirective = jsonObject;
        } catch (JSONException e) {
            LogUtil.ec(TAG, "fillJsonObjectDirective", e);
        }
    }

    @Override
    public String toString() {
        return jsonObjectDirective != null ? jsonObjectDirective.toString()
                : "Directive{header=" + header + ", payload=" + payload + "}";
    }

    public static final Parcelable.Creator<Directive> CREATOR = new Parcelable.Creator<Directive>() {
        @Override
        public Directive createFromParcel(Parcel source) {
            return new Directive(source);
        }

        @Override
        public Directive[] newArray(int size) {
            return new Directive[size];
        }
    };
}
