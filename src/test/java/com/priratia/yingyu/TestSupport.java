package com.priratia.yingyu;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.priratia.yingyu.bean.User;
import com.priratia.yingyu.util.ACache;
import com.priratia.yingyu.util.JSONUtil;
import com.priratia.yingyu.util.RequestPath;
import com.priratia.yingyu.util.ShareUtils;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import server.Server;

/** The replacement server, started once in-process on a free port, with the app's setting pointed at it. */
public final class TestSupport {
    private static Server server;
    private static final AtomicInteger PHONES = new AtomicInteger((int) (System.nanoTime() % 1000000));

    public static synchronized Server server() {
        if (server == null) {
            server = Server.start(0);
            System.setProperty("yingyu.host", "http://127.0.0.1");
            System.setProperty("yingyu.port", String.valueOf(server.getPort()));
        }
        return server;
    }

    /** Idles the main looper until the condition holds, failing after 10 s. */
    public static void idleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the body with every HTTP request failing, as with the network down: requests go to a proxy that hangs up. */
    public static void offline(Runnable body) {
        ProxySelector was = ProxySelector.getDefault();
        try (ServerSocket down = new ServerSocket(0)) {
            Thread t = new Thread(() -> {
                while (true) try (Socket s = down.accept()) { } catch (IOException e) { return; }
            });
            t.setDaemon(true);
            t.start();
            ProxySelector.setDefault(new ProxySelector() {
                public List<Proxy> select(URI uri) { return Collections.singletonList(new Proxy(Proxy.Type.HTTP, down.getLocalSocketAddress())); }
                public void connectFailed(URI uri, SocketAddress sa, IOException e) { }
            });
            body.run();
        } catch (IOException e) {
            throw new AssertionError(e);
        } finally {
            ProxySelector.setDefault(was);
        }
    }

    /** GET ServerIp + path as the app asks; returns the reply's data. */
    public static String call(String path) {
        server();
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(RequestPath.ServerIp + path).openConnection();
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] b = new byte[4096];
                for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
                return new JSONObject(out.toString("UTF-8")).getString("data");
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Plays another chat user: POSTs a body to the chat service (/chat/PATH, see stubs/server/ChatService); returns the reply. */
    public static String chat(String path, String body) {
        server();
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("yingyu.host") + ":" + System.getProperty("yingyu.port") + "/chat/" + path).openConnection();
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes("UTF-8"));
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] b = new byte[4096];
                for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
                return out.toString("UTF-8");
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Another user sends a text to a user or a group, as that user's chat SDK would. */
    public static void chatSend(String from, String to, boolean group, String text) {
        chat("send", "{\"msgId\":\"" + System.nanoTime() + "\",\"from\":\"" + from + "\",\"to\":\"" + to + "\",\"time\":"
                + System.currentTimeMillis() + ",\"chatType\":\"" + (group ? "GroupChat" : "Chat") + "\",\"type\":\"TXT\",\"text\":\"" + text + "\"}");
    }

    /** Another user uploads a file through the chat service and sends it as a file message. */
    public static void chatSendFile(String from, String to, String name, String content) {
        try {
            JSONObject up = new JSONObject(chat("upload?name=" + name, content));
            chat("send", "{\"msgId\":\"f" + System.nanoTime() + "\",\"from\":\"" + from + "\",\"to\":\"" + to + "\",\"time\":"
                    + System.currentTimeMillis() + ",\"chatType\":\"Chat\",\"type\":\"FILE\",\"fileName\":\"" + name + "\",\"remoteUrl\":\""
                    + System.getProperty("yingyu.host") + ":" + System.getProperty("yingyu.port") + "/chat/" + up.getString("path")
                    + "\",\"secret\":\"" + up.getString("secret") + "\"}");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A group made as CreateGroupChatActivity makes it (group/createGroup, so the chat service knows it); returns its id. */
    public static String createGroup(User owner, String name, User... members) {
        StringBuilder q = new StringBuilder("group/createGroup?name=" + name + "&phone=" + owner.phone + "&ownerId=" + owner.id
                + "&gdesc=test&gpublic=true&maxusers=300");
        for (int i = 0; i < members.length; i++)
            q.append("&users[").append(i).append("].userid=").append(members[i].id).append("&users[").append(i).append("].phone=").append(members[i].phone);
        try {
            return new JSONObject(call(q.toString())).getString("id");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A new 11-digit phone number no other test uses. */
    public static String newPhone() {
        return "139" + String.format("%08d", PHONES.incrementAndGet() % 100000000);
    }

    /** Registers a user on the server with a code it issues, and returns the user as login gives it. */
    public static User register(String phone, String pwd) {
        String code = call("user/getVerificationCode/?phone=" + phone);
        call("user/register/?phone=" + phone + "&pwd=" + pwd + "&verificationCode=" + code);
        return JSONUtil.fromJson(call("user/login/?phone=" + phone + "&pwd=" + pwd), User.class);
    }

    /** A registered user, signed in as the app leaves it after login: cached, auto-login on, chat logged in. */
    public static User signIn(Context context) {
        User u = register(newPhone(), "pw123");
        ACache.get(context).put("USER_INFO_ACACHE", u);
        ShareUtils.putSharePre(context, "AUTO_LOGIN", true);
        ShareUtils.putSharePre(context, "USER_CODE_ID", u.id);
        final boolean[] ok = new boolean[1];
        EMChatManager.getInstance().login(u.phone, u.pwd, new EMCallBack() {
            public void onSuccess() { ok[0] = true; }
            public void onProgress(int progress, String status) { }
            public void onError(int code, String message) { }
        });
        idleUntil(() -> ok[0]);
        return u;
    }
}
