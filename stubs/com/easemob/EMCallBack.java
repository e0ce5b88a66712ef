package com.easemob;

/** Stands in for the chat SDK's EMCallBack: the answer to an asynchronous chat call, on a background thread. */
public interface EMCallBack {
    void onSuccess();

    void onError(int code, String message);

    void onProgress(int progress, String status);
}
