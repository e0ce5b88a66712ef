package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;

/** Stands in for the chat SDK's EMConversation: the messages with one user or in one group, and how many are unread. */
public class EMConversation {
    public enum EMConversationType {Chat, GroupChat}

    private final String userName;
    EMConversationType type;
    final List<EMMessage> messages = new ArrayList<EMMessage>();
    int unread;

    EMConversation(String userName, EMConversationType type) {
        this.userName = userName;
        this.type = type;
    }

    /** The other user's chat user name, or the group id. */
    public String getUserName() {
        return userName;
    }

    public EMConversationType getType() {
        return type;
    }

    public boolean getIsGroup() {
        return type == EMConversationType.GroupChat;
    }

    public boolean isGroup() {
        return getIsGroup();
    }

    public List<EMMessage> getAllMessages() {
        return messages;
    }

    public EMMessage getLastMessage() {
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    public int getUnreadMsgCount() {
        return unread;
    }

    public void markAllMessagesAsRead() {
        unread = 0;
        EMChatManager.getInstance().store("read", userName);
    }

    /** Adds a message unless it is already here (by id); true when added. */
    boolean addMessage(EMMessage message) {
        for (EMMessage m : messages) {
            if (m.msgId.equals(message.msgId)) {
                return false;
            }
        }
        messages.add(message);
        return true;
    }
}
