package com.easemob.chat;

import android.os.Handler;
import android.os.Looper;

import com.easemob.EMCallBack;
import com.easemob.EMConnectionListener;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.exceptions.EaseMobException;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stands in for the chat SDK's EMChatManager. The state lives in the chat service of the replacement server
 * (stubs/server/ChatService), at System properties yingyu.host + ":" + yingyu.port + "/chat/". login checks the
 * account there and loads the user's groups and conversations; messages that came while logged out are raised as
 * EventOfflineMessage at EMChat.setAppInited. While logged in a background thread fetches new messages every half
 * second, adds each to its conversation (unread count, last message) and raises EventNewMessage on the main looper.
 * Callbacks come on a background thread. Reading, clearing and deleting conversations are stored in the service in
 * the background.
 */
public class EMChatManager {
    private static final EMChatManager instance = new EMChatManager();

    private final Hashtable<String, EMConversation> conversations = new Hashtable<String, EMConversation>();
    private final List<EMConnectionListener> connectionListeners = new CopyOnWriteArrayList<EMConnectionListener>();
    private final Map<EMEventListener, List<EMNotifierEvent.Event>> eventListeners =
            new ConcurrentHashMap<EMEventListener, List<EMNotifierEvent.Event>>();
    private final List<EMMessage> offline = new ArrayList<EMMessage>();
    private final ExecutorService storer = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "chat-store");
        t.setDaemon(true);
        return t;
    });
    volatile String currentUser;
    private volatile int session;

    public static EMChatManager getInstance() {
        return instance;
    }

    public void login(final String userName, final String password, final EMCallBack callback) {
        new Thread(() -> {
            try {
                int s;
                synchronized (this) {
                    s = ++session; // an earlier login stops polling before the service hands out a new token
                }
                JsonObject reply = ChatHttp.GSON.fromJson(ChatHttp.post("login", "user", userName, "pwd", password), JsonObject.class);
                currentUser = userName;
                synchronized (conversations) {
                    conversations.clear();
                    for (JsonElement e : reply.getAsJsonArray("conversations")) {
                        JsonObject c = e.getAsJsonObject();
                        EMConversation conversation = new EMConversation(c.get("id").getAsString(),
                                EMConversation.EMConversationType.valueOf(c.get("type").getAsString()));
                        for (JsonElement m : c.getAsJsonArray("messages")) {
                            conversation.messages.add(EMMessage.fromJson(m.getAsJsonObject(), userName));
                        }
                        conversation.unread = c.get("unread").getAsInt();
                        conversations.put(conversation.getUserName(), conversation);
                    }
                }
                EMGroupManager.getInstance().setGroups(ChatHttp.GSON.<List<EMGroup>>fromJson(reply.get("groups"),
                        new TypeToken<List<EMGroup>>() {
                        }.getType()));
                synchronized (offline) {
                    offline.clear();
                    for (JsonElement m : reply.getAsJsonArray("offline")) {
                        offline.add(EMMessage.fromJson(m.getAsJsonObject(), userName));
                    }
                }
                poll(s, userName, reply.get("token").getAsString());
                for (EMConnectionListener listener : connectionListeners) {
                    listener.onConnected();
                }
                callback.onSuccess();
            } catch (EaseMobException e) {
                callback.onError(-1005, e.getMessage());
            }
        }).start();
    }

    public void logout() {
        synchronized (this) {
            session++;
            currentUser = null;
        }
        conversations.clear();
        EMGroupManager.getInstance().setGroups(new ArrayList<EMGroup>());
        synchronized (offline) {
            offline.clear();
        }
    }

    public void logout(EMCallBack callback) {
        logout();
        callback.onSuccess();
    }

    /** A listener already added is not added twice. */
    public void addConnectionListener(EMConnectionListener listener) {
        ((CopyOnWriteArrayList<EMConnectionListener>) connectionListeners).addIfAbsent(listener);
    }

    public void removeConnectionListener(EMConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    public void registerEventListener(EMEventListener listener, EMNotifierEvent.Event[] events) {
        eventListeners.put(listener, Arrays.asList(events));
    }

    public void unregisterEventListener(EMEventListener listener) {
        eventListeners.remove(listener);
    }

    /** The login has already loaded the user's conversations. */
    public void loadAllConversations() {
    }

    /** Keyed by the other user's chat user name or the group id; synchronize on it while reading. */
    public Hashtable<String, EMConversation> getAllConversations() {
        return conversations;
    }

    /** The conversation with a user or of a group, made empty if there is none yet. */
    public EMConversation getConversation(String username) {
        return conversation(username, EMGroupManager.getInstance().getGroup(username) != null
                ? EMConversation.EMConversationType.GroupChat : EMConversation.EMConversationType.Chat);
    }

    public boolean deleteConversation(String username) {
        return deleteConversation(username, true);
    }

    public boolean deleteConversation(String username, boolean deleteMessages) {
        boolean removed = conversations.remove(username) != null;
        store("delete", username);
        raiseOnMain(EMNotifierEvent.Event.EventConversationListChanged, null);
        return removed;
    }

    public boolean clearConversation(String username) {
        EMConversation conversation = conversations.get(username);
        if (conversation != null) {
            synchronized (conversations) {
                conversation.messages.clear();
                conversation.unread = 0;
            }
        }
        store("clear", username);
        return conversation != null;
    }

    public boolean deleteAllConversation() {
        conversations.clear();
        store("deleteAll", "");
        raiseOnMain(EMNotifierEvent.Event.EventConversationListChanged, null);
        return true;
    }

    /** Adds the message to its conversation and sends it in the background. */
    public void sendMessage(final EMMessage message, final EMCallBack callback) {
        message.from = currentUser;
        message.direct = EMMessage.Direct.SEND;
        EMConversation.EMConversationType type = message.chatType == EMMessage.ChatType.GroupChat
                ? EMConversation.EMConversationType.GroupChat : EMConversation.EMConversationType.Chat;
        EMConversation conversation = conversation(message.to, type);
        synchronized (conversations) {
            conversation.type = type;
            conversation.addMessage(message);
        }
        new Thread(() -> {
            try {
                ChatHttp.send("send", "application/json", message.toJson().toString().getBytes(StandardCharsets.UTF_8));
                callback.onSuccess();
            } catch (Exception e) {
                callback.onError(-1, e.getMessage());
            }
        }).start();
    }

    public void downloadFile(final String remoteUrl, final String localPath, final Map<String, String> headers,
                             final EMCallBack callback) {
        new Thread(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(remoteUrl).openConnection();
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    c.setRequestProperty(header.getKey(), header.getValue());
                }
                int code = c.getResponseCode();
                if (code != 200) {
                    callback.onError(code, c.getResponseMessage());
                    return;
                }
                File file = new File(localPath);
                file.getParentFile().mkdirs();
                long total = c.getContentLength(), done = 0;
                InputStream in = c.getInputStream();
                OutputStream out = new FileOutputStream(file);
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                    done += n;
                    if (total > 0) {
                        callback.onProgress((int) (done * 100 / total), "");
                    }
                }
                out.close();
                in.close();
                callback.onSuccess();
            } catch (Exception e) {
                callback.onError(-1, e.toString());
            }
        }).start();
    }

    private EMConversation conversation(String id, EMConversation.EMConversationType type) {
        synchronized (conversations) {
            EMConversation conversation = conversations.get(id);
            if (conversation == null) {
                conversation = new EMConversation(id, type);
                conversations.put(id, conversation);
            }
            return conversation;
        }
    }

    /**
     * Fetches the user's new messages until the session ends (logout or another login). When the account has
     * logged in elsewhere the session ends and the connection listeners get onDisconnected(-1014).
     */
    private void poll(final int s, final String user, final String token) {
        Thread t = new Thread(() -> {
            while (s == session) {
                try {
                    for (JsonElement e : ChatHttp.GSON.fromJson(ChatHttp.post("poll", "user", user, "token", token), JsonArray.class)) {
                        final EMMessage message = EMMessage.fromJson(e.getAsJsonObject(), user);
                        EMGroupManager groups = EMGroupManager.getInstance();
                        if (message.chatType == EMMessage.ChatType.GroupChat && groups.getGroup(message.to) == null) {
                            groups.createOrUpdateLocalGroup(groups.getGroupFromServer(message.to));
                        }
                        new Handler(Looper.getMainLooper()).post(() -> {
                            if (s == session) {
                                receive(message);
                            }
                        });
                    }
                } catch (Exception e) {
                    if (String.valueOf(e.getMessage()).contains("logged in elsewhere") && s == session) {
                        logout();
                        for (EMConnectionListener listener : connectionListeners) {
                            listener.onDisconnected(-1014);
                        }
                    }
                    // else the service cannot be reached now: the next round tries again
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "chat-poll");
        t.setDaemon(true);
        t.start();
    }

    private void receive(EMMessage message) {
        EMConversation conversation = conversation(message.getUserName(), message.chatType == EMMessage.ChatType.GroupChat
                ? EMConversation.EMConversationType.GroupChat : EMConversation.EMConversationType.Chat);
        boolean added;
        synchronized (conversations) {
            added = conversation.addMessage(message);
        }
        if (added) {
            conversation.unread++;
            raise(EMNotifierEvent.Event.EventNewMessage, message);
        }
    }

    void deliverOffline() {
        List<EMMessage> list;
        synchronized (offline) {
            if (offline.isEmpty()) {
                return;
            }
            list = new ArrayList<EMMessage>(offline);
            offline.clear();
        }
        raiseOnMain(EMNotifierEvent.Event.EventOfflineMessage, list);
    }

    private void raiseOnMain(final EMNotifierEvent.Event event, final Object data) {
        new Handler(Looper.getMainLooper()).post(() -> raise(event, data));
    }

    /**
     * Only EventNewMessage, EventOfflineMessage and EventConversationListChanged are ever raised
     * in this stub, so listeners registered for EventNewCMDMessage, EventReadAck or
     * EventDeliveryAck hear nothing, whereas the SDK raises those events when such messages or
     * acks arrive.
     */
    private void raise(EMNotifierEvent.Event event, Object data) {
        for (Map.Entry<EMEventListener, List<EMNotifierEvent.Event>> entry : eventListeners.entrySet()) {
            if (entry.getValue().contains(event)) {
                entry.getKey().onEvent(new EMNotifierEvent(event, data));
            }
        }
    }

    /** Stores a change of the user's conversation in the chat service, in the background. */
    void store(final String op, final String id) {
        final String user = currentUser;
        storer.execute(() -> {
            try {
                ChatHttp.post("conversation", "user", user, "op", op, "id", id);
            } catch (EaseMobException e) {
                // the local copy has changed already; the service keeps the old state until the next change
            }
        });
    }
}
