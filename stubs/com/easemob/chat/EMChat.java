package com.easemob.chat;

/** Stands in for the chat SDK's EMChat: setAppInited lets the messages that came while logged out reach the listeners. */
public class EMChat {
    private static final EMChat instance = new EMChat();

    public static EMChat getInstance() {
        return instance;
    }

    public void setAppInited() {
        EMChatManager.getInstance().deliverOffline();
    }
}
