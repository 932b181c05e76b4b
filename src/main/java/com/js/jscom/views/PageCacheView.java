/*
 * Frame layout that shows a saved page picture under a copy of the top bar. init adds a full-size
 * image child first and then the inflated bar pinned to the top, so the bar is drawn over the
 * image. setTitle fills in the bar, and setImagePath loads the picture from a file.
 */
package com.js.jscom.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.js.jscom.R;
import com.js.jscom.preference.SettingActivity;

public class PageCacheView extends ScaleableFrameLayout {
    PageImage imageView;
    View titleView;

    public PageCacheView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public PageCacheView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        addView(imageView=new PageImage(getContext()),ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        addView(titleView = View.inflate(getContext(), R.layout.fragment_topbar, null),new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,Gravity.TOP));
    }

    public PageCacheView(Context context) {
        super(context);
        init();
    }

    public void setTitle(String title, String windowName) {
        Button button = titleView.findViewById(R.id.topbar_address_but);
        button.setText(title);
        TextView textView = titleView.findViewById(R.id.topbar_window_name_tv);
        // The container's bottom padding is reused as the padding for the other sides, so the
        // layout's own bottom value sets all the spacing.
        int pad = ((ViewGroup) textView.getParent()).getPaddingBottom();
        // With no window name, the name line is hidden and the top padding is restored; with a
        // name, the top padding drops to 0.
        if(TextUtils.isEmpty(windowName)){
            textView.setVisibility(View.GONE);
            ((ViewGroup)textView.getParent()).setPadding(pad,pad,pad,pad);
        }else{
            textView.setVisibility(View.VISIBLE);
            textView.setText(windowName);
            ((ViewGroup)textView.getParent()).setPadding(pad,0,pad,pad);
        }
    }

    public void setImagePath(String imagePath) {
        imageView.setImagePath(imagePath);
    }

    public class PageImage extends ImageView{
        private String lastPath;

        public PageImage(Context context) {
            super(context);
            // FIT_XY stretches the picture to the view's size without keeping its aspect ratio.
            setScaleType(ScaleType.FIT_XY);
        }
        public void setImagePath(String path) {
            // The same non-null path is not decoded twice, while a null path is always handled and
            // clears the image.
            if(path != null && path.equals(lastPath)) return;
            lastPath = path;
            Bitmap image = null;
            try {
                // A missing or unreadable file makes decodeFile return null, and any exception it
                // throws is ignored, so image stays null.
                image = path==null?null:BitmapFactory.decodeFile(path);
            }catch (Exception e){ }
            // When there is no file or it cannot be decoded, the image set earlier is cleared and
            // the theme background colour shows.
            if(image==null) setBackgroundColor(SettingActivity.getThemeBgColor());
            setImageBitmap(image);
        }
    }
}
