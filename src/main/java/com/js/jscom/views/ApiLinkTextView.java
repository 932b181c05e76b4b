/*
 * A text view that stays hidden until a REST call returns. The api layout attribute is turned into
 * a full URL and fetched once during construction. The response's text and link fields become the
 * label and the click target. A click opens the link as a new page through PageStackController,
 * and does nothing when there is no link.
 */
package com.js.jscom.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.js.jscom.App;
import com.js.jscom.MainActivity;
import com.js.jscom.PageStackController;
import com.js.jscom.R;
import com.js.jscom.script.RestTask;

import org.json.JSONObject;

public class ApiLinkTextView extends TextView implements View.OnClickListener {
    public ApiLinkTextView(Context context) {
        super(context);
        init(null);
    }

    public ApiLinkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public ApiLinkTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public void init(AttributeSet attrs) {
        // Hidden from the start, so the view only appears after a successful response; without the
        // api attribute it never shows.
        setVisibility(GONE);
        TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.ApiLinkTextView);
        String apiPath = attributes.getString(R.styleable.ApiLinkTextView_api);
        if (apiPath != null) {
            // "/news" becomes "news" and is appended to App.RestUrl, while a value starting with
            // http is used as given.
            if (apiPath.startsWith("/")) apiPath = apiPath.substring(1);
            api = apiPath.startsWith("http") ? apiPath : (App.RestUrl + apiPath);
            loadFromApi();
        }
        attributes.recycle();
    }


    /**
     * 通过api去获取文章
     */
    public void loadFromApi() {
        RestTask task = new RestTask<JSONObject>(MainActivity.getInstance(), api) {
            /**
             * 返回处理
             */
            @Override
            public void onPostExecuteSuc(JSONObject object) {
                String text = object.optString("text");
                // optString gives an empty string for a missing key, which onClick treats as
                // having no link.
                link = object.optString("link");
                setVisibility(VISIBLE);
                setText(text);
                // The click listener is only attached after a successful load, so the hidden view
                // has no click action before that.
                setOnClickListener(ApiLinkTextView.this);
            }
        };
        task.setToast(false);
        task.execute();
    }

    private String api;
    private String link;

    @Override
    public void onClick(View v) {
        if (TextUtils.isEmpty(link)) return;
        PageStackController.openNewPage(getContext(), link);
    }
}
