package com.js.jscom;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.js.jscom.utils.FileWrapper;

import java.io.File;
import java.util.ArrayList;

/**
 * Picks a file, or a folder with the extra "IsSelectDir", and returns it as the result's data
 * (a file: Uri). The intent data is the folder (or a file in the folder) to start in, the app
 * folder when absent; the extra "FilterNames" lists the name suffixes of the files to show.
 */
public class FileBrowser extends ParentActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
    private String[] filterNames;
    private boolean isSelectDir;
    private File nowDir;

    private TextView dirInfoTv;
    private View parentDirBtn;
    private ArrayAdapter<File> adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filebrowser_layout);
        Intent intent = getIntent();
        // A null extra means no filter, so every file is listed.
        filterNames = intent.getStringArrayExtra("FilterNames");
        isSelectDir = intent.getBooleanExtra("IsSelectDir", false);

        dirInfoTv = (TextView) findViewById(R.id.fileborwser_dirinfo);
        parentDirBtn = findViewById(R.id.fileborwser_right_btn);
        parentDirBtn.setOnClickListener(this);
        findViewById(R.id.fileborwser_cancle).setOnClickListener(this);
        View selectDirBtn = findViewById(R.id.fileborwser_bottom_btn);
        selectDirBtn.setOnClickListener(this);
        // The button returns the shown folder, so it exists only when picking a folder.
        selectDirBtn.setVisibility(isSelectDir ? View.VISIBLE : View.GONE);

        adapter = new ArrayAdapter<File>(this, R.layout.filebrowser_row) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super.getView casts the row to TextView, so filebrowser_row must have a TextView
                // root.
                TextView row = (TextView) super.getView(position, convertView, parent);
                File file = getItem(position);
                row.setText(file.getName());
                row.setCompoundDrawablesWithIntrinsicBounds(getIconResId(file), 0, 0, 0);
                return row;
            }
        };
        ListView listView = (ListView) findViewById(android.R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        // The start may be a file, or a path that no longer exists: the nearest existing folder
        // above it is shown.
        File start = intent.getData() != null && intent.getData().getPath() != null ?
                new File(intent.getData().getPath()) : App.getAppDir();
        // Climbs until it reaches a folder. A path with no existing folder above it ends at null
        // and falls back to the app folder.
        while (start != null && !start.isDirectory()) {
            start = start.getParentFile();
        }
        showDir(start != null ? start : App.getAppDir());
    }

    /**
     * Lists the folder: folders first, then the files whose names end with a filter suffix (all
     * files without a filter, none when picking a folder).
     */
    private void showDir(File dir) {
        nowDir = dir;
        dirInfoTv.setText(getString(R.string.FileBrowser_Path) + dir.getPath());
        // At the file-system root there is no parent, so the button is disabled.
        parentDirBtn.setEnabled(dir.getParentFile() != null);
        ArrayList<File> shown = new ArrayList<File>();
        for (File file : FileWrapper.getSortedFiles(dir.listFiles())) {
            // Folders are always listed so the user can move through the tree in either mode.
            if (file.isDirectory() || (!isSelectDir && isFiltered(file.getName())))
                shown.add(file);
        }
        adapter.clear();
        adapter.addAll(shown);
    }

    private boolean isFiltered(String name) {
        if (filterNames == null)
            return true;
        // Both sides are lowercased: "A.ZDS" matches ".zds".
        name = name.toLowerCase();
        for (String suffix : filterNames) {
            if (name.endsWith(suffix.toLowerCase()))
                return true;
        }
        return false;
    }

    private static int getIconResId(File file) {
        String name = file.getName().toLowerCase();
        // Tested first, so a folder named like "x.zdp" still gets the folder icon.
        if (file.isDirectory())
            return R.drawable.icon_folder;
        if (name.endsWith(".zdpk"))
            return R.drawable.icon_file_zdpk;
        if (name.endsWith(".zds") || name.endsWith(".ats.txt"))
            return R.drawable.icon_file_zds;
        if (name.endsWith(".zdp") || name.endsWith(".zdjs"))
            return R.drawable.icon_file_zdp;
        return R.drawable.icon_file;
    }

    private void finishWith(File chosen) {
        setResult(RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        finish();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        File file = adapter.getItem(position);
        if (file.isDirectory()) {
            showDir(file);
        } else {
            finishWith(file);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.fileborwser_right_btn) {
            // Checked again because the button's enabled state is set only when a folder is shown.
            if (nowDir.getParentFile() != null)
                showDir(nowDir.getParentFile());
        } else if (id == R.id.fileborwser_bottom_btn) {
            finishWith(nowDir);
        } else if (id == R.id.fileborwser_cancle) {
            finish();
        }
    }
}
