package standin;

import com.baidu.duer.dcs.util.http.HttpConfig;
import com.baidu.duer.dcs.util.util.LogUtil;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Stand-in for the assistant's cloud and its web services: sign-in tokens, the passport sign-in
 * service (login, QR-code login) behind the com.baidu.sapi2 stand-in, the event and voice posts of
 * the ACL and DCS links (answers: {@link Assistant}), the DCS directives downchannel and ping, the
 * contacts upload, smart home, the behaviour-log upload and the online TTS settings. It runs on
 * 127.0.0.1 at a port chosen at start, answers each request from what it received, and keeps
 * every request for tests to see ({@link #takeRequest}).
 * <p>
 * To add an endpoint: write a method {@code void name(Received request, HttpExchange exchange)}
 * that answers with {@link #answer} or {@link #answerJson}, and give its path a line in
 * {@link #dispatch}.
 */
public class StandInServer {
    private static final String TAG = "StandInServer";
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * Token lifetime given out, in seconds (30 days).
     */
    private static final String EXPIRES_IN = "2592000";
    private static final String BOUNDARY = "standin-boundary";
    /**
     * The AES key and IV of the contacts upload, as ContactUploadImpl has them.
     */
    private static final String CONTACTS_KEY = "<AES_KEY>";
    private static final String CONTACTS_IV = "<AES_IV>";

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, BlockingQueue<Received>> received = new ConcurrentHashMap<>();
    /**
     * QR login channels: channel id to its state.
     */
    private final Map<String, JSONObject> qrChannels = new ConcurrentHashMap<>();
    private final CountDownLatch stopped = new CountDownLatch(1);
    private final BlockingQueue<List<String>> nextDirectives = new LinkedBlockingQueue<>();

    private StandInServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    Received request = new Received(exchange);
                    queue(request.path).add(request);
                    dispatch(request, exchange);
                } catch (Exception e) {
                    LogUtil.ec(TAG, "handle " + exchange.getRequestURI(), e);
                    answerJson(exchange, 500, error(500, String.valueOf(e)));
                } finally {
                    exchange.close();
                }
            }
        });
        server.setExecutor(executor);
    }

    public static StandInServer start() throws IOException {
        StandInServer standInServer = new StandInServer();
        standInServer.server.start();
        return standInServer;
    }

    /**
     * e.g. "http://127.0.0.1:40123"
     */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Points every endpoint and host of HttpConfig at this server.
     */
    public void pointSdkHere() {
        String url = url();
        HttpConfig.setDCSEndpoint(url);
        HttpConfig.setACLEndpoint(url);
        HttpConfig.API_HOST = url;
        HttpConfig.SERVICE_HOST = url;
        HttpConfig.CES_HOST = url;
        HttpConfig.CES_IP_HOST = url;
        HttpConfig.DEVICE_API_HOST = url;
        HttpConfig.URL_STATISTICS = url + "/saiya/log";
    }

    public void stop() {
        stopped.countDown();
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * The oldest request received on this path (not yet taken), waiting up to timeoutMs; null if
     * none came.
     */
    public Received takeRequest(String path, long timeoutMs) throws InterruptedException {
        return queue(path).poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    /**
     * The next event (text, voice or other, on any event path) is answered with these directives
     * ({"directive":{"header":..,"payload":..}} each, sent as they are) instead of its own answer;
     * each call answers one event.
     */
    public void enqueueDirectives(String... directives) {
        nextDirectives.add(Arrays.asList(directives));
    }

    private BlockingQueue<Received> queue(String path) {
        BlockingQueue<Received> queue = received.get(path);
        if (queue == null) {
            received.putIfAbsent(path, new LinkedBlockingQueue<Received>());
            queue = received.get(path);
        }
        return queue;
    }

    /**
     * One line per endpoint path.
     */
    private void dispatch(Received request, HttpExchange exchange) throws IOException, JSONException {
        String path = request.path;
        if (path.equals("/device/oauthByClientId")) {
            tokenByClientId(request, exchange);
        } else if (path.equals("/device/oauthByCookie")) {
            tokenByCookie(request, exchange);
        } else if (path.equals("/v2/asr")) {
            aclVoice(request, exchange);
        } else if (path.equals("/v2/events")) {
            aclEvent(request, exchange);
        } else if (path.equals("/dcs/v1/events")) {
            dcsEvent(request, exchange);
        } else if (path.equals("/passport/login")) {
            passportLogin(request, exchange);
        } else if (path.equals("/passport/qrcode")) {
            qrCode(request, exchange);
        } else if (path.equals("/passport/qrcode/image")) {
            qrCodeImage(request, exchange);
        } else if (path.equals("/passport/qrcode/status")) {
            qrCodeStatus(request, exchange);
        } else if (path.equals("/dcs/v1/directives")) {
            directives(request, exchange);
        } else if (path.equals("/dcs/v1/ping")) {
            ping(request, exchange);
        } else if (path.equals("/saiya/Dcscontacts/upload")) {
            contacts(request, exchange);
        } else if (path.equals("/saiya/Dcswechat/upload")) {
            contacts(request, exchange);
        } else if (path.equals("/saiya/smarthome/devicelist")) {
            deviceList(request, exchange);
        } else if (path.equals("/saiya/smarthome/scenelist")) {
            sceneList(request, exchange);
        } else if (path.equals("/saiya/smarthome/devicedelete")) {
            deviceDelete(request, exchange);
        } else if (path.equals("/saiya/log")) {
            behaviourLog(request, exchange);
        } else if (path.equals("/saiya/device/updateTTSInfoByToken")) {
            updateTtsInfo(request, exchange);
        } else {
            answerJson(exchange, 404, error(404, "no endpoint " + path));
        }
    }

    // ---------------------------------------------------------------- sign-in

    /**
     * POST {"cuid","client_id","code"}: a token of the device, computed from them.
     */
    private void tokenByClientId(Received request, HttpExchange exchange) throws IOException, JSONException {
        JSONObject body = request.json();
        if (!"POST".equals(request.method) || body == null) {
            answerJson(exchange, 400, error(400, "POST a JSON body"));
            return;
        }
        String clientId = body.optString("client_id");
        String code = body.optString("code");
        if (clientId.isEmpty() || code.isEmpty() || body.optString("cuid").isEmpty()) {
            answerJson(exchange, 200, error(1, "cuid, client_id and code are required"));
            return;
        }
        answerJson(exchange, 200, token(clientId + "|" + body.optString("cuid") + "|" + code, "basic"));
    }

    /**
     * A signed-in user's token, by the user's Cookie: GET with client_id in the query, or POST
     * {"cuid","client_id","scope"}.
     */
    private void tokenByCookie(Received request, HttpExchange exchange) throws IOException, JSONException {
        String cookie = request.header("Cookie");
        String clientId;
        String scope = "basic";
        if ("GET".equals(request.method)) {
            clientId = request.queryParam("client_id");
        } else {
            JSONObject body = request.json();
            if (body == null) {
                answerJson(exchange, 400, error(400, "POST a JSON body"));
                return;
            }
            clientId = body.optString("client_id");
            scope = body.optString("scope", scope);
        }
        if (cookie == null || cookie.trim().isEmpty() || clientId == null || clientId.isEmpty()) {
            answerJson(exchange, 200, error(1, "Cookie and client_id are required"));
            return;
        }
        answerJson(exchange, 200, token(clientId + "|" + cookie, scope));
    }

    private static JSONObject token(String grant, String scope) throws JSONException {
        JSONObject data = new JSONObject();
        data.put("access_token", "tk." + md5(grant.getBytes(UTF8)).toLowerCase());
        data.put("expires_in", EXPIRES_IN);
        data.put("scope", scope);
        return new JSONObject().put("status", 0).put("data", data);
    }

    // ---------------------------------------------------------------- passport (com.baidu.sapi2 stand-in)

    /**
     * POST {"username","password","login_type"}: the user's session, {"bduss"}. Any non-empty name
     * and password sign in.
     */
    private void passportLogin(Received request, HttpExchange exchange) throws IOException, JSONException {
        JSONObject body = request.json();
        if (body == null || body.optString("username").isEmpty() || body.optString("password").isEmpty()) {
            answerJson(exchange, 200, error(1, "用户名或密码为空"));
            return;
        }
        JSONObject data = new JSONObject().put("bduss", bduss(body.getString("username")));
        answerJson(exchange, 200, new JSONObject().put("status", 0).put("data", data));
    }

    private static String bduss(String username) {
        return "bduss." + md5(("user|" + username).getBytes(UTF8)).toLowerCase();
    }

    /**
     * POST {"client_id"}: a new QR login channel, {"channel_id","image_url"}; it waits for a phone
     * to scan and confirm ({@link #scanQrCode}, {@link #confirmQrLogin}).
     */
    private void qrCode(Received request, HttpExchange exchange) throws IOException, JSONException {
        JSONObject body = request.json();
        if (body == null || body.optString("client_id").isEmpty()) {
            answerJson(exchange, 200, error(1, "client_id is required"));
            return;
        }
        String channelId = "ch." + md5((body.getString("client_id") + "|" + qrChannels.size() + "|"
                + System.nanoTime()).getBytes(UTF8)).toLowerCase();
        qrChannels.put(channelId, new JSONObject().put("state", "waiting"));
        JSONObject data = new JSONObject().put("channel_id", channelId)
                .put("image_url", url() + "/passport/qrcode/image?channel_id=" + channelId);
        answerJson(exchange, 200, new JSONObject().put("status", 0).put("data", data));
    }

    /**
     * GET ?channel_id=: the channel's QR image, a PNG.
     */
    private void qrCodeImage(Received request, HttpExchange exchange) throws IOException {
        String channelId = request.queryParam("channel_id");
        if (channelId == null || !qrChannels.containsKey(channelId)) {
            answerJson(exchange, 404, error(404, "no such QR channel"));
            return;
        }
        answer(exchange, 200, "image/png", qrImage(channelId));
    }

    /**
     * GET ?channel_id=: {"state":"waiting"|"scanned"|"confirmed"}, with the user's "bduss" once
     * confirmed.
     */
    private void qrCodeStatus(Received request, HttpExchange exchange) throws IOException, JSONException {
        JSONObject data = qrChannels.get(String.valueOf(request.queryParam("channel_id")));
        if (data == null) {
            answerJson(exchange, 200, error(1, "二维码已失效"));
            return;
        }
        answerJson(exchange, 200, new JSONObject().put("status", 0).put("data", data));
    }

    /**
     * The phone scans the QR code of the channel.
     */
    public void scanQrCode(String channelId) throws JSONException {
        qrChannels.put(channelId, new JSONObject().put("state", "scanned"));
    }

    /**
     * The phone's user confirms the login of the channel.
     */
    public void confirmQrLogin(String channelId, String username) throws JSONException {
        qrChannels.put(channelId, new JSONObject().put("state", "confirmed").put("bduss", bduss(username)));
    }

    /**
     * 21 x 21 black or white modules of 8 px, from the MD5 of the channel and the row: an 8-bit
     * grey PNG.
     */
    static byte[] qrImage(String channelId) throws IOException {
        int size = 21 * 8;
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        DeflaterOutputStream deflater = new DeflaterOutputStream(pixels);
        for (int y = 0; y < size; y++) {
            byte[] row = md5raw((channelId + "|" + y / 8).getBytes(UTF8));
            deflater.write(0);
            for (int x = 0; x < size; x++) {
                int module = x / 8;
                deflater.write((row[module / 8] >> (module % 8) & 1) == 1 ? 0 : 255);
            }
        }
        deflater.close();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        pngChunk(png, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).array());
        pngChunk(png, "IDAT", pixels.toByteArray());
        pngChunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void pngChunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        DataOutputStream out = new DataOutputStream(png);
        byte[] name = type.getBytes(UTF8);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.writeInt(data.length);
        out.write(name);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }

    // ---------------------------------------------------------------- events and voice

    /**
     * ACL voice: multipart/form-data with "dcs_data" (the ACL request stream) and "audio" (16 kHz
     * mono PCM16). Answer: one line {"results_recognition":[text]}, "\n", then the raw HTTP/1.1
     * answer to the event.
     */
    private void aclVoice(Received request, HttpExchange exchange) throws IOException, JSONException {
        if (!authorized(request, exchange)) {
            return;
        }
        JSONObject metadata = null;
        byte[] audio = null;
        for (Multipart.Part part : Multipart.parse(request.body, Multipart.boundary(request.header("Content-Type")))) {
            if ("dcs_data".equals(part.name())) {
                metadata = Multipart.requestStreamMetadata(part.body);
            } else if ("audio".equals(part.name())) {
                audio = part.body;
            }
        }
        if (!isEvent(metadata) || audio == null) {
            answerJson(exchange, 400, error(400, "dcs_data with an event and audio are required"));
            return;
        }
        String text = Assistant.recognize(audio);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write((new JSONObject().put("results_recognition", new JSONArray().put(text)) + "\n").getBytes(UTF8));
        body.write(rawHttp(answerParts(metadata, text)));
        answer(exchange, 200, "application/octet-stream", body.toByteArray());
    }

    /**
     * ACL event: the body is the ACL request stream; the answer its raw HTTP/1.1 answer.
     */
    private void aclEvent(Received request, HttpExchange exchange) throws IOException, JSONException {
        if (!authorized(request, exchange)) {
            return;
        }
        JSONObject metadata = Multipart.requestStreamMetadata(request.body);
        if (!isEvent(metadata)) {
            answerJson(exchange, 400, error(400, "a metadata part with an event is required"));
            return;
        }
        answer(exchange, 200, "application/octet-stream", rawHttp(answerParts(metadata, null)));
    }

    /**
     * DCS event: multipart/form-data with "metadata" and, for voice, "audio" parts; answered with
     * multipart/related directives, or 204.
     */
    private void dcsEvent(Received request, HttpExchange exchange) throws IOException, JSONException {
        if (!authorized(request, exchange)) {
            return;
        }
        List<Multipart.Part> parts = Multipart.parse(request.body, Multipart.boundary(request.header("Content-Type")));
        ByteArrayOutputStream audio = new ByteArrayOutputStream();
        for (Multipart.Part part : parts) {
            if ("audio".equals(part.name())) {
                audio.write(part.body);
            }
        }
        JSONObject metadata = Multipart.metadata(parts);
        if (!isEvent(metadata)) {
            answerJson(exchange, 400, error(400, "a metadata part with an event is required"));
            return;
        }
        List<Multipart.Part> answer = answerParts(metadata,
                audio.size() == 0 ? null : Assistant.recognize(audio.toByteArray()));
        if (answer.isEmpty()) {
            answer(exchange, 204, null, new byte[0]);
        } else {
            answer(exchange, 200, "multipart/related; boundary=" + BOUNDARY, Multipart.write(answer, BOUNDARY));
        }
    }

    private static boolean isEvent(JSONObject metadata) {
        JSONObject event = metadata == null ? null : metadata.optJSONObject("event");
        return event != null && event.optJSONObject("header") != null
                && !event.optJSONObject("header").optString("name").isEmpty();
    }

    private List<Multipart.Part> answerParts(JSONObject metadata, String recognized) throws JSONException {
        List<String> directives = nextDirectives.poll();
        if (directives == null) {
            return Assistant.answer(metadata, recognized);
        }
        List<Multipart.Part> parts = new ArrayList<>();
        for (String directive : directives) {
            parts.add(Multipart.Part.json(directive));
        }
        return parts;
    }

    /**
     * An HTTP/1.1 answer as bytes: 200 with the multipart directives, or 204 without any.
     */
    private static byte[] rawHttp(List<Multipart.Part> parts) throws IOException {
        if (parts.isEmpty()) {
            return "HTTP/1.1 204 No Content\r\nContent-Length: 0\r\n\r\n".getBytes(UTF8);
        }
        byte[] body = Multipart.write(parts, BOUNDARY);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: multipart/related; boundary=" + BOUNDARY
                + "\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes(UTF8));
        out.write(body);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- DCS

    /**
     * GET with a Bearer token: the downchannel answers 200 at once and stays open until the
     * client leaves or the server stops.
     */
    private void directives(Received request, HttpExchange exchange) throws IOException {
        if (!authorized(request, exchange)) {
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "multipart/related; boundary=directives");
        exchange.sendResponseHeaders(200, 0);
        exchange.getResponseBody().flush();
        try {
            stopped.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void ping(Received request, HttpExchange exchange) throws IOException {
        if (authorized(request, exchange)) {
            answer(exchange, 200, null, new byte[0]);
        }
    }

    /**
     * Answers 401 unless the request has "Authorization: Bearer <token>".
     */
    private boolean authorized(Received request, HttpExchange exchange) throws IOException {
        String authorization = request.header("Authorization");
        if (authorization != null && authorization.startsWith("Bearer ")
                && !authorization.substring("Bearer ".length()).trim().isEmpty()) {
            return true;
        }
        answerJson(exchange, 401, error(401, "Bearer token required"));
        return false;
    }

    // ---------------------------------------------------------------- contacts

    /**
     * POST {"contacts": Base64(AES(list)),"cuid","device_id","client_id"}: the list is decrypted
     * with the key the SDK shares with the service and must be JSON; answers how many entries it
     * holds.
     */
    private void contacts(Received request, HttpExchange exchange) throws IOException, JSONException {
        JSONObject body = request.json();
        if (!"POST".equals(request.method) || body == null) {
            answerJson(exchange, 400, error(400, "POST a JSON body"));
            return;
        }
        String cuid = body.optString("cuid");
        if (cuid.isEmpty() || !cuid.equals(body.optString("device_id"))) {
            answerJson(exchange, 200, error(1, "cuid and device_id are required"));
            return;
        }
        Object list;
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesBytes(CONTACTS_KEY), "AES"),
                    new IvParameterSpec(aesBytes(CONTACTS_IV)));
            byte[] plain = cipher.doFinal(Base64.getMimeDecoder().decode(body.optString("contacts")));
            list = new JSONTokener(new String(plain, UTF8)).nextValue();
        } catch (Exception e) {
            list = null;
        }
        if (!(list instanceof JSONArray) && !(list instanceof JSONObject)) {
            answerJson(exchange, 200, error(1, "contacts do not decrypt to JSON"));
            return;
        }
        int count = list instanceof JSONArray ? ((JSONArray) list).length() : 1;
        JSONObject data = new JSONObject().put("cuid", cuid).put("count", count);
        answerJson(exchange, 200, new JSONObject().put("status", 0).put("data", data));
    }

    /**
     * The UTF-8 bytes, padded with zeros to 16 (the SDK's AESUtils does the same).
     */
    private static byte[] aesBytes(String text) {
        return Arrays.copyOf(text.getBytes(UTF8), 16);
    }

    // ---------------------------------------------------------------- smart home

    /**
     * POST ?type=..&CUID=.. with Cookie AUTHORIZATION=Bearer <token>: the (empty) device list of
     * that type.
     */
    private void deviceList(Received request, HttpExchange exchange) throws IOException, JSONException {
        if (smartHomeUser(request, exchange)) {
            JSONObject data = new JSONObject().put("type", request.queryParam("type"))
                    .put("cuid", request.queryParam("CUID")).put("devices", new JSONArray());
            answerJson(exchange, 200, new JSONObject().put("status", 0).put("data", data));
        }
    }

    private void sceneList(Received request, HttpExchange exchange) throws IOException, JSONException {
        if (smartHomeUser(request, exchange)) {
            JSONObject data = new JSONObject().put("cuid", request.queryParam("CUID")).put("scenes", new JSONArray());
            answerJson(exchange, 200, new JSONObject().put("status", 0).put("data", data));
        }
    }

    private void deviceDelete(Received request, HttpExchange exchange) throws IOException, JSONException {
        if (!smartHomeUser(request, exchange)) {
            return;
        }
        String deviceId = request.queryParam("device_id");
        if (deviceId == null || deviceId.isEmpty()) {
            answerJson(exchange, 200, error(1, "device_id is required"));
            return;
        }
        JSONObject data = new JSONObject().put("device_id", deviceId).put("deleted", true);
        answerJson(exchange, 200, new JSONObject().put("status", 0).put("data", data));
    }

    private boolean smartHomeUser(Received request, HttpExchange exchange) throws IOException {
        String cookie = request.header("Cookie");
        String cuid = request.queryParam("CUID");
        if (cookie == null || !cookie.matches(".*AUTHORIZATION=Bearer \\S+.*")) {
            answerJson(exchange, 401, error(401, "Cookie AUTHORIZATION=Bearer <token> required"));
            return false;
        }
        if (!"POST".equals(request.method) || cuid == null || cuid.isEmpty()) {
            answerJson(exchange, 400, error(400, "POST with CUID in the query"));
            return false;
        }
        return true;
    }

    // ---------------------------------------------------------------- behaviour log, TTS settings

    /**
     * POST {"data":[...],"metadata":{..,"md5"},..}: accepted when md5 is the MD5 of the data as
     * sent; the encrypted form {"data":"..","hash":1} and an SDK statistics record
     * {"type":N,"content":{..},..} are accepted as they are.
     */
    private void behaviourLog(Received request, HttpExchange exchange) throws IOException, JSONException {
        JSONObject body = request.json();
        if (!"POST".equals(request.method) || body == null) {
            answerJson(exchange, 400, error(400, "POST a JSON body"));
            return;
        }
        JSONObject metadata = body.optJSONObject("metadata");
        JSONArray data = body.optJSONArray("data");
        if (metadata != null && data != null) {
            String md5 = md5(data.toString().getBytes(UTF8));
            if (md5.equalsIgnoreCase(metadata.optString("md5"))) {
                answerJson(exchange, 200, new JSONObject().put("status", 0));
            } else {
                answerJson(exchange, 200, error(1, "md5 does not match the data"));
            }
        } else if (body.optInt("hash") == 1 && !body.optString("data").isEmpty()) {
            answerJson(exchange, 200, new JSONObject().put("status", 0));
        } else if (body.optInt("type") > 0 && body.optJSONObject("content") != null) {
            answerJson(exchange, 200, new JSONObject().put("status", 0));
        } else {
            answerJson(exchange, 200, error(1, "no data"));
        }
    }

    /**
     * POST {"cuid","client_id","access_token","tts_*"?}.
     */
    private void updateTtsInfo(Received request, HttpExchange exchange) throws IOException, JSONException {
        JSONObject body = request.json();
        if (!"POST".equals(request.method) || body == null) {
            answerJson(exchange, 400, error(400, "POST a JSON body"));
            return;
        }
        for (String field : new String[]{"cuid", "client_id", "access_token"}) {
            if (body.optString(field).isEmpty()) {
                answerJson(exchange, 200, error(1, field + " is required"));
                return;
            }
        }
        answerJson(exchange, 200, new JSONObject().put("status", 0));
    }

    // ---------------------------------------------------------------- answers

    static JSONObject error(int status, String msg) {
        try {
            return new JSONObject().put("status", status).put("msg", msg);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static void answerJson(HttpExchange exchange, int code, JSONObject json) throws IOException {
        answer(exchange, code, "application/json; charset=utf-8", json.toString().getBytes(UTF8));
    }

    static void answer(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    static String md5(byte[] data) {
        StringBuilder hex = new StringBuilder();
        for (byte b : md5raw(data)) {
            hex.append(String.format("%02X", b & 0xFF));
        }
        return hex.toString();
    }

    static byte[] md5raw(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A request as the server received it.
     */
    public static class Received {
        public final String method;
        public final String path;
        /**
         * Raw query, or null.
         */
        public final String query;
        /**
         * Names matched ignoring case.
         */
        public final Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        public final byte[] body;

        Received(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            query = exchange.getRequestURI().getRawQuery();
            Headers requestHeaders = exchange.getRequestHeaders();
            headers.putAll(requestHeaders);
            body = readAll(exchange.getRequestBody());
        }

        public String header(String name) {
            List<String> values = headers.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        public String bodyText() {
            return new String(body, UTF8);
        }

        public String queryParam(String name) {
            if (query == null) {
                return null;
            }
            try {
                for (String pair : query.split("&")) {
                    int eq = pair.indexOf('=');
                    String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                    if (key.equals(name)) {
                        return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return null;
        }

        /**
         * The body as a JSON object, or null if it is not one.
         */
        public JSONObject json() {
            try {
                return new JSONObject(bodyText());
            } catch (JSONException e) {
                return null;
            }
        }

        private static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
