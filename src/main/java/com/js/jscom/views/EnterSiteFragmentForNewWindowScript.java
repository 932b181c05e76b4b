/*
 * Same as EnterSiteFragment, except that once the view exists it sets another URL hint and limits
 * the title to one line.
 */
package com.js.jscom.views;

import android.os.Bundle;
import android.view.View;

import com.js.jscom.R;

public class EnterSiteFragmentForNewWindowScript extends EnterSiteFragment {
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        urlEt.setHint(R.string.fill_could);
        titleTv.setMaxLines(1);
    }
}
