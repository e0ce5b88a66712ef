package server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stands in for the hosted chat service behind the chat SDK (stubs/com/easemob): accounts (the REST users, checked by
 * Server.checkLogin), groups, messages and each user's conversations, in memory. Calls are POSTs under /chat/ with
 * form fields; replies are JSON, a failure 4xx with {"error": ...}.
 *   login user,pwd -> {token, groups, conversations, offline}   poll user,token -> the user's new messages (taken);
 *        409 once the account has logged in again elsewhere (the client then sees -1014)
 *   send (body: a message as JSON: msgId, from, to, time, chatType Chat|GroupChat, type TXT|FILE, text or
 *        fileName/remoteUrl/secret)                        conversation user, op read|clear|delete|deleteAll, id
 *   groups user   group id   group/rename id,name   group/add id,members (a,b)   group/join id,user
 *   group/exit id,user   group/dissolve id   upload?name= (body: the file) -> {path, secret}
 *   GET files/N with header share-secret -> the file
 */
public class ChatService {
    static class Group {
        String groupId;
        String groupName;
        String description;
        String owner;
        List<String> members = new ArrayList<>();
    }

    static class Conversation {
        String id;
        String type;
        int unread;
        List<JsonObject> messages = new ArrayList<>();
    }

    static class ChatError extends RuntimeException {
        final int status;

        ChatError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final Server server;
    private final Gson gson = new Gson();
    private final Map<String, Group> groups = new LinkedHashMap<>();
    private final Map<String, Map<String, Conversation>> conversations = new HashMap<>();
    private final Map<String, List<JsonObject>> pending = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final List<byte[]> files = new ArrayList<>();
    private final List<String> secrets = new ArrayList<>();
    private long nextGroupId = 100000000001L;

    public ChatService(Server server) {
        this.server = server;
    }

    public void register(HttpServer http) {
        http.createContext("/chat/", this::handle);
    }

    /** A group with its owner and members (phones); returns its id. */
    public synchronized String createGroup(String groupName, String desc, String ownerPhone, List<String> memberPhones) {
        Group g = new Group();
        g.groupId = String.valueOf(nextGroupId++);
        g.groupName = groupName;
        g.description = desc;
        g.owner = ownerPhone;
        addMember(g, ownerPhone);
        for (String m : memberPhones) {
            addMember(g, m);
        }
        groups.put(g.groupId, g);
        return g.groupId;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/chat/".length());
        byte[] body = read(ex.getRequestBody());
        String type = "application/json; charset=utf-8";
        int status = 200;
        byte[] reply;
        try {
            Map<String, String> p = form(ex.getRequestURI().getRawQuery());
            if (path.startsWith("files/")) {
                reply = file(Integer.parseInt(path.substring("files/".length())), ex.getRequestHeaders().getFirst("share-secret"));
                type = "application/octet-stream";
            } else {
                if (!path.equals("send") && !path.equals("upload")) {
                    p.putAll(form(new String(body, StandardCharsets.UTF_8)));
                }
                if (path.equals("login") && !server.checkLogin(p.get("user"), p.get("pwd"))) {
                    throw new ChatError(401, "wrong user name or password");
                }
                reply = gson.toJson(route(path, p, body)).getBytes(StandardCharsets.UTF_8);
            }
        } catch (RuntimeException e) {
            status = e instanceof ChatError ? ((ChatError) e).status : 400;
            reply = gson.toJson(Collections.singletonMap("error", String.valueOf(e.getMessage()))).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        ex.getResponseBody().write(reply);
        ex.close();
    }

    private synchronized Object route(String path, Map<String, String> p, byte[] body) {
        Map<String, Object> ok = new HashMap<>();
        switch (path) {
            case "login":
                ok.put("token", UUID.randomUUID().toString());
                tokens.put(p.get("user"), (String) ok.get("token"));
                ok.put("groups", groupsOf(p.get("user")));
                ok.put("conversations", conversationsOf(p.get("user")).values());
                ok.put("offline", take(p.get("user")));
                return ok;
            case "poll":
                if (!String.valueOf(p.get("token")).equals(tokens.get(p.get("user")))) {
                    throw new ChatError(409, "logged in elsewhere");
                }
                return take(p.get("user"));
            case "send":
                send(gson.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class));
                return ok;
            case "conversation":
                conversation(p.get("user"), p.get("op"), p.get("id"));
                return ok;
            case "groups":
                return groupsOf(p.get("user"));
            case "group":
                return group(p.get("id"));
            case "group/rename":
                group(p.get("id")).groupName = p.get("name");
                return group(p.get("id"));
            case "group/add":
                for (String m : p.get("members").split(",")) {
                    addMember(group(p.get("id")), m);
                }
                return group(p.get("id"));
            case "group/join":
                addMember(group(p.get("id")), p.get("user"));
                return group(p.get("id"));
            case "group/exit":
                group(p.get("id")).members.remove(p.get("user"));
                return ok;
            case "group/dissolve":
                for (String m : group(p.get("id")).members) {
                    conversationsOf(m).remove(p.get("id"));
                }
                groups.remove(p.get("id"));
                return ok;
            case "upload":
                files.add(body);
                secrets.add(UUID.randomUUID().toString());
                ok.put("path", "files/" + (files.size() - 1));
                ok.put("secret", secrets.get(secrets.size() - 1));
                return ok;
            default:
                throw new ChatError(404, "no such call: " + path);
        }
    }

    /** Stores a message in the sender's and the receivers' conversations and queues it for the receivers. */
    private void send(JsonObject m) {
        String from = m.get("from").getAsString();
        String to = m.get("to").getAsString();
        boolean inGroup = "GroupChat".equals(m.get("chatType").getAsString());
        store(from, to, inGroup, m, false);
        for (String receiver : inGroup ? group(to).members : Collections.singletonList(to)) {
            if (!receiver.equals(from)) {
                store(receiver, inGroup ? to : from, inGroup, m, true);
                pending.computeIfAbsent(receiver, k -> new ArrayList<>()).add(m);
            }
        }
    }

    private void store(String user, String id, boolean inGroup, JsonObject m, boolean unread) {
        Conversation c = conversationsOf(user).computeIfAbsent(id, k -> new Conversation());
        c.id = id;
        c.type = inGroup ? "GroupChat" : "Chat";
        c.messages.add(m);
        if (unread) {
            c.unread++;
        }
    }

    private void conversation(String user, String op, String id) {
        Conversation c = conversationsOf(user).get(id);
        if (op.equals("read") && c != null) {
            c.unread = 0;
        } else if (op.equals("clear") && c != null) {
            c.messages.clear();
            c.unread = 0;
        } else if (op.equals("delete")) {
            conversationsOf(user).remove(id);
        } else if (op.equals("deleteAll")) {
            conversationsOf(user).clear();
        }
    }

    private List<JsonObject> take(String user) {
        List<JsonObject> list = pending.remove(user);
        return list == null ? new ArrayList<>() : list;
    }

    private Map<String, Conversation> conversationsOf(String user) {
        return conversations.computeIfAbsent(user, k -> new LinkedHashMap<>());
    }

    private List<Group> groupsOf(String user) {
        List<Group> list = new ArrayList<>();
        for (Group g : groups.values()) {
            if (g.members.contains(user)) {
                list.add(g);
            }
        }
        return list;
    }

    private Group group(String id) {
        Group g = groups.get(id);
        if (g == null) {
            throw new ChatError(404, "no such group: " + id);
        }
        return g;
    }

    private static void addMember(Group g, String member) {
        if (!member.isEmpty() && !g.members.contains(member)) {
            g.members.add(member);
        }
    }

    private synchronized byte[] file(int n, String secret) {
        if (n >= files.size() || !secrets.get(n).equals(secret)) {
            throw new ChatError(404, "no such file");
        }
        return files.get(n);
    }

    private static Map<String, String> form(String text) {
        Map<String, String> map = new HashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int i = pair.indexOf('=');
                map.put(decode(i < 0 ? pair : pair.substring(0, i)), i < 0 ? "" : decode(pair.substring(i + 1)));
            }
        }
        return map;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
