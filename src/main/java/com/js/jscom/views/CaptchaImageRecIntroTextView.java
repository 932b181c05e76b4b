/*
 * A text view that shows an intro text fetched from a REST endpoint and cached in a static field
 * shared by all instances. An instance created before the text is cached hides itself and starts a
 * request, then shows the result. Instances created afterwards reuse the cached text at once.
 */
package com.js.jscom.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.js.jscom.MainActivity;
import com.js.jscom.script.RestTask;

public class CaptchaImageRecIntroTextView extends TextView {
    /**
     * Static, so the text outlives any single view. It stays null until the first successful
     * response, and instances built while a request is pending each start another request.
     */
    static String intro;

    public CaptchaImageRecIntroTextView(Context context) {
        super(context);
        initText();
    }

    public CaptchaImageRecIntroTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initText();
    }

    public CaptchaImageRecIntroTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initText();
    }

    private void initText() {
        if (intro != null) {
            setText(intro);
        } else {
            setVisibility(GONE);
            //题头是在http这里
            new RestTask<String>(MainActivity.getInstance(), "http://203.0.113.10:8080/rest/captcha/intro") {
                /**
                 * 返回处理
                 */
                @Override
                public void onPostExecuteSuc(String s) {
                    intro = s;
                    setText(s);
                    setVisibility(VISIBLE);
                }
            }.setToast(false).execute();
        }
    }
}
