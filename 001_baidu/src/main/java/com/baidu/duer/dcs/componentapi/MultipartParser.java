package com.baidu.duer.dcs.componentapi;

import android.os.Handler;

import com.baidu.duer.dcs.api.IDirectiveIntercepter;
import com.baidu.duer.dcs.util.StatisticsHelper;
import com.baidu.duer.dcs.util.decoder.IDecoder;
import com.baidu.duer.dcs.util.dispatcher.AudioData;
import com.baidu.duer.dcs.util.mediaplayer.DcsStream;
import com.baidu.duer.dcs.util.message.DcsResponseBody;
import com.baidu.duer.dcs.util.message.Directive;
import com.baidu.duer.dcs.util.util.LogUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * 解析服务端的 multipart 回复（boundary 取自 content-type 头）：
 * Content-Type 为 json 的部分是一条指令 {"directive":{header,payload}}，交给 onResponseBody；
 * 其余部分是音频（mp3），以去掉尖括号的 Content-ID 交给 onAudioData，并在本线程边收边解码。
 * 解析失败与解码错误在主线程回调。
 */
public class MultipartParser {
    private static final String TAG = "MultipartParser";

    private final IDecoder decoder;
    private final Handler handler;
    private final boolean needStatistics;
    private final IMultipartParserListener listener;
    private IDirectiveIntercepter intercepter;
    private volatile boolean asrParseSuccess;
    private int audioIndex;

    public MultipartParser(IDecoder decoder, Handler handler, boolean needStatistics,
                           IMultipartParserListener listener) {
        this.decoder = decoder;
        this.handler = handler;
        this.needStatistics = needStatistics;
        this.listener = listener;
    }

    public void setDirectiveIntercepter(IDirectiveIntercepter intercepter) {
        this.intercepter = intercepter;
    }

    /**
     * 识别请求的回复是否完整解析（每一部分都解析成功）
     */
    public boolean isAsrParseSuccess() {
        return asrParseSuccess;
    }

    /**
     * 读到 multipart 结束或流结束；没有 multipart 的回复（如 204）不含指令
     */
    public void parseUpLinkResponse(HttpResponse httpResponse, boolean isAsr) throws IOException {
        String boundary = boundary(httpResponse.headers.get("content-type"));
        boolean success = true;
        boolean complete = boundary == null;
        try {
            if (boundary == null) {
                return;
            }
            InputStream in = new BufferedInputStream(httpResponse.body);
            byte[] delimiter = ("\r\n--" + boundary).getBytes("UTF-8");
            // 第一个分隔行前面没有 CRLF
            String line = readLine(in);
            while (line != null && !line.equals("--" + boundary)) {
                line = readLine(in);
            }
            while (line != null) {
                Map<String, String> headers = readHeaders(in);
                InputStream part = new PartInputStream(in, delimiter);
                String contentType = headers.get("content-type");
                if (contentType != null && contentType.contains("json")) {
                    success &= parseDirective(part);
                } else {
                    parseAudio(headers.get("content-id"), part);
                }
                drain(part);
                // 分隔符后是 "--"（结束）或 CRLF（下一部分）
                line = readLine(in);
                if (line == null || line.startsWith("--")) {
                    complete = line != null;
                    break;
                }
            }
        } finally {
            asrParseSuccess = isAsr && success && complete;
            listener.onClose();
        }
    }

    private boolean parseDirective(InputStream part) throws IOException {
        final String json = new String(readAll(part), "UTF-8");
        DcsResponseBody responseBody;
        try {
            responseBody = DcsResponseBody.parse(json);
        } catch (IOException e) {
            LogUtil.ec(TAG, "parse directive failed: " + json, e);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onParseFailed(json);
                }
            });
            return false;
        }
        Directive directive = responseBody.getDirective();
        if (needStatistics) {
            StatisticsHelper.getInstance().setStatisticsDuerResultT(responseBody);
        }
        if (directive != null && intercepter != null && intercepter.onInterceptDirective(directive)) {
            LogUtil.dc(TAG, "directive intercepted: " + directive.getName());
            return true;
        }
        listener.onResponseBody(responseBody);
        return true;
    }

    private void parseAudio(String contentId, InputStream part) {
        String id = contentId == null ? "" : contentId.replace("<", "").replace(">", "");
        DcsStream dcsStream = new DcsStream();
        listener.onAudioData(new AudioData(id, dcsStream));
        try {
            decoder.decode(new WrapInputStream(part, ++audioIndex), dcsStream);
        } catch (final IOException e) {
            LogUtil.ec(TAG, "decode " + id, e);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onAudioException(e.getMessage());
                }
            });
        }
    }

    private static String boundary(String contentType) {
        if (contentType == null) {
            return null;
        }
        for (String param : contentType.split(";")) {
            String[] pair = param.trim().split("=", 2);
            if (pair.length == 2 && pair[0].trim().equalsIgnoreCase("boundary")) {
                return pair[1].trim().replace("\"", "");
            }
        }
        return null;
    }

    /**
     * 部分头，键为小写
     */
    private static Map<String, String> readHeaders(InputStream in) throws IOException {
        Map<String, String> headers = new HashMap<>();
        for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
        }
        return headers;
    }

    /**
     * 一行（不含 CRLF），流结束时为 null
     */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c = in.read();
        if (c == -1) {
            return null;
        }
        while (c != -1 && c != '\n') {
            line.write(c);
            c = in.read();
        }
        String text = line.toString("UTF-8");
        return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void drain(InputStream in) throws IOException {
        byte[] buffer = new byte[1024];
        while (in.read(buffer) != -1) {
            // 解码被打断时丢弃该部分余下的音频
        }
    }

    /**
     * 一个部分的内容：读到分隔符（CRLF--boundary）为止，分隔符被读掉
     */
    private static class PartInputStream extends InputStream {
        private final InputStream in;
        private final byte[] delimiter;
        private boolean ended;

        PartInputStream(InputStream in, byte[] delimiter) {
            this.in = in;
            this.delimiter = delimiter;
        }

        @Override
        public int read() throws IOException {
            if (ended) {
                return -1;
            }
            int c = in.read();
            if (c == -1) {
                ended = true;
                return -1;
            }
            if (c != (delimiter[0] & 0xFF)) {
                return c;
            }
            in.mark(delimiter.length);
            for (int i = 1; i < delimiter.length; i++) {
                if (in.read() != (delimiter[i] & 0xFF)) {
                    in.reset();
                    return c;
                }
            }
            ended = true;
            return -1;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            if (length == 0) {
                return 0;
            }
            int count = 0;
            while (count < length) {
                int c = read();
                if (c == -1) {
                    break;
                }
                buffer[offset + count++] = (byte) c;
                if (in.available() == 0) {
                    break;
                }
            }
            return count == 0 ? -1 : count;
        }
    }

    public interface IMultipartParserListener {
        void onClose();

        void onAudioException(String audioException);

        void onResponseBody(DcsResponseBody dcsResponseBody);

        void onAudioData(AudioData audioData);

        void onParseFailed(String errorMessage);
    }
}
