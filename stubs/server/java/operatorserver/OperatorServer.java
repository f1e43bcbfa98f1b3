/*
 * Stand-in for the operator's server of the data-flow SDK (com.velvovio.linkwoflowsdk): a small
 * HTTP server on 127.0.0.1, written from the SDK's calls, not the operator's code. It speaks the
 * SDK's protocol (POST "p=1003" + Base64(Base64(AES(JSON in GBK))), Base64 with '.' for '+') and
 * answers the five serverid requests from its own state: it takes the SMS tokens phones text to
 * the service number, sends and checks 6-digit codes, records each bound number and IMSI, serves
 * the instruction texts and the order method it is configured with, and answers the plain GET of
 * HttpUtil.getHuiBeiNetNum. Ordering a data plan is billing: the server answers unpaid, and only
 * code among the tests may mark a number as paid (setPaid).
 * The SMS network is two more GETs: /sms?from=&to=&text= hands it a text a phone sent, and
 * /outbox?mobile= lists the texts it sent to a phone.
 *
 * Start: mvn -q test-compile exec:java -Dexec.mainClass=operatorserver.OperatorServer -Dexec.args="8765 0"
 * (port, then the order method: 0 SMS, 1 web page, "" none) and run the SDK with
 * -Dlinkwoflow.server=http://127.0.0.1:8765/
 */
package operatorserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class OperatorServer {
    /** The number PromotActivity texts its token to. */
    public static final String SERVICE_NUMBER = "1065556000000000";
    private static final String NET_NUMBER_FAILED = "查询用户信息失败";

    public String productInstruction = "游戏免流量服务：玩游戏产生的流量不计费。";
    public String orderInstruction = "每月5元，发送短信或在网页上订购。";
    public String orderMethod = "0";
    public String smsNumber = "10655560";
    public String smsText = "KTYXMLL";
    public String proxyIp = "127.0.0.1";
    public String proxyPort = "8080";

    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> tokens = new HashMap<>(); // SMS token -> number that sent it
    private final Map<String, String> codes = new HashMap<>(); // number -> code sent to it
    private final Map<String, String> bound = new HashMap<>(); // bound number -> IMSI
    private final Set<String> paid = new HashSet<>();
    private final Map<String, List<String>> outbox = new HashMap<>();
    private String lastBound;

    public OperatorServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        OperatorServer server = new OperatorServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        if (args.length > 1) {
            server.orderMethod = args[1];
        }
        System.out.println("operator server stand-in at " + server.url());
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /** Billing: a number's data plan is paid. Only tests call this. */
    public synchronized void setPaid(String mobile) {
        paid.add(mobile);
    }

    /** The SMS network hands over a text a phone sent. */
    public synchronized void receiveSms(String from, String to, String text) {
        if (SERVICE_NUMBER.equals(to)) {
            tokens.put(text.trim(), from);
        }
    }

    public synchronized List<String> smsSentTo(String mobile) {
        return new ArrayList<>(outbox.getOrDefault(mobile, new ArrayList<>()));
    }

    public synchronized String boundImsi(String mobile) {
        return bound.get(mobile);
    }

    synchronized JSONObject answer(JSONObject request) throws JSONException {
        String mobile = request.optString("mobile");
        switch (request.optString("serverid")) {
        case "gPayCheckRandomC":
            String sender = tokens.remove(request.optString("random"));
            if (sender == null) {
                return fail(1, "尚未收到验证短信");
            }
            bind(sender, "");
            return new JSONObject().put("result", 0).put("mobile", sender);
        case "getRandomC":
            if (!mobile.matches("1\\d{10}")) {
                return fail(1, "手机号码不正确");
            }
            String code = String.format("%06d", random.nextInt(1000000));
            codes.put(mobile, code);
            outbox.computeIfAbsent(mobile, m -> new ArrayList<>()).add("验证码：" + code);
            return new JSONObject().put("result", 0);
        case "checkRandomC":
            if (!request.optString("random").equals(codes.get(mobile))) {
                return fail(1, "验证码错误");
            }
            codes.remove(mobile);
            bind(mobile, request.optString("emsi"));
            return new JSONObject().put("result", 0);
        case "getSDKdetailInfoC":
            if (!bound.containsKey(mobile)) {
                return fail(2, "手机号码未验证");
            }
            bind(mobile, request.optString("emsi"));
            if (!paid.contains(mobile)) {
                return fail(1, "您尚未订购免流量套餐");
            }
            return new JSONObject().put("result", 0).put("proxyip", proxyIp).put("proxyport", proxyPort);
        case "newFlowSDKInstruction":
            JSONObject reply = new JSONObject().put("result", 0).put("productinstruction", productInstruction)
                    .put("orderinstruction", orderInstruction).put("ordermethod", orderMethod);
            if ("0".equals(orderMethod)) {
                reply.put("smsnumber", smsNumber).put("smstext", smsText);
            } else if ("1".equals(orderMethod)) {
                reply.put("orderurl", url() + "order");
            }
            return reply;
        default:
            return fail(9, "未知请求");
        }
    }

    /** Records a number as bound to a SIM's IMSI. */
    public synchronized void bind(String mobile, String imsi) {
        bound.put(mobile, imsi);
        lastBound = mobile;
    }

    private static JSONObject fail(int result, String desc) throws JSONException {
        return new JSONObject().put("result", result).put("desc", desc);
    }

    private synchronized String netNumber() {
        return lastBound == null ? NET_NUMBER_FAILED : Base64.getEncoder().encodeToString(lastBound.getBytes());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String type = "text/plain; charset=UTF-8";
        String reply;
        int status = 200;
        try {
            if ("POST".equals(exchange.getRequestMethod())) {
                String body = new String(readAll(exchange.getRequestBody()), "UTF-8");
                reply = encode(answer(new JSONObject(decode(body))).toString());
            } else if (path.equals("/sms")) {
                receiveSms(query.get("from"), query.get("to"), query.get("text"));
                reply = "ok";
            } else if (path.equals("/outbox")) {
                reply = String.join("\n", smsSentTo(query.get("mobile")));
            } else if (path.equals("/order")) {
                type = "text/html; charset=UTF-8";
                reply = "<html><body><p>" + orderInstruction + "</p><p>网上订购暂不可用。</p></body></html>";
            } else {
                reply = netNumber();
            }
        } catch (Exception e) {
            status = 400;
            reply = String.valueOf(e);
        }
        byte[] bytes = reply.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** "p=1003" + B64(ascii(B64(AES(json in GBK)))) to the JSON text. */
    static String decode(String body) throws Exception {
        if (!body.startsWith("p=1003")) {
            throw new IllegalArgumentException("not a p=1003 request");
        }
        String inner = new String(base64(body.substring(6)), "US-ASCII");
        return new String(cipher(Cipher.DECRYPT_MODE).doFinal(base64(inner)), "GBK");
    }

    /** The reply: B64(ascii(B64(AES(json in GBK)))) on one line. */
    static String encode(String json) throws Exception {
        String inner = base64(cipher(Cipher.ENCRYPT_MODE).doFinal(json.getBytes("GBK")));
        return base64(inner.getBytes("US-ASCII"));
    }

    private static Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec("RESPONSE_AES_KEY".getBytes("US-ASCII"), "AES"),
                new IvParameterSpec("0102030405060708".getBytes("US-ASCII")));
        return cipher;
    }

    private static byte[] base64(String text) {
        return Base64.getDecoder().decode(text.replaceAll("\\s", "").replace('.', '+'));
    }

    private static String base64(byte[] data) {
        return Base64.getEncoder().encodeToString(data).replace('+', '.');
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
