package com.easemob.exceptions;

/** Stands in for the chat SDK's EaseMobException: a chat service call that failed. */
public class EaseMobException extends Exception {
    public EaseMobException(String message) {
        super(message);
    }
}
