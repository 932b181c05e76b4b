/*
 * A bordered, centred text view that holds one file path for a script editor. setFile shortens a
 * path that lies under the app directory to one relative to the base directory, shows it as the
 * text and notifies a listener. getViewValue and setViewValue expose that relative path as a plain
 * value through ZDScriptFactory.ValueView, and getFileAbsolutePath rebuilds a full path for
 * browsing. setBaseDir has to be called before setFile; otherwise getBaseDir falls back to the app
 * directory.
 */
package com.js.jscom.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.js.jscom.App;
import com.js.jscom.MainActivity;
import com.js.jscom.R;
import com.js.jscom.script.ZDScriptFactory;
import com.js.jscom.utils.MyUtils;

import java.io.File;

public class AbsoluteFileContainView extends TextView implements ZDScriptFactory.ValueView {
    /**
     * init gives every instance this platform id.
     */
    public final static int CONTENT_ID = android.R.id.content;
    /**
     * Package-private field that getFileAbsolutePath reads directly, while getBaseDir fills it
     * with the app directory when it is still null.
     */
    File baseDir;
    private File file;//file是相对路径


    @Override
    public Object getViewValue() {
        // Returns the stored relative path, or null when no file is set.
        return getFileRelativePath();
    }

    @Override
    public void setViewValue(Object obj) {
        // Any non-null object is turned into a path by string concatenation, so a number 5 becomes
        // the file "5".
        setFile(obj == null ? null : new File(obj + ""));
    }

    public String getFileRelativePath() {
        if (file != null)
            return file.getPath();
        return null;
    }

    public String getFileAbsolutePath() {
        // MyUtils.getAbsolutePath joins the base directory field with the stored relative path.
        if (file != null)
            return MyUtils.getAbsolutePath(baseDir, file.getPath());
        // With no file set, browsing starts at the script directory of the window currently shown.
        return MainActivity.getInstance().getShowingWindow().getScriptManager().getScriptFileDir().getPath();//默认浏览脚本根目录
    }

    public File getBaseDir() {
        if (baseDir == null) {
            // Lazy default: the first call without an explicit base caches the app directory.
            baseDir = App.getAppDir();
        }
        return baseDir;
    }

    public void setBaseDir(File baseDir) {
        this.baseDir = baseDir;
    }

    /**
     * A null file shows the "please select" prompt and clears the previous file; the listener is
     * still notified, with null.
     */
    public void setFile(File file) {
        if (file == null) {
            setText(R.string.please_select_file);
            this.file = null;
        } else {
            String path = file.getPath();
            try {
                // Only paths under the app directory are shortened; other paths, and any path
                // whose shortening throws, are kept as given.
                if (path.startsWith(App.getAppDir().getPath())) {
                    path = MyUtils.getRelativePath(getBaseDir().getPath(), path);
                }
            } catch (Exception e) {
            }
            setText(path);
            // The stored file is the displayed path, so getFileRelativePath returns exactly the
            // text shown.
            this.file = new File(path);
        }
        if (onFileChangeListener != null) {
            // The listener receives the argument as passed, which may be absolute, not the
            // shortened form held in this.file.
            onFileChangeListener.onFileChange(file);
        }
    }

    public OnFileChangeListener getOnFileChangeListener() {
        return onFileChangeListener;
    }

    public void setOnFileChangeListener(OnFileChangeListener onFileChangeListener) {
        this.onFileChangeListener = onFileChangeListener;
    }

    private OnFileChangeListener onFileChangeListener;

    public interface OnFileChangeListener {
        void onFileChange(File file);
    }

    public AbsoluteFileContainView(Context context) {
        super(context);
        init();
    }

    public AbsoluteFileContainView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AbsoluteFileContainView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setId(CONTENT_ID);
        // Padding is 6 dp vertically and 12 dp horizontally, scaled by screen density; at density
        // 2 that is 12 and 24 pixels.
        int p = (int) (6 * getResources().getDisplayMetrics().density);
        setPadding(2 * p, p, 2 * p, p);
        setBackgroundResource(R.drawable.common_border_on_blackbg);
        setTextColor(ContextCompat.getColor(getContext(), R.color.text_white));
        setGravity(Gravity.CENTER);
    }
}
