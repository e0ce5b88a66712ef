package com.easemob;

/** Stands in for the chat SDK's EMConnectionListener: onConnected is called on each successful login,
 * onDisconnected(-1014) when the account has logged in again elsewhere. */
public interface EMConnectionListener {
    void onConnected();

    void onDisconnected(int error);
}
