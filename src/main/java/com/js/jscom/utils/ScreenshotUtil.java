package com.js.jscom.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.js.jscom.App;
import com.js.jscom.R;

import java.io.File;
import java.io.FileOutputStream;

public class ScreenshotUtil {

    /**
     * Draws the activity's window into a bitmap and saves it as a PNG in the screenshot folder,
     * then tells the user where it is.
     */
    public static void shoot(final Activity activity) {
        View view = activity.getWindow().getDecorView();
        // The window must already be laid out: createBitmap throws on a width or height of zero.
        final Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        final File file = new File(App.getShootScreenDir(), System.currentTimeMillis() + ".png");
        // Compressing takes a while, so it runs off the UI thread.
        new Thread() {
            @Override
            public void run() {
                if (savePic(bitmap, file)) {
                    App.toastOnUi(activity, activity.getString(R.string.Commons_ShootScreenSuc) + file.getPath());
                } else {
                    App.toastOnUi(activity, R.string.Commons_SaveFail);
                }
                // The bitmap is recycled only after saving, because the save reads its pixels.
                // This runs whether or not the save succeeded.
                bitmap.recycle();
            }
        }.start();
    }

    /**
     * Writes the bitmap to the file as a PNG; returns whether it succeeded.
     */
    public static boolean savePic(Bitmap bitmap, File file) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            // The quality of 100 has no effect, because PNG is lossless.
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (fos != null) {
                try {
                    // A failed close is ignored; the result of compress still stands.
                    fos.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
