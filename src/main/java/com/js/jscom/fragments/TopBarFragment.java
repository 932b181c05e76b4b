/*
 * Builds the browser's top bar (address button, reload, star checkbox, more menu, window-name
 * label and progress bar) and keeps it in step with the activity's showing window. Besides its own
 * view, it can make one extra copy of the same layout through getCopyedTopView, which the web view
 * embeds as its title bar. The setters below write to both the fragment view and that copy. Both
 * views send clicks to the same onClick, so the address, reload and star buttons act alike in
 * either place. In fullscreen mode, progress updates also go to the activity's fullscreen progress
 * bar.
 */
package com.js.jscom.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.js.jscom.MainActivity;
import com.js.jscom.R;
import com.js.jscom.bookmarkhistory.BookmarkHistoryActivity;
import com.js.jscom.inputsite.InputSiteActivity;
import com.js.jscom.utils.ScreenshotUtil;
import com.js.jscom.views.MySpinnerImageButton;
import com.js.jscom.window.BrowserWindow;

public class TopBarFragment extends Fragment implements View.OnClickListener {

    /**
     * Second inflation of this top bar, made by the first getCopyedTopView call and reused after
     * that; it is null until then, so every writer checks it.
     */
    private View copyedView;
    /**
     * Set only while fullscreen is on; when it is non-null, progress updates are copied to it.
     */
    private ProgressBar fullscreenProgressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_topbar, container, false);

        // init address button
        Button addressButton = (Button) v.findViewById(R.id.topbar_address_but);
        addressButton.setOnClickListener(this);
        v.findViewById(R.id.topbar_address_reload).setOnClickListener(this);

        // init icon_more
        MySpinnerImageButton siv = (MySpinnerImageButton) v
                .findViewById(R.id.topbar_icon_more);
        // The position in R.array.Top_More picks the action: 0 opens page info, 1 takes a
        // screenshot, and any other index does nothing.
        siv.setItems(R.array.Top_More, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        MainActivity.getInstance().openPageInfo();
                        break;
                    case 1:
                        ScreenshotUtil.shoot(getMyActivity());
                        break;
                }

            }
        });

        // add fav button click
        ((CheckBox) v.findViewById(R.id.topbar_icon_star))
                .setOnClickListener(this);

        // Failures here, for example when there is no showing window yet, are swallowed so the bar
        // still inflates with the layout's default text.
        try {
            addressButton.setText(getMyActivity().getShowingWindow().getTitle());
        } catch (Exception e) {
        }

        try {
            TextView windowNameTextView = (TextView) v
                    .findViewById(R.id.topbar_window_name_tv);
            String windowName = MainActivity.getInstance().getShowingWindow()
                    .getWindowName();
            // An empty or null name hides the label completely instead of leaving a blank line.
            if (TextUtils.isEmpty(windowName)) {
                windowNameTextView.setVisibility(View.GONE);
            } else {
                windowNameTextView.setVisibility(View.VISIBLE);
                windowNameTextView.setText(windowName);
            }
        } catch (Exception e) {

        }

        return v;
    }

    /**
     * Reuses onCreateView with a null container, so the copy gets the same listeners pointing at
     * this fragment. Only the first call inflates; later calls return the cached view, even for
     * another WebView.
     */
    public View getCopyedTopView(WebView web) {
        if (copyedView == null) {
            copyedView = onCreateView(LayoutInflater.from(web
                            .getContext()),
                    null, null);
            // find MoreButton of copyedView
            MySpinnerImageButton siv = copyedView.findViewById(R.id.topbar_icon_more);
            // The copy's more button gets a listener that clicks the fragment's own more button,
            // so the menu comes from the real view; it does nothing once the fragment has no view.
            siv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (getView() != null) {
                        getView().findViewById(R.id.topbar_icon_more).performClick();
                    }
                }
            });
        }
        return copyedView;
    }

    /**
     * Entering fullscreen hides the embedded copy and starts copying progress to the activity's
     * fullscreen bar; leaving makes that bar invisible, stops the copying and shows the copy
     * again.
     */
    public void setFullScreen(boolean is) {
        if (is) {
            fullscreenProgressBar = getMyActivity().getFullScreenProgressBar();
            if (copyedView != null)
                copyedView.setVisibility(View.GONE);
        } else {
            if (fullscreenProgressBar != null)
                fullscreenProgressBar.setVisibility(View.INVISIBLE);
            fullscreenProgressBar=null;
            if (copyedView != null)
                copyedView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The fragment's bar is set first, so if the fragment has no view the exception also skips the
     * fullscreen bar.
     */
    public void setProgressVisibility(int visibility) {
        try {
            ((ProgressBar) getView().findViewById(android.R.id.progress))
                    .setVisibility(visibility);
            if (fullscreenProgressBar != null) {
                fullscreenProgressBar.setVisibility(visibility);
            }
        } catch (Exception e) {
        }
    }

    public void setProgress(int progress) {
        try {
            ((ProgressBar) getView().findViewById(android.R.id.progress))
                    .setProgress(progress);
            if (fullscreenProgressBar != null) {
                fullscreenProgressBar.setProgress(progress);
            }
        } catch (Exception e) {

        }
    }

    /**
     * A null title leaves both bars unchanged. The fragment view is written before the copy, so a
     * missing fragment view also skips the copy.
     */
    public void setTitle(String title) {
        if (title == null)
            return;
        try {
            ((Button) getView().findViewById(R.id.topbar_address_but))
                    .setText(title);
            if (copyedView != null)
                ((Button) copyedView.findViewById(R.id.topbar_address_but))
                        .setText(title);

        } catch (Exception e) {

        }
    }

    /**
     * Nothing happens before the fragment has a view; the copy is only updated together with it.
     */
    public void refreshWindowName() {
        if (getView() == null)
            return;
        String name = MainActivity.getInstance().getShowingWindow()
                .getWindowName();
        TextView tv = ((TextView) getView().findViewById(
                R.id.topbar_window_name_tv));
        // record original padding
        int pad = ((ViewGroup) tv.getParent()).getPaddingBottom();
        // copyed view
        TextView copyTv = (copyedView != null) ? ((TextView) copyedView
                .findViewById(R.id.topbar_window_name_tv)) : null;
        // The bottom padding of the label's parent is the base for every side. Hiding the label
        // puts it back on top too, while showing the label sets the top to zero: pad 8 gives
        // (8,0,8,8). The copy's parent gets the value read from the original.
        if (TextUtils.isEmpty(name)) {
            tv.setVisibility(View.GONE);
            ((ViewGroup) tv.getParent()).setPadding(pad, pad, pad, pad);
            if (copyTv != null) {
                copyTv.setVisibility(View.GONE);
                ((ViewGroup) copyTv.getParent()).setPadding(pad, pad, pad, pad);
            }
        } else {
            tv.setVisibility(View.VISIBLE);
            tv.setText(name);
            ((ViewGroup) tv.getParent()).setPadding(pad, 0, pad, pad);
            if (copyTv != null) {
                copyTv.setVisibility(View.VISIBLE);
                copyTv.setText(name);
                ((ViewGroup) copyTv.getParent()).setPadding(pad, 0, pad, pad);
            }
        }
    }

    public MainActivity getMyActivity() {
        return (MainActivity) this.getActivity();
    }

    @Override
    public void onClick(View v) {
        BrowserWindow w = getMyActivity().getShowingWindow();
        String url = w.getUrl();
        int id = v.getId();
        if (id == R.id.topbar_address_but) {
            String showurl = url;
            // On the home page the address counts as empty, so the input screen opens blank.
            if (showurl.equals(BrowserWindow.getHomeUrl())) {
                showurl = "";
            }
            try {
                getActivity().startActivityForResult(
                        new Intent(getActivity(), InputSiteActivity.class)
                                .putExtra("url", showurl), MainActivity.Requst_InputSite);
                // Passing 0 for both animations opens the input screen with no transition.
                getActivity().overridePendingTransition(0, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (id == R.id.topbar_address_reload) {
            getMyActivity().getShowingWindow().clickReload();
        } else if (id == R.id.topbar_icon_star) {
            CheckBox cb = (CheckBox) v;
            // The click has already toggled the box when this runs. With no real page (no URL, or
            // the home page) there is nothing to bookmark, so the box is reset and the
            // bookmark/history screen opens instead.
            if (url == null || url.length() == 0
                    || url.equals(BrowserWindow.getHomeUrl())) {
                try {
                    getActivity()
                            .startActivityForResult(
                                    new Intent(getActivity(),
                                            BookmarkHistoryActivity.class),
                                    MainActivity.Requst_LoadBookmarkHistory);
                    cb.setChecked(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Checked after the click means the user is adding a bookmark. Unchecked means
                // removing it, after which the box is synced again from the window's actual state.
                if (cb.isChecked()) {
                    getMyActivity().showAddBookmarkDialog();
                } else {
                    getMyActivity().removeNowPageBookmark();
                    refreshNowPageFavState();
                }
            }
        }

    }

    /**
     * Sets both the fragment's star and the copy's star from whether the showing window's current
     * page is bookmarked; either view may be missing.
     */
    public void refreshNowPageFavState() {
        View v = getView();
        if (v != null) {
            ((CheckBox) v.findViewById(R.id.topbar_icon_star))
                    .setChecked(getMyActivity().getShowingWindow()
                            .isNowPageFaved());
        }
        if (copyedView != null)
            ((CheckBox) copyedView.findViewById(R.id.topbar_icon_star))
                    .setChecked(getMyActivity().getShowingWindow()
                            .isNowPageFaved());
    }
}
