// Stand-in for the game's own server (login check and pay order), which is not rebuilt. It listens on
// loopback; the app reaches it through the JVM's proxy setting (http.proxyHost=127.0.0.1, http.proxyPort).
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GameServer {
    private static final String KEY = "stand-in-pay-key";
    private static final String NOTIFY_URL = "http://pay.game.example/cq2/payBXa4/notify";

    /** Starts the server on a free loopback port; the port is server.getAddress().getPort(). */
    public static HttpServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/cq2/payBXa4/check_login", exchange -> answer(exchange, "sid"));
        server.createContext("/cq2/payBXa4/place_order", exchange -> answer(exchange,
                "callbackInfo", "amount", "cpOrderId", "accountId", "signType"));
        server.start();
        return server;
    }

    /** Reads the request's encoded JSON, checks the fields, and answers the login or the order. */
    private static void answer(HttpExchange exchange, String... fields) throws IOException {
        JSONObject reply = new JSONObject();
        try {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String data = "";
            for (String pair : form.split("&")) {
                if (pair.startsWith("data=")) data = URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8);
            }
            JSONObject request = new JSONObject(new String(Base64.getDecoder().decode(data), StandardCharsets.UTF_8));
            for (String field : fields) {
                if (request.optString(field).isEmpty()) throw new JSONException("missing " + field);
                reply.put(field, request.getString(field));
            }
            if (fields.length == 1) {
                reply.put("sdkUserId", md5(reply.getString("sid")).substring(0, 16));
            } else {
                reply.put("notifyUrl", NOTIFY_URL);
                reply.put("sign", md5(reply + KEY));
            }
        } catch (JSONException | IllegalArgumentException e) {
            reply = new JSONObject(Map.of("error", String.valueOf(e.getMessage())));
        }
        byte[] body = Base64.getEncoder().encode(reply.toString().getBytes(StandardCharsets.UTF_8));
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
