package com.easemob.chat;

import android.os.Parcel;

/** Stands in for the chat SDK's NormalFileMessageBody: a plain file another user sent. */
public class NormalFileMessageBody extends FileMessageBody {
    /**
     * Package-private in this stub, so only received messages get a file body; the SDK's class has
     * a public constructor taking a File.
     */
    NormalFileMessageBody() {
    }

    public static final Creator<NormalFileMessageBody> CREATOR = new Creator<NormalFileMessageBody>() {
        @Override
        public NormalFileMessageBody createFromParcel(Parcel in) {
            NormalFileMessageBody body = new NormalFileMessageBody();
            body.fileName = in.readString();
            body.localUrl = in.readString();
            body.remoteUrl = in.readString();
            body.secret = in.readString();
            return body;
        }

        @Override
        public NormalFileMessageBody[] newArray(int size) {
            return new NormalFileMessageBody[size];
        }
    };
}
