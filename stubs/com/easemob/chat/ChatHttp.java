/*
 * Sends POST requests to the chat paths under yingyu.host and yingyu.port. post URL-encodes each
 * value after its name, with null sent as empty, then calls send, which writes the body and
 * returns the reply text; any status other than 200, or any I/O failure, becomes an
 * EaseMobException.
 */
package com.easemob.chat;

import com.easemob.exceptions.EaseMobException;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/** Part of the chat SDK stand-in: calls to the chat service of the replacement server (stubs/server/ChatService). */
final class ChatHttp {
    static final Gson GSON = new Gson();

    static String base() {
        return System.getProperty("yingyu.host", "http://203.0.113.10") + ":" + System.getProperty("yingyu.port", "8080") + "/chat/";
    }

    /** Posts form fields (name, value, name, value, ...) and returns the JSON reply. */
    static String post(String path, String... fields) throws EaseMobException {
        StringBuilder form = new StringBuilder();
        try {
            for (int i = 0; i < fields.length; i += 2) {
                form.append(i == 0 ? "" : "&").append(fields[i]).append('=')
                        .append(URLEncoder.encode(fields[i + 1] == null ? "" : fields[i + 1], "UTF-8"));
            }
            return send(path, "application/x-www-form-urlencoded", form.toString().getBytes("UTF-8"));
        } catch (IOException e) {
            throw new EaseMobException(e.toString());
        }
    }

    static String send(String path, String contentType, byte[] body) throws EaseMobException {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(base() + path).openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(15000);
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", contentType);
            OutputStream out = c.getOutputStream();
            out.write(body);
            out.close();
            int code = c.getResponseCode();
            String text = new String(read(code < 400 ? c.getInputStream() : c.getErrorStream()), "UTF-8");
            if (code != 200) {
                throw new EaseMobException(text);
            }
            return text;
        } catch (IOException e) {
            throw new EaseMobException(e.toString());
        }
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; in != null && (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        if (in != null) {
            in.close();
        }
        return out.toByteArray();
    }
}
