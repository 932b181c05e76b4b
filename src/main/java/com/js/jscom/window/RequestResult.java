package com.js.jscom.window;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;

/**
 * What one page request gave back: status, final URL, content type and length, the body and an
 * error message. A request succeeded when it has a status below 400 and no error message.
 */
public class RequestResult {

    /**
     * Captures the charset name in a meta tag, quoted or not: <meta charset="gbk"> gives "gbk", as
     * does content="text/html; charset=gbk".
     */
    private static final Pattern MetaCharset = Pattern.compile("<meta[^>]+charset\\s*=\\s*[\"']?([\\w.:-]+)", Pattern.CASE_INSENSITIVE);

    private String finalUrl;
    private int statusCode;
    private String contentType;
    private long contentLength;
    private String defaultCharSet;
    private byte[] bytes;
    private String errorMessage;

    public String getFinalUrl() {
        return finalUrl;
    }

    public void setFinalUrl(String finalUrl) {
        this.finalUrl = finalUrl;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public long getContentLength() {
        return contentLength;
    }

    public void setContentLength(long contentLength) {
        this.contentLength = contentLength;
    }

    public void setDefaultCharSet(String defaultCharSet) {
        this.defaultCharSet = defaultCharSet;
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public boolean isRequestSuc() {
        // A statusCode of 0 means no response arrived.
        return statusCode > 0 && statusCode < 400 && errorMessage == null;
    }

    /**
     * HTML, XML and text are shown as pages; any other content type is a download.
     */
    public boolean isDownloadContentType() {
        // A missing or unparsable content type counts as a page, not a download.
        MediaType type = contentType == null ? null : MediaType.parse(contentType);
        if (type == null) return false;
        // Example: "application/xhtml+xml" is a page and "application/zip" is a download.
        return !type.type().equals("text") && !type.subtype().contains("html") && !type.subtype().contains("xml");
    }

    /**
     * Decodes the body with the charset of the content type, else of the page's meta tag, else
     * the default charset. Null when there is no body.
     */
    public String decodeResult() {
        if (bytes == null) return null;
        MediaType type = contentType == null ? null : MediaType.parse(contentType);
        Charset charset = type == null ? null : toCharset(type.parameter("charset"));
        if (charset == null) {
            // Only the first 5120 bytes are searched. ISO-8859-1 maps each byte to one char, so
            // the ASCII tag reads correctly whatever the real charset.
            Matcher m = MetaCharset.matcher(new String(bytes, 0, Math.min(bytes.length, 5120), StandardCharsets.ISO_8859_1));
            if (m.find()) charset = toCharset(m.group(1));
        }
        if (charset == null) charset = toCharset(defaultCharSet);
        // UTF-8 is used when none of the three names a charset Java knows.
        return new String(bytes, charset != null ? charset : StandardCharsets.UTF_8);
    }

    /**
     * Pages that say gb2312 are read as GBK, its superset, as browsers do.
     */
    private static Charset toCharset(String name) {
        try {
            // A null name throws here and, like an unknown or illegal name, ends as null.
            return Charset.forName(name.equalsIgnoreCase("gb2312") ? "GBK" : name);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The status and error message, shown on the error page.
     */
    public String getStatusStr() {
        // Example: 404 with error "timeout" gives "HTTP 404\ntimeout"; no status and no error
        // gives "".
        String status = statusCode > 0 ? "HTTP " + statusCode : "";
        if (errorMessage == null) return status;
        return status.length() > 0 ? status + "\n" + errorMessage : errorMessage;
    }

    public void recycle() {
        // Drops the body; decodeResult returns null afterwards.
        bytes = null;
    }
}
