// Stands in for KJFrame's KJHttp: a form POST, done by the xUtils 2 stand-in, answered on the main looper.
package org.kymjs.kjframe;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.http.HttpParams;

import java.util.Map;

public class KJHttp {

    public void post(String url, HttpParams params, final HttpCallBack callBack) {
        RequestParams body = new RequestParams();
        for (Map.Entry<String, String> p : params.getUrlParams().entrySet()) {
            body.addBodyParameter(p.getKey(), p.getValue());
        }
        new HttpUtils().send(HttpRequest.HttpMethod.POST, url, body, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                callBack.onSuccess(responseInfo.result);
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                callBack.onFailure(error.getExceptionCode(), msg);
            }
        });
    }
}
