/*
 * Tests FileBrowser under Robolectric against a real folder under App.getAppDir(), which folder()
 * fills with a subfolder, two top-level files and one nested file. Each test starts the browser
 * with the extras a caller passes and reads the list through the adapter's row views. One test
 * filters by suffix, enters the subfolder, goes back up and picks a file; the other picks a folder
 * and checks the data URI of the result intent.
 */
package com.js.jscom;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileBrowserTest {

    /**
     * Each row is rendered with getView and its text is read, so the names come in list order as
     * the user sees them; every row is taken to be a TextView.
     */
    private static List<String> shown(FileBrowser browser) {
        ListView list = browser.findViewById(android.R.id.list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++)
            names.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
        return names;
    }

    /**
     * mkdirs and createNewFile leave existing entries in place; a.ZDS has an upper-case suffix and
     * b.txt matches no filter.
     */
    private static File folder() throws Exception {
        File dir = new File(App.getAppDir(), "browse");
        new File(dir, "sub").mkdirs();
        new File(dir, "a.ZDS").createNewFile();
        new File(dir, "b.txt").createNewFile();
        new File(dir, "sub/c.zds").createNewFile();
        return dir;
    }

    /** As a script editor's file field starts it (FileSelectFragment): a start folder and the script suffixes. */
    @Test
    public void showsFoldersAndFilteredFilesEntersAFolderAndReturnsTheChosenFile() throws Exception {
        File dir = folder();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileBrowser.class)
                .setData(Uri.fromFile(dir)).putExtra("FilterNames", new String[] { ".ats.txt", ".zds", ".zdpk" });
        FileBrowser browser = Robolectric.buildActivity(FileBrowser.class, intent).setup().get();
        assertEquals(View.GONE, browser.findViewById(R.id.fileborwser_bottom_btn).getVisibility());
        // The expected list has a.ZDS matched to ".zds" whatever its case, and b.txt left out.
        assertEquals(List.of("sub", "a.ZDS"), shown(browser));

        ListView list = browser.findViewById(android.R.id.list);
        // Position 0 is sub, so this click enters it.
        list.performItemClick(null, 0, 0);
        assertEquals(List.of("c.zds"), shown(browser));
        assertEquals("路径：" + new File(dir, "sub").getPath(), ((TextView) browser.findViewById(R.id.fileborwser_dirinfo)).getText().toString());
        // The right button goes back to the parent folder and restores the first listing.
        browser.findViewById(R.id.fileborwser_right_btn).performClick();
        assertEquals(List.of("sub", "a.ZDS"), shown(browser));
        // Enters sub again, then clicks c.zds at position 0, which sets RESULT_OK with the file's
        // URI.
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 0, 0);

        assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
        assertEquals(Uri.fromFile(new File(dir, "sub/c.zds")), shadowOf(browser).getResultIntent().getData());
    }

    /** As FolderSelectFragment starts it: the current path, which may be a file, and IsSelectDir. */
    @Test
    public void pickingAFolderShowsOnlyFoldersAndReturnsTheShownFolder() throws Exception {
        File dir = folder();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileBrowser.class)
                .setData(Uri.fromFile(new File(dir, "a.ZDS"))).putExtra("IsSelectDir", true);
        FileBrowser browser = Robolectric.buildActivity(FileBrowser.class, intent).setup().get();
        assertEquals(List.of("sub"), shown(browser));
        // The bottom button returns the folder being shown, dir, not the file given in the intent.
        browser.findViewById(R.id.fileborwser_bottom_btn).performClick();
        assertEquals(Uri.fromFile(dir), shadowOf(browser).getResultIntent().getData());
    }
}
