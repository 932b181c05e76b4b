/*
 * FileSelectFragment for directories. The browser opens with IsSelectDir true and no filter, paths
 * are shortened against the parent of the app directory, and the initial value is the current
 * script directory.
 */
package com.js.jscom.views;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.js.jscom.App;
import com.js.jscom.FileBrowser;
import com.js.jscom.MainActivity;

import java.io.File;

public class FolderSelectFragment extends FileSelectFragment {
    public void onClick(View v) {
        startActivityForResult(new Intent(getActivity(), FileBrowser.class)
                .setData(Uri.fromFile(new File(fileContainView.getFileAbsolutePath())))
                .putExtra("IsSelectDir", true), 1);
    }

    @Override
    public File getBaseDir() {
        return App.getAppDir().getParentFile();
    }

    @Override
    public File getDefaultFile() {
        return MainActivity.getInstance().getShowingWindow().getScriptManager().getScriptFileDir();
    }
}
