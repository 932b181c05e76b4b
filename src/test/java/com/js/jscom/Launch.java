package com.js.jscom;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.js.jscom.window.BrowserWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app the way the launcher does and shows what is on screen: the texts on stdout and a
 * screenshot in target/launch.png. Run with {@code mvn -q test -Dtest=Launch}; the name keeps it
 * out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Launch {

    /**
     * Grants what RequirePermissionActivity asks for, starts MainActivity with the launcher's intent
     * and runs the main looper until the first window's page has come back from the WebCore pool.
     */
    static MainActivity start() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the activity is built so that the start does not stop on a permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.POST_NOTIFICATIONS);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, MainActivity.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        waitForPage(activity.getShowingWindow());
        return activity;
    }

    /** Runs the main looper until the window's page load on the WebCore pool has finished. */
    static void waitForPage(BrowserWindow window) throws InterruptedException {
        // At most 200 rounds with 50 ms sleeps, about 10 s. It returns without failing if the page
        // never settles, so callers check the state themselves.
        for (int i = 0; i < 200 && !(window.isPageInit() && !window.isLoading()); i++) {
            // Idling between sleeps runs the results the pool posts to the main looper; without it
            // the flags would never change.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launch() throws Exception {
        MainActivity activity = start();
        BrowserWindow window = activity.getShowingWindow();
        System.out.println("windows: " + activity.getAllWindowsCount() + ", showing: " + window.getUrl()
                + " (" + window.getTitle() + ")");
        View decor = activity.getWindow().getDecorView();
        printTexts(decor);
        // Width and height come from the layout the qualifiers give. A zero size would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // A relative path, resolved against the working directory, which is the module root under
        // mvn.
        File png = new File("target/launch.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    private static void printTexts(View v) {
        // A view that is not shown hides its whole subtree, so recursion stops here.
        if (!v.isShown())
            return;
        // Only non-empty texts with some visible area on screen are printed.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0 && v.getGlobalVisibleRect(new Rect()))
            System.out.println(v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                printTexts(((ViewGroup) v).getChildAt(i));
    }
}
