/*
 * A fragment with a title label, a URL field and a button that opens BookmarkHistoryActivity. The
 * chosen entry returns through onActivityResult and fills both fields. titleTv and urlEt are
 * assigned in onCreateView and are protected, so subclasses can adjust them once the view exists.
 */
package com.js.jscom.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.js.jscom.R;
import com.js.jscom.bookmarkhistory.BookmarkHistoryActivity;

public class EnterSiteFragment extends Fragment {
    protected TextView titleTv;
    protected EditText urlEt;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled and the request code is not checked; an empty title leaves the
        // previous title in place.
        if (resultCode == Activity.RESULT_OK) {
            String title = data.getStringExtra("title");
            if (!TextUtils.isEmpty(title)) {
                titleTv.setText(title);
                titleTv.setVisibility(View.VISIBLE);
            }
            // The URL is the result intent's data URI as a string, and focus moves to the field so
            // it can be edited.
            urlEt.setText(data.getDataString());
            urlEt.requestFocus();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the layout's root layout parameters are not applied here.
        View root = inflater.inflate(R.layout.script_mutiadd_entersite, null, false);
        root.findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 1; onActivityResult does not filter on it.
                startActivityForResult(new Intent(getActivity(), BookmarkHistoryActivity.class)
                        , 1);
            }
        });
        titleTv = root.findViewById(android.R.id.text1);
        urlEt = root.findViewById(android.R.id.edit);
        return root;
    }
}
