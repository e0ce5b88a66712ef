package com.easemob.chat;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stands in for the chat SDK's FileMessageBody: a file sent with a message. The remote URL and secret come from the
 * chat service when the file is uploaded; the local path is where the receiver downloads it.
 */
public abstract class FileMessageBody extends MessageBody implements Parcelable {
    String fileName;
    String localUrl;
    String remoteUrl;
    String secret;

    public String getLocalUrl() {
        return localUrl;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public String getSecret() {
        return secret;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fileName);
        dest.writeString(localUrl);
        dest.writeString(remoteUrl);
        dest.writeString(secret);
    }
}
