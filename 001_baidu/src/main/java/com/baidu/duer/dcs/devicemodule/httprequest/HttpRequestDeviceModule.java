/*
 * Performs HTTP calls on behalf of incoming directives and reports each outcome back as an event.
 * Only the DoHttpRequest directive is accepted; its payload gives method, URL, headers and a text
 * or Base64 body, which is turned into bytes and passed to the shared HTTP agent. The agent's
 * callback then builds either a succeeded event with status, headers and body, or a failed event;
 * both echo the directive's token and go out through the messageSender given at construction. No
 * state is kept between requests.
 */
package com.baidu.duer.dcs.devicemodule.httprequest;

import android.util.Base64;

import com.baidu.duer.dcs.api.BaseDeviceModule;
import com.baidu.duer.dcs.api.IMessageSender;
import com.baidu.duer.dcs.components.httpagent.HttpRequestFactory;
import com.baidu.duer.dcs.devicemodule.httprequest.message.HttpRequestFailedPayload;
import com.baidu.duer.dcs.devicemodule.httprequest.message.HttpRequestPayload;
import com.baidu.duer.dcs.devicemodule.httprequest.message.HttpRequestSucceededPayload;
import com.baidu.duer.dcs.util.http.CallInterface;
import com.baidu.duer.dcs.util.http.IHttpResponse;
import com.baidu.duer.dcs.util.http.IResponseBody;
import com.baidu.duer.dcs.util.http.callback.SimpleCallback;
import com.baidu.duer.dcs.util.message.ClientContext;
import com.baidu.duer.dcs.util.message.Directive;
import com.baidu.duer.dcs.util.message.Event;
import com.baidu.duer.dcs.util.message.HandleDirectiveException;
import com.baidu.duer.dcs.util.message.MessageIdHeader;
import com.baidu.duer.dcs.util.util.CommonUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class HttpRequestDeviceModule extends BaseDeviceModule {

    private final IMessageSender messageSender;

    public HttpRequestDeviceModule(IMessageSender messageSender) {
        super(ApiConstants.NAMESPACE);
        this.messageSender = messageSender;
    }

    @Override
    public ClientContext clientContext() {
        // Returns null: this module reports no context of its own.
        return null;
    }

    @Override
    public void release() {
    }




    @Override
    public void handleDirective(Directive directive) throws HandleDirectiveException {
        // Dispatch is by directive name only; any other name raises UNSUPPORTED_OPERATION.
        if (directive.getName().equals(ApiConstants.Directives.DoHttpRequest.NAME)) {
            handleDoHttpRequestDirective(directive);
        } else  {
            throw new HandleDirectiveException(HandleDirectiveException.ExceptionType.UNSUPPORTED_OPERATION,
                    "No device to handle the directive");
        }
    }

    @Override
    public HashMap<String, Class<?>> supportPayload() {
        // Key is namespace and directive name joined with no separator, e.g.
        // "ai.dueros.device_interface.httpDoHttpRequest", paired with HttpRequestPayload;
        // handleDoHttpRequestDirective casts the payload to that class, so the two must agree.
        HashMap<String, Class<?>> hashMap = new HashMap<String, Class<?>>();
        try {
            hashMap.put(
                    getNameSpace() + ApiConstants.Directives.DoHttpRequest.NAME,
                    HttpRequestPayload.class);
        } catch (Exception e) {
            // Fallback key resolves to the same string as above, since ApiConstants.NAME is also
            // "DoHttpRequest".
            hashMap.put(getNameSpace() + ApiConstants.NAME, HttpRequestPayload.class);
        }

        return hashMap;
    }

    private void handleDoHttpRequestDirective(Directive directive) {
        final HttpRequestPayload payload = (HttpRequestPayload) directive.getPayload();
        String dataType = payload.body.dataType;
        String data = payload.body.data;
        byte[] bytes = null;
        // TEXT sends the string's bytes in the platform default charset; BASE64_ENCODED_BINARY
        // sends the decoded bytes. Any other value leaves bytes null, and a null dataType makes
        // the String switch throw NullPointerException.
        switch (dataType) {
            case "TEXT":
                bytes = payload.body.data.getBytes();
                break;
            case "BASE64_ENCODED_BINARY":
                bytes = Base64.decode(data,Base64.DEFAULT);
                break;
        }

        HttpRequestFactory.getHttpAgent().simpleRequest(payload.method, payload.url, payload.headers, bytes, new SimpleCallback() {
            @Override
            public void onResponse(IHttpResponse response) {
                sendRequestSucceeded(response, payload);
            }

            @Override
            public void onFailure(CallInterface call, Exception e) {
                sendRequestFailed(call, e, payload);
            }

            // A cancelled request sends no event, so nothing is reported for its token.
            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * If reading the body fails, a failed event is sent instead and no success event follows.
     */
    private void sendRequestSucceeded(IHttpResponse response, HttpRequestPayload payload) {
        HttpRequestSucceededPayload succeededPayload = new HttpRequestSucceededPayload();
        succeededPayload.token = payload.token;
        succeededPayload.code = String.valueOf(response.code());
        succeededPayload.headers = response.headers();
        succeededPayload.body = new HttpRequestSucceededPayload.Body();
        IResponseBody body = response.body();
        String contentType = response.header("Content-Type");
        String bodyStr = null;
        // Body counts as text when Content-Type, lowercased, mentions a charset, any text/ type or
        // application/json; e.g. "application/json; charset=UTF-8" is TEXT, while "image/png" or a
        // missing header goes to Base64.
        if (contentType != null && (contentType.toLowerCase().contains("charset")
                                 || contentType.toLowerCase().contains("text/")
                                 || contentType.toLowerCase().contains("application/json"))) {
            succeededPayload.body.dataType = "TEXT";
            try {
                bodyStr = body.string();
            } catch (IOException e) {
                e.printStackTrace();
                // call is null here because the failure comes from reading the body, not from the
                // request.
                sendRequestFailed(null, e, payload);
                return;
            }
        } else {//base64
            succeededPayload.body.dataType = "BASE64_ENCODED_BINARY";
            InputStream inputStream = null;
            try {
                inputStream = body.byteStream();
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // Copies the stream in 2048-byte chunks until read returns -1, so the whole body
                // sits in memory before encoding.
                byte[] buffer = new byte[2048];
                int len = 0;
                while (-1 != (len = inputStream.read(buffer))) {
                    byteArrayOutputStream.write(buffer, 0, len);
                }
                // Base64.DEFAULT wraps output with line breaks, the same flag used to decode the
                // request body.
                bodyStr = Base64.encodeToString(byteArrayOutputStream.toByteArray(),Base64.DEFAULT);
            } catch (IOException e) {
                sendRequestFailed(null, e, payload);
                return;
            } finally {
                CommonUtil.closeQuietly(inputStream);
            }
        }
        succeededPayload.body.data = bodyStr;
        MessageIdHeader header = new MessageIdHeader(ApiConstants.NAMESPACE,
                ApiConstants.Events.HttpRequestSucceeded.NAME);
        messageSender.sendEvent(new Event(header, succeededPayload), null);
    }



    /**
     * Reason is always OTHER; errorMessage is the exception's toString, its class name plus
     * message. The call argument is not read, so null is accepted.
     */
    private void sendRequestFailed(CallInterface call, Exception e, HttpRequestPayload payload) {
        HttpRequestFailedPayload failedPayload = new HttpRequestFailedPayload();
        failedPayload.token = payload.token;
        failedPayload.reason = "OTHER";
        failedPayload.errorMessage = e.toString();

        MessageIdHeader header = new MessageIdHeader(ApiConstants.NAMESPACE,
                ApiConstants.Events.HttpRequestFailed.NAME);
        messageSender.sendEvent(new Event(header, failedPayload), null);
    }


}
