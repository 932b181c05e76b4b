/*
 * Follows the same fetch-then-parse flow as the unsigned task, but every request is stamped with
 * account, app, device and clock headers before it runs. Tasks run on a fixed pool of five threads
 * that all instances share. Before sending, setRequestHeader either encrypts and signs a POST or
 * PUT body or echoes back a no-sign key taken from an earlier response. That key sits in a static
 * field that each response overwrites, so the latest response from any instance decides how the
 * next request is sent.
 */
package com.lanvevel.task;

import android.content.Context;
import android.text.TextUtils;

import com.lanvevel.http.FAXHttpUtil;
import com.lanvevel.http.StringResponse;
import com.js.jscom.App;
import com.js.jscom.account.AccountManager;
import com.js.jscom.utils.MyUtils;
import com.js.jscom.utils.NetTimeHelper;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.client.methods.HttpEntityEnclosingRequestBase;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.client.methods.HttpPut;
import cz.msebera.android.httpclient.client.methods.HttpRequestBase;
import cz.msebera.android.httpclient.entity.InputStreamEntity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public abstract class HttpSignedAsyncTask<T> extends ResultAsyncTask<T> {

    private static String HEADER_pre = MyUtils.join("ZDLLQ-");
    private static String HEADER_b_o_d_y_s_i_g_n = MyUtils.join(HEADER_pre + "BODY-SIGN");
    private static String HEADER_user_m_id = MyUtils.join(HEADER_pre + "USER-MEDIA-ID");
    private static String HEADER_u_s_e_r_id = MyUtils.join(HEADER_pre + "USER-ID");
    private static String HEADER_app_ver_sion = MyUtils.join(HEADER_pre + "APP-VERSION");
    private static String HEADER_app_ver_sion_name = MyUtils.join(HEADER_pre + "APP-VERSION-NAME");
    private static String HEADER_im_ei = MyUtils.join(HEADER_pre + "DEVICE-IMEI");
    private static String HEADER_s_co_de = MyUtils.join(HEADER_pre + "S-CODE");
    private static String HEADER_cli_ent_time = MyUtils.join(HEADER_pre + "CLIENT-TIME");
    private static String HEADER_no_s_i_g_n_key = MyUtils.join(HEADER_pre + "NO-SIGN-KEY");
    private static String HEADER_package = MyUtils.join(HEADER_pre + "PACKAGE-NAME");
    /**
     * Holds the no-sign key header from the most recent response; static, so every instance reads
     * and overwrites the same value.
     */
    private static String RequestNoSignHeader = null;

    /**
     * A fixed pool of five threads shared by all instances, so at most five signed tasks run at
     * once and any further ones wait in the queue.
     */
    private static Executor exec = Executors.newFixedThreadPool(5);

    protected int lastRequestCode = -1;
    /**
     * Key passed to MyUtils.desEncryptBytes when request bodies are encrypted.
     */
    private static final String signKey = MyUtils.MD5("");
    HttpRequestBase request;

    public HttpSignedAsyncTask(Context context) {
        super(context);
    }

    public HttpSignedAsyncTask(Context context, String URL) {
        super(context);
        request = new HttpGet(URL);
    }

    public HttpSignedAsyncTask(Context context, HttpRequestBase request) {
        super(context);
        this.request = request;
    }

    @Override
    public T doInBackground(Void... params) {
        try {
            String json = loadData();
            return instanceObject(json);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public boolean performCancel(boolean mayInterruptIfRunning) {
        try {
            if (null != request) {
                request.abort();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.performCancel(mayInterruptIfRunning);
    }

    public String loadData() {
        lastRequestCode = -1;
        if (null == request) {
            return null;
        }

        // Headers, and for POST or PUT the replaced body, are applied just before execution, so
        // each send carries the current account values and the cached network time.
        setRequestHeader(request);

        StringResponse resp = FAXHttpUtil.execute(request);
        
        if (null != resp) {
            lastRequestCode = resp.getCode();
            // Overwritten on every response, so a response without the header clears the key and
            // the next request goes back to encryption.
            RequestNoSignHeader = resp.getHeader(HEADER_no_s_i_g_n_key);
            return resp.getContent();
        }
        return null;
    }

    /**
     * Static and callable without an instance; the request must be non-null because setHeader is
     * called on it unconditionally.
     */
    public static void setRequestHeader(HttpRequestBase request) {
        request.setHeader(HEADER_user_m_id, AccountManager.getLogedUserMediaId());
        request.setHeader(HEADER_u_s_e_r_id, AccountManager.getLogedUserId());
        request.setHeader(HEADER_app_ver_sion, "" + App.getVersionCode());
        request.setHeader(HEADER_app_ver_sion_name, "" + App.getVersionName());
        request.setHeader(HEADER_im_ei, App.imei());
        request.setHeader(HEADER_s_co_de, AccountManager.getS());
        request.setHeader(HEADER_cli_ent_time, "" + NetTimeHelper.getCachedNetTime());
        request.setHeader(HEADER_package, App.getContext().getPackageName());

         // A null or empty key means none is known yet, so the body is encrypted and signed;
         // otherwise the key is echoed back and the body is sent unchanged.
         if (TextUtils.isEmpty(RequestNoSignHeader)) {
            encryptRequestBody(request);
        } else {
            request.setHeader(HEADER_no_s_i_g_n_key, RequestNoSignHeader);
        }
    }

    /**
     * Sends this task to the class's shared five-thread pool.
     */
    @Override
    public void executeOnExecutor() {
        super.executeOnExecutor(exec);
    }

    // Replaces a POST/PUT body with its encrypted form and signs the original bytes.
    private static void encryptRequestBody(HttpRequestBase request) {
        try {
            String uid = AccountManager.getLogedUserId();
            // Null ids become empty strings so the signature input never contains the literal text
            // "null" that Java string concatenation would produce.
            uid = TextUtils.isEmpty(uid) ? "" : uid;
            String imei = App.imei();
            imei = TextUtils.isEmpty(imei) ? "" : imei;
            // Only POST and PUT carry an entity, so other methods get neither encryption nor a
            // body-sign header.
            if (request instanceof HttpPost || request instanceof HttpPut) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                HttpEntity httpEntity = ((HttpEntityEnclosingRequestBase) request).getEntity();
                // The whole body is buffered in memory so the same original bytes can be both
                // encrypted and hashed.
                httpEntity.writeTo(bos);
                byte[] bytesOriginal = bos.toByteArray();
                ((HttpEntityEnclosingRequestBase) request).setEntity(new BytesWrapEntity(httpEntity, MyUtils.desEncryptBytes(bytesOriginal, signKey)));
                // MD5 of imei, then uid, then the MD5 of the unencrypted bytes, so the signature
                // covers the body as it was before encryption.
                request.setHeader(HEADER_b_o_d_y_s_i_g_n, MyUtils.MD5(imei + uid + MyUtils.MD5(bytesOriginal)));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Wraps the encrypted bytes with the original entity's content type and encoding, so the
     * request keeps describing its body as before while the declared length becomes the encrypted
     * length.
     */
    public static class BytesWrapEntity extends InputStreamEntity {

        byte[] bytes;

        public BytesWrapEntity(HttpEntity httpEntity, byte[] bytesEncrypted) {
            super(new ByteArrayInputStream(bytesEncrypted), bytesEncrypted.length);
            this.setContentEncoding(httpEntity.getContentEncoding());
            this.setContentType(httpEntity.getContentType());
            this.bytes = bytesEncrypted;
        }
    }

    public abstract T instanceObject(String json) throws Exception;

    /**
     * Replaces the request; headers and encryption are applied to it the next time loadData runs.
     */
    public void setRequest(HttpRequestBase request) {
        this.request = request;
    }

}
