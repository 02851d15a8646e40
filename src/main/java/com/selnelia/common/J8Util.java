/*
 * Carries the game server's protocol. Text is Base64-encoded over its UTF-8 bytes, and
 * submitPostData sends it URL-encoded inside a form POST. The server's Base64 reply is decoded
 * back to text with decodeString.
 */
package com.selnelia.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

/** The game server's transport: Base64 of the UTF-8 text, posted as a form. */
public class J8Util {
    /**
     * Uses the standard Base64 alphabet with padding, so "ab" becomes "YWI=".
     */
    public static String encodeString(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Input that is not valid Base64 throws IllegalArgumentException, which nothing here catches.
     */
    public static String decodeString(String text) {
        return new String(Base64.getDecoder().decode(text), StandardCharsets.UTF_8);
    }

    /** Posts params as a form; returns the answer's body, or "" when the request fails. */
    public static String submitPostData(String url, Map<String, String> params, String encoding) {
        try {
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> param : params.entrySet()) {
                // Pairs are joined as k1=v1&k2=v2 in the map's iteration order, and an empty map
                // posts an empty body.
                if (body.length() > 0) body.append('&');
                body.append(URLEncoder.encode(param.getKey(), encoding)).append('=')
                        .append(URLEncoder.encode(param.getValue(), encoding));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Connecting and reading each wait at most five seconds, and a timeout is an
            // IOException, so the method returns "".
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Writing and closing the body sends the request before the answer is read.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(encoding));
            }
            // For HTTP error statuses, 4xx and 5xx, getInputStream throws an IOException, so those
            // answers also come back as "".
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), encoding);
            }
        } catch (IOException e) {
            // An unknown encoding name ends up here too, because UnsupportedEncodingException is
            // an IOException.
            return "";
        }
    }
}
