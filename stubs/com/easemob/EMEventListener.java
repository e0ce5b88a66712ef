package com.easemob;

/** Stands in for the chat SDK's EMEventListener: receives the chat events it registered for, on the main looper. */
public interface EMEventListener {
    void onEvent(EMNotifierEvent event);
}
