/*
 * Cookie store that reports each cookie added through addCookie to an optional listener before
 * storing it. The Impl methods store directly and never notify the listener; a null array is
 * ignored.
 */
package com.js.jscom.window;

import cz.msebera.android.httpclient.cookie.Cookie;
import cz.msebera.android.httpclient.impl.client.BasicCookieStore;

public class CookieStore extends BasicCookieStore {

    public interface CookieListener{
        boolean onAddCookie(Cookie cookie);
    }

    CookieListener mCookieListener;

    public CookieStore(CookieListener listener) {
        mCookieListener = listener;
    }

    @Override
    public synchronized void addCookie(Cookie cookie) {
        if (mCookieListener != null) {
            // the listener is notified, but the cookie is stored whatever it returns
            mCookieListener.onAddCookie(cookie);
            addCookieImpl(cookie);
        }else{
            addCookieImpl(cookie);
        }
    }
    /**
     * Calls the base store directly, so the listener is not notified.
     */
    public void addCookieImpl(Cookie cookie){
        super.addCookie(cookie);
    }
    public void addCookiesImpl(Cookie[] cookies) {
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                this.addCookieImpl(cookie);
            }
        }
    }

}
