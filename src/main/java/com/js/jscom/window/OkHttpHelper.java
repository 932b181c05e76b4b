package com.js.jscom.window;

import cz.msebera.android.httpclient.NameValuePair;

import java.util.List;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

/**
 * The shared OkHttp client that each window's WebCore builds its own client from. It holds no
 * cookie jar, since every window keeps its own cookies.
 */
public class OkHttpHelper {

    /**
     * Built once; clients derived from it share its connection pool and threads.
     */
    private static final OkHttpClient client = new OkHttpClient();

    public static OkHttpClient getClient() {
        return client;
    }

    /**
     * The pairs as a form body, encoded in UTF-8.
     */
    public static RequestBody createFormBody(List<NameValuePair> pairs) {
        FormBody.Builder builder = new FormBody.Builder();
        // Null pairs give an empty form body instead of failing.
        if (pairs != null) {
            for (NameValuePair pair : pairs) {
                builder.add(pair.getName(), pair.getValue());
            }
        }
        return builder.build();
    }
}
