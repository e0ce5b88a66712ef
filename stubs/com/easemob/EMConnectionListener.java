package com.easemob;

/** Stands in for the chat SDK's EMConnectionListener: onConnected is called on each successful login. */
public interface EMConnectionListener {
    void onConnected();

    void onDisconnected(int error);
}
