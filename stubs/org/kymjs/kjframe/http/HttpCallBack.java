// Stands in for KJFrame 2's HttpCallBack: the reply body, or the HTTP status (0 when no reply came) and message.
package org.kymjs.kjframe.http;

public abstract class HttpCallBack {

    public void onSuccess(String t) {
    }

    public void onFailure(int errorNo, String strMsg) {
    }
}
