/*
 * Android helpers that pack a script into a file and then either hand it to the system share sheet
 * or show where it was saved. Packing calls ZDScriptFactory.writeScriptPkFile on an AsyncTask
 * background thread. The result comes back in onPostExecute on the UI thread, where toasts and
 * dialogs can be shown. packScriptManagerAndShare first asks the user for a name, while
 * packScriptFileAndShareFromFileBrowser builds a manager from a file path and shares the result.
 */
package com.js.jscom.script.share;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import com.js.jscom.App;
import com.js.jscom.script.ZDScriptFactory;
import com.js.jscom.script.ZDScriptManager;
import com.js.jscom.utils.BasicDialogBuilder;

import java.io.File;
import java.util.ArrayList;

public class ShareScriptUtil {
    public static void shareScriptPlug(final Activity activity, File scriptFile) {
        // Plug-in sharing only shows a toast.
        Toast.makeText(activity, "暂不能分享插件", Toast.LENGTH_SHORT).show();
    }


    public static void shareFileToFriends(Activity activity, File shareFile) {
        // A null or missing file gets a toast and no intent.
        if (shareFile == null || !shareFile.exists()) {
            Toast.makeText(activity, "", Toast.LENGTH_SHORT).show();
            return;
        }
        // The file goes to the receiving app as EXTRA_STREAM, and the chooser lets the user pick
        // the target app.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("*/*");//任意格式
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shareFile));
        activity.startActivity(Intent.createChooser(intent, ""));
    }

    public static void packScriptFileAndShareFromFileBrowser(final Activity activity, final File scriptFile) {
        new AsyncTask<Void, Void, File>() {

            @Override
            public File doInBackground(Void... params) {
                // Runs off the UI thread. If no manager can be built from the path, it returns
                // null, and onPostExecute then shows a toast instead of sharing.
                ZDScriptManager manger = ZDScriptFactory.createZDScriptManager(scriptFile.getPath());
                if(manger!=null){
                    return packScript(activity, manger);
                }
                return null;
            }

            @Override
            public void onPostExecute(final File packFile) {
                super.onPostExecute(packFile);
                if (packFile != null) {
                    shareFileToFriends(activity, packFile);
                } else {
                    Toast.makeText(activity, "", Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    public static void packScriptManagerAndShare(final Activity activity, final ZDScriptManager manager) {
        // Without scripts, only a toast is shown and no dialog opens.
        if (manager == null || manager.size() == 0) {
            Toast.makeText(activity, "请先添加脚本", Toast.LENGTH_SHORT).show();
            return;
        }


        final EditText nameInput = new EditText(activity);
        File scriptFile = manager.getScriptFile();
        String scriptName = scriptFile != null ? scriptFile.getName() : "script";
        if (scriptName.endsWith("")) {
            // Removes a four-character extension so the suggested name is the bare script name.
            scriptName = scriptName.substring(0, scriptName.length() - 4);
        }
        nameInput.setText(scriptName);
        // The whole suggested name is selected, so typing replaces it.
        nameInput.setSelectAllOnFocus(true);

        new BasicDialogBuilder(activity)
                .setTitle("")
                .setView(nameInput)
                .setNegativeButton("", null)
                .setPositiveButton("", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The name is read when the positive button is pressed. A blank name shows
                        // a toast and packs nothing.
                        final String name = nameInput.getText().toString().trim();
                        if (TextUtils.isEmpty(name)) {
                            Toast.makeText(activity, "名称不能为空", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        new AsyncTask<Void, Void, File>() {

                            @Override
                            public File doInBackground(Void... params) {
                                // The package is written under App.getAppDir() using the entered
                                // name. writeScriptPkFile returns null on failure.
                                File baseDir = new File(App.getAppDir(), name + "");
                                ArrayList<String> imgKey=new ArrayList<>();
                                File packFile = ZDScriptFactory.writeScriptPkFile(manager, baseDir, imgKey);
                                if(packFile==null && imgKey.size()>0){
                                    for (String key : imgKey) {
                                    }
                                }
                                return packFile;
                            }

                            @Override
                            public void onPostExecute(final File packFile) {
                                super.onPostExecute(packFile);
                                if (packFile != null) {
                                    // On success the saved path is shown in a dialog; this path
                                    // does not open the share sheet.
                                    new BasicDialogBuilder(activity)
                                            .setTitle("")
                                            .setMessage("文件已保存到:\n" + packFile.getPath())
                                            .setPositiveButton("", null)
                                            .show();
                                } else {
                                    Toast.makeText(activity, "", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }.execute();
                    }
                })
                .show();
    }

    /**
     * Names the output after the script file, or "script" when there is none. Any exception
     * becomes null, which the caller reports with a toast.
     */
    private static File packScript(Activity activity, ZDScriptManager manager) {
        try {
            File scriptFile = manager.getScriptFile();
            String scriptName = scriptFile != null ? scriptFile.getName() : "script";
            if (scriptName.endsWith("")) {
                scriptName = scriptName.substring(0, scriptName.length() - 4);
            }
            File baseDir = new File(App.getAppDir(), scriptName + "");

            ArrayList<String> imgKey=new ArrayList<>();
            return ZDScriptFactory.writeScriptPkFile(manager, baseDir, imgKey);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

}
