/*
 * Fetches an image with an HTTP GET and hands the decoded bitmap to a caller-supplied callback.
 * The request goes through the shared HTTP agent. The response body is read fully into memory,
 * decoded with BitmapFactory, and delivered from inside the agent's response callback.
 */
package com.baidu.duer.dcs.oauth.api.passport;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.baidu.duer.dcs.components.httpagent.HttpRequestFactory;
import com.baidu.duer.dcs.util.http.CallInterface;
import com.baidu.duer.dcs.util.http.IHttpResponse;
import com.baidu.duer.dcs.util.http.callback.SimpleCallback;
import com.baidu.duer.dcs.util.util.CommonUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class ImageDownloadTask {
    public interface ImageCallback {
        void onResponse(Bitmap bitmap);
    }

    /**
     * Only a successful response whose body reads without error reaches callback. Failures,
     * cancels, non-success statuses and exceptions all return without calling it.
     */
    public void download(String url, final ImageCallback callback) {
        HttpRequestFactory.getHttpAgent()
          .simpleRequest("GET", url, null, null, new SimpleCallback() {
              @Override
              public void onFailure(CallInterface call, Exception e) {
              }

              @Override
              public void onResponse(IHttpResponse response) {
                  if (response.isSuccessful()) {
                      InputStream in = null;
                      try {
                          in = response.body().byteStream();
                          ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                          // Reads in 1024-byte chunks until read returns -1. A 2500-byte body
                          // takes three reads (1024, 1024, 452) before the end of the stream.
                          byte[] buffer = new byte[1024];
                          int length = 0;
                          while ((length = in.read(buffer)) != -1) {
                              byteArrayOutputStream.write(buffer, 0, length);
                          }
                          byteArrayOutputStream.close();
                          in.close();
                          byte[] bb = byteArrayOutputStream.toByteArray();
                          // decodeByteArray returns null for bytes it cannot decode, so callback
                          // may receive null.
                          Bitmap bitmap = BitmapFactory.decodeByteArray(bb, 0, bb.length);
                          callback.onResponse(bitmap);
                      } catch (Exception e) {
                          e.printStackTrace();
                      } finally {
                          // Closes the stream again when an exception skipped the explicit close
                          // above.
                          CommonUtil.closeQuietly(in);
                      }

                  }
              }

              @Override
              public void onCancel() {
              }
          });
    }
}
