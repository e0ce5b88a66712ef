package com.easemob.chat;

import com.google.gson.JsonObject;

import java.io.File;
import java.util.UUID;

/** Stands in for the chat SDK's EMMessage: a text or file message of a single or group chat. */
public class EMMessage {
    public enum Type {TXT, FILE}

    public enum ChatType {Chat, GroupChat}

    public enum Direct {SEND, RECEIVE}

    public Direct direct;
    String msgId;
    String from;
    String to;
    long msgTime;
    Type type;
    ChatType chatType = ChatType.Chat;
    MessageBody body;

    public static EMMessage createSendMessage(Type type) {
        EMMessage message = new EMMessage();
        message.type = type;
        message.direct = Direct.SEND;
        message.msgId = UUID.randomUUID().toString();
        message.msgTime = System.currentTimeMillis();
        return message;
    }

    public void addBody(MessageBody body) {
        this.body = body;
    }

    public MessageBody getBody() {
        return body;
    }

    /** The peer's chat user name, or the group id for a group message. */
    public void setReceipt(String to) {
        this.to = to;
    }

    public void setChatType(ChatType chatType) {
        this.chatType = chatType;
    }

    public ChatType getChatType() {
        return chatType;
    }

    public Type getType() {
        return type;
    }

    public String getMsgId() {
        return msgId;
    }

    public String getFrom() {
        return from;
    }

    public long getMsgTime() {
        return msgTime;
    }

    /** The conversation the message belongs to: the group id, else the other user. */
    public String getUserName() {
        return chatType == ChatType.GroupChat || direct == Direct.SEND ? to : from;
    }

    @Override
    public String toString() {
        return "msg{from:" + from + ", to:" + to + ", body:" + (body instanceof TextMessageBody ? ((TextMessageBody) body).getMessage() : type) + "}";
    }

    JsonObject toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("msgId", msgId);
        o.addProperty("from", from);
        o.addProperty("to", to);
        o.addProperty("time", msgTime);
        o.addProperty("chatType", chatType.name());
        o.addProperty("type", type.name());
        // Only a TextMessageBody can be written here, so in this stub only text messages can be
        // sent, while the SDK also sends file messages.
        o.addProperty("text", ((TextMessageBody) body).getMessage());
        return o;
    }

    static EMMessage fromJson(JsonObject o, String me) {
        EMMessage m = new EMMessage();
        m.msgId = o.get("msgId").getAsString();
        m.from = o.get("from").getAsString();
        m.to = o.get("to").getAsString();
        m.msgTime = o.get("time").getAsLong();
        m.chatType = ChatType.valueOf(o.get("chatType").getAsString());
        m.type = Type.valueOf(o.get("type").getAsString());
        m.direct = m.from.equals(me) ? Direct.SEND : Direct.RECEIVE;
        if (m.type == Type.TXT) {
            m.body = new TextMessageBody(o.get("text").getAsString());
        } else {
            NormalFileMessageBody file = new NormalFileMessageBody();
            file.fileName = o.get("fileName").getAsString();
            file.remoteUrl = o.get("remoteUrl").getAsString();
            file.secret = o.get("secret").getAsString();
            file.localUrl = new File(new File(System.getProperty("java.io.tmpdir"), "chat"), m.msgId + "-" + file.fileName).getPath();
            m.body = file;
        }
        return m;
    }
}
