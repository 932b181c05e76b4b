/*
 * Turns a URL and its multipart parts, form pairs or query pairs into an HttpClient request object
 * for FAXHttpUtil.execute to run. Nothing is sent here, and all text is encoded as UTF-8.
 */
package com.lanvevel.http;

import cz.msebera.android.httpclient.Consts;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.client.methods.HttpRequestBase;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.entity.mime.HttpMultipartMode;
import cz.msebera.android.httpclient.entity.mime.MultipartEntityBuilder;
import cz.msebera.android.httpclient.entity.mime.content.ContentBody;

import java.util.List;
import java.util.Map;

/**
 * Builds the plug-in requests: multipart or form POSTs, and GETs with the pairs as the query.
 */
public class RequestFactory {

    public static HttpRequestBase createPost(String url, Map<String, ContentBody> parts) {
        // Browser-compatible mode writes the part headers the way a browser form upload does, with
        // names encoded in UTF-8.
        MultipartEntityBuilder builder = MultipartEntityBuilder.create()
                .setMode(HttpMultipartMode.BROWSER_COMPATIBLE).setCharset(Consts.UTF_8);
        // Parts go into the body in the map's iteration order.
        for (Map.Entry<String, ContentBody> part : parts.entrySet()) {
            builder.addPart(part.getKey(), part.getValue());
        }
        HttpPost post = new HttpPost(url);
        post.setEntity(builder.build());
        return post;
    }

    public static HttpRequestBase createPost(String url, List<NameValuePair> form) {
        HttpPost post = new HttpPost(url);
        // The body is URL-encoded form data: the pairs [a=1, b=中] become "a=1&b=%E4%B8%AD".
        post.setEntity(new UrlEncodedFormEntity(form, Consts.UTF_8));
        return post;
    }

    public static HttpRequestBase createGet(String url, List<NameValuePair> query) {
        if (query != null && query.size() > 0) {
            url += (url.contains("?") ? "&" : "?") + URLEncodedUtils.format(query, "UTF-8");
        }
        return new HttpGet(url);
    }
}
