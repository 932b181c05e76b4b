/*
 * Hosts one AbsoluteFileContainView inside a vertical LinearLayout. Tapping the view launches
 * FileBrowser at the current path, and the picked file returns through onActivityResult into
 * setFile. The fragment's tag decides which extensions the browser is given. getBaseDir and
 * getDefaultFile are hooks that subclasses override to change the relative base and the initial
 * file.
 */
package com.js.jscom.views;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.js.jscom.FileBrowser;
import com.js.jscom.MainActivity;
import com.js.jscom.R;
import com.js.jscom.script.ZDScriptManager;

import java.io.File;

/**
 * 选择文件/文件夹，setfile再成功的回调中被调用
 */
public class FileSelectFragment extends Fragment implements View.OnClickListener {
    /**
     * Null until onCreateView runs, so setFile does nothing when called before that.
     */
    AbsoluteFileContainView fileContainView;

    public void setFile(String relativePath) {
        if (fileContainView != null)
            fileContainView.setFile(relativePath == null ? null : new File(relativePath));
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1, the one onClick uses, together with RESULT_OK is handled.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            if (data != null && data.getData() != null) {
                // The URI path arrives absolute; the view shortens it when it lies under the app
                // directory.
                String fileName = data.getData().getPath();
                if (fileName != null) {
                    setFile(fileName);
                }
            }
        }
    }

    @Override
    public LinearLayout onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        File file = getDefaultFile();
        LinearLayout v = new LinearLayout(getActivity());
        v.setOrientation(LinearLayout.VERTICAL);
        fileContainView = new AbsoluteFileContainView(getActivity());
        fileContainView.setTag(getTag());
        // The base is set first, so a default file is relativised against this fragment's base.
        fileContainView.setBaseDir(getBaseDir());
        // With the default null file this shows the please-select prompt and notifies no listener,
        // since none is set yet.
        fileContainView.setFile(file);
        fileContainView.setOnClickListener(this);
        // 5 dp vertically and 10 dp horizontally, replacing the 6 dp padding that the view's own
        // init applied.
        int p = (int) (5 * getResources().getDisplayMetrics().density);
        fileContainView.setPadding(2 * p, p, 2 * p, p);
        v.addView(fileContainView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return v;
    }

    /**
     * 文件选择起始目录，默认为脚本根目录
     */
    public File getBaseDir() {
        // Reads the window MainActivity is currently showing: inside a package the script file
        // itself is the base, otherwise the script's directory.
        ZDScriptManager scriptManager = MainActivity.getInstance().getShowingWindow().getScriptManager();
        return scriptManager.isInPackage() ?
                scriptManager.getScriptFile() : scriptManager.getScriptFileDir();
    }

    /**
     * A null or unmatched tag returns null, which is still put as the FilterNames extra; three of
     * the tags share the same extension list.
     */
    public String[] getFilterNames() {
        String tag = getTag();
        if (tag == null) return null;
        if (tag.equals(getString(R.string.type_run_plugin))) {
            return new String[]{".zdp", ".zdjs"};
        } else if (tag.equals(getString(R.string.local_scripts))) {
            return new String[]{".ats.txt", ".zds", ".zdpk"};
        } else if (tag.equals(getString(R.string.change_to))) {
            return new String[]{".ats.txt", ".zds", ".zdpk"};
        } else if (tag.equals(getString(R.string.bund_script))) {
            return new String[]{".ats.txt", ".zds", ".zdpk"};
        }
        return null;
    }

    public void onClick(View v) {
        // getFileAbsolutePath falls back to the script directory when nothing is chosen, so the
        // browser always gets a start path.
        startActivityForResult(new Intent(getActivity(), FileBrowser.class)
                .setData(Uri.fromFile(new File(fileContainView.getFileAbsolutePath())))
                .putExtra("FilterNames", getFilterNames())
                .putExtra("IsSelectDir", false), 1);
    }

    public File getDefaultFile() {
        // Null here, so the view starts on the select prompt unless a subclass overrides this.
        return null;
    }
}
