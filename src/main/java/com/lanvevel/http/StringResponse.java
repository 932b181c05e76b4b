package com.lanvevel.http;

import cz.msebera.android.httpclient.Header;

/**
 * The status code, body text and headers of one response.
 */
public class StringResponse {
    private int code;
    private String content;
    private Header[] headers;

    public StringResponse(int code, String content, Header[] headers) {
        this.code = code;
        this.content = content;
        this.headers = headers;
    }

    public int getCode() {
        return code;
    }

    public String getContent() {
        return content;
    }

    /**
     * The first header of that name, ignoring case, or null.
     */
    public String getHeader(String name) {
        // headers must not be null. Example: "content-type" matches a "Content-Type" header.
        for (Header header : headers) {
            if (header.getName().equalsIgnoreCase(name)) {
                return header.getValue();
            }
        }
        return null;
    }
}
