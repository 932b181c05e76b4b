/*
 * Extends the file picker with a description panel for script plugins. When the picked file
 * changes, refreshView reads the file's leading comment block through getAnnotation, shows the
 * free text in infoTv and builds one input row per @param entry in argsList. For .zdjs files it
 * also hands the file to PlugInfoBtn for the remote check. ArgsList exposes the typed argument
 * values as a JSON array of strings in row order and can refill the rows from such an array.
 */
package com.js.jscom.views;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.js.jscom.App;
import com.js.jscom.R;
import com.js.jscom.script.ZDScriptFactory;
import com.js.jscom.utils.MyUtils;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class PlugSelectEditScriptFragment extends FileSelectFragment {

    public static class PlugAnnotation {
        public final String comment;
        public final List<NameValuePair> params;

        public PlugAnnotation(String comment, List<NameValuePair> params) {
            this.comment = comment;
            this.params = params;
        }
    }

    private static final String[] emptyLineStarts = new String[]{"//", "/**", "/*", "*/", "*"};

    public static PlugAnnotation getAnnotation(String path) throws IOException {
        StringBuilder comment = new StringBuilder();
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

        String source = ZDScriptFactory.readFile(path);

        String lineStr;
        BufferedReader br = new BufferedReader(new StringReader(source));
        while ((lineStr = br.readLine()) != null) {
            lineStr=lineStr.trim();
            if (lineStr.length() == 0) continue;
            boolean matched = false;
            for (String start : emptyLineStarts) {
                if (lineStr.startsWith(start)) {
                    matched = true;
                    // Once some text is collected, each further comment line first adds a line
                    // break, even @param lines and lines that are empty after the prefix. The trim
                    // on return drops the trailing breaks.
                    if (!TextUtils.isEmpty(comment)) comment.append("\n");
                    lineStr = lineStr.substring(start.length()).trim();
                    if (TextUtils.isEmpty(lineStr)) break;
                    if (lineStr.startsWith("@param ")) {
                        lineStr = lineStr.substring(7);
                        int blankIndex = lineStr.indexOf(" ");
                        // The name ends at the first space; with no space, the whole rest of the
                        // line is used as both name and description.
                        if (blankIndex > -1)
                            params.add(new BasicNameValuePair(lineStr.substring(0, blankIndex), lineStr.substring(blankIndex)));
                        else
                            params.add(new BasicNameValuePair(lineStr, lineStr));
                        break;
                    }
                    comment.append(lineStr);
                    break;
                }
            }
            // stop at the first line that is not a comment
            if (!matched) break;
        }
        br.close();
        return new PlugAnnotation(comment.toString().trim(), params);
    }

    private TextView infoTv;
    private ArgsList argsList;
    private PlugInfoBtn plugInfoBtn;

    /**
     * Called on every file change. Clearing plugInfoBtn first hides the label and forgets the old
     * file, so a pending check for that file cannot show its message. Only .zdp and .zdjs files
     * are parsed, and read or parse errors are swallowed, which leaves the info text and argument
     * rows unchanged.
     */
    public void refreshView(File file) {

        if (plugInfoBtn != null) plugInfoBtn.setFile(null);

        if (file == null) {
            infoTv.setText(null);
            infoTv.setVisibility(View.GONE);
            return;
        }

        //获取注释
        String filePath = MyUtils.getAbsolutePath(getBaseDir(), file.getPath());
        if (file.getPath().endsWith(".zdp") || file.getPath().endsWith(".zdjs"))
            try {
                PlugAnnotation annotation = getAnnotation(filePath);
                if (!TextUtils.isEmpty(annotation.comment)) {
                    infoTv.setText(getString(R.string.Commons_HowToUse) + ": " + annotation.comment);
                    infoTv.setVisibility(View.VISIBLE);
                } else infoTv.setVisibility(View.GONE);
                argsList.setArgs(annotation.params);

            } catch (Exception e) {

            }

        //转移插件状态
        if (plugInfoBtn != null) if (file.getPath().endsWith(".zdjs")) plugInfoBtn.setFile(new File(filePath));
    }

    /**
     * Appends the plugin label, the usage text and the argument list below the picker's own views,
     * in that order, and routes file changes to refreshView. refreshView needs infoTv and
     * argsList, which exist only after this has run.
     */
    @Override
    public LinearLayout onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final LinearLayout root = super.onCreateView(inflater, container, savedInstanceState);
        fileContainView.setOnFileChangeListener(new AbsoluteFileContainView.OnFileChangeListener() {
            @Override
            public void onFileChange(File file) {
                refreshView(file);
            }
        });
        plugInfoBtn = new PlugInfoBtn(inflater.getContext());
        root.addView(plugInfoBtn, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        infoTv = new TextView(getActivity());
        infoTv.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_white));
        infoTv.setTextSize(12);
        infoTv.setVisibility(View.GONE);
        root.addView(infoTv, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        argsList = new ArgsList(inflater.getContext());
        argsList.setTag(App.getContext().getString(R.string.plug_args));
        root.addView(argsList, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return root;
    }

    /**
     * Vertical list of ArgsItem rows. As a ZDScriptFactory.ValueView, its value is a JSONArray of
     * the row texts.
     */
    public static class ArgsList extends LinearLayout implements ZDScriptFactory.ValueView {
        public ArgsList(Context context) {
            super(context);
            setOrientation(VERTICAL);
        }

        /**
         * Rebuilds every row, so values typed for a previous file are discarded.
         */
        public void setArgs(List<NameValuePair> params) {
            removeAllViews();
            for (NameValuePair param : params)
                addView(new ArgsItem(getContext(), param), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        @Override
        public JSONArray getViewValue() {
            JSONArray array = new JSONArray();
            for (int i = 0; i < getChildCount(); i++) {
                ArgsItem childAt = (ArgsItem) getChildAt(i);
                array.put(childAt.getValue());
            }
            return array;
        }

        @Override
        public void setViewValue(Object value) {
            try {
                JSONArray array = (JSONArray) value;
                int conut = array.length();
                for (int i = 0; i < getChildCount(); i++) {
                    ArgsItem childAt = (ArgsItem) getChildAt(i);
                    if (i < conut) childAt.setValue(array.getString(i));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * One argument row: a label, a text field and a "?" button that carries the description.
     */
    public static class ArgsItem extends LinearLayout {

        private TextView textView;
        private EditText editText;

        public ArgsItem(Context context, NameValuePair param) {
            super(context);
            setOrientation(HORIZONTAL);
            String argName = param.getName();
            boolean must = true;
            // A name in square brackets, such as "[y]", marks the argument optional: the label
            // shows "y" and the hint switches from the required text to the optional one.
            if (argName.startsWith("[") && argName.endsWith("]")) {
                must = false;
                argName = argName.substring(1, argName.length() - 1);
            }
            textView = new TextView(context);
            textView.setTextColor(ContextCompat.getColor(context, R.color.text_white));
            textView.setText(argName);
            addView(textView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);


            editText = new EditText(context);
            editText.setBackgroundResource(android.R.drawable.editbox_background);
            editText.setTextColor(ContextCompat.getColor(context, R.color.window_background));
            editText.setHint(context.getString(must?R.string.fill_must:R.string.fill_could));
            addView(editText, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            MyShowInfoButton showInfoBtn = new MyShowInfoButton(context);
            // The @param description is reached through this button rather than shown inline.
            showInfoBtn.setInfo(param.getValue());
            showInfoBtn.setText("?");
            showInfoBtn.setBackgroundResource(R.drawable.common_border_on_blackbg);
            showInfoBtn.setTextColor(ContextCompat.getColor(context, R.color.text_white));
            showInfoBtn.setMinHeight(0);
            showInfoBtn.setMinWidth(0);
            showInfoBtn.setPadding(0, 0, 0, 0);
            addView(showInfoBtn, (int) App.convertDpi(32), (int) App.convertDpi(32));
        }

        public String getValue() {
            return editText.getText().toString();
        }

        public void setValue(String value) {
            editText.setText(value);
        }
    }

    /**
     * The same two extensions that refreshView parses for annotations.
     */
    @Override
    public String[] getFilterNames() {
        return new String[]{".zdp", ".zdjs"};
    }
}
