// Replacement for zhy okhttputils: a GET request run on the served okhttp3, answers delivered to a FileCallBack.
package com.zhy.http.okhttp;

import com.zhy.http.okhttp.callback.FileCallBack;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Each GET is enqueued on one shared client; a failure or non-2xx status goes to deliverError,
 * otherwise saveFile writes the body and deliverFile passes it on.
 */
public class OkHttpUtils {
    private static final OkHttpClient CLIENT = new OkHttpClient();

    public static GetBuilder get() {
        return new GetBuilder();
    }

    public static class GetBuilder {
        private String url;

        public GetBuilder url(String url) {
            this.url = url;
            return this;
        }

        public RequestCall build() {
            return new RequestCall(new Request.Builder().url(url).get().build());
        }
    }

    public static class RequestCall {
        private final Request request;

        RequestCall(Request request) {
            this.request = request;
        }

        public void execute(final FileCallBack callback) {
            CLIENT.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    callback.deliverError(call, e);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        if (!response.isSuccessful()) {
                            throw new IOException("HTTP " + response.code());
                        }
                        callback.deliverFile(callback.saveFile(response));
                    } catch (IOException e) {
                        callback.deliverError(call, e);
                    } finally {
                        response.close();
                    }
                }
            });
        }
    }
}
