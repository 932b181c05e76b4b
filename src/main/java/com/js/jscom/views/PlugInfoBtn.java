/*
 * Shows a small hidden label for a script file and reveals it only when a remote check rejects the
 * file. setFile hashes the file's text with MD5 and sends the hash to a REST check endpoint. On a
 * 404 reply it shows the server's message, but only if the same file is still the one selected.
 */
package com.js.jscom.views;

import android.content.Context;
import android.widget.TextView;

import com.js.jscom.script.RestTask;
import com.js.jscom.script.ZDScriptFactory;
import com.js.jscom.utils.MyUtils;

import java.io.File;

class PlugInfoBtn extends TextView{

    /**
     * File most recently passed to setFile. The response callback compares against it so that a
     * late reply for an earlier file is ignored.
     */
    File currentFile;

    public PlugInfoBtn(Context context) {
        super(context);
        setTextSize(12);
        setTextColor(context.getResources().getColor(android.R.color.white));
        setMinHeight(0);
        setMinWidth(0);
        setVisibility(GONE);
    }

    public void setFile(File file){
        setVisibility(GONE);
        currentFile=file;
        if(file==null) return;
        try {
            String jsStr=ZDScriptFactory.readFile(file.getPath());
            String md5=MyUtils.MD5(jsStr.getBytes());
            new RestTask<Boolean>(getContext(),"http://203.0.113.10:8080/rest/plug/check?s="+md5){
                @Override
                public void onPostExecuteSuc(Boolean result) {

                }

                @Override
                public void onPostExecuteFail(int responseCode, String msg) {
                    if(responseCode==404&&file.equals(PlugInfoBtn.this.currentFile)){
                        PlugInfoBtn.this.setVisibility(VISIBLE);
                        PlugInfoBtn.this.setText(msg);
                    }
                }
            }.setShowCommonBizErrorDialog(false).setToast(false).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
