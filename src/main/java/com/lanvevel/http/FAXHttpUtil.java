package com.lanvevel.http;

import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.client.methods.CloseableHttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.methods.HttpRequestBase;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.IOException;

/**
 * Runs requests on one shared HttpClient and reads the body as text (the charset of the content
 * type, else UTF-8). Called from background threads.
 */
public class FAXHttpUtil {

    /**
     * createSystem() takes its settings, such as proxies, from the system properties.
     */
    private static final CloseableHttpClient client = HttpClients.createSystem();

    /**
     * The response, or null when the request failed or was aborted.
     */
    public static StringResponse execute(HttpRequestBase request) {
        try {
            CloseableHttpResponse resp = client.execute(request);
            try {
                // "UTF-8" is only the fallback; a charset named in the response's content type
                // takes precedence.
                String content = resp.getEntity() == null ? null : EntityUtils.toString(resp.getEntity(), "UTF-8");
                return new StringResponse(resp.getStatusLine().getStatusCode(), content, resp.getAllHeaders());
            } finally {
                // Closing the response returns the connection to the shared client; the body has
                // already been read.
                resp.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The body of a GET that answered 200; throws otherwise.
     */
    public static String reqForGet(String url) throws IOException {
        StringResponse resp = execute(new HttpGet(url));
        if (resp == null || resp.getCode() != HttpStatus.SC_OK) {
            throw new IOException("GET " + url + " failed" + (resp == null ? "" : ": " + resp.getCode()));
        }
        return resp.getContent();
    }
}
