/*
 * Robolectric round trip of the backup screen. It saves a bookmark and a history row, backs them
 * up under a chosen name, and empties both tables. It then picks that backup from the file dialog,
 * restores it with a confirmation, and checks that the rows are back and the picker is reset.
 */
package com.js.jscom;

import static com.js.jscom.ScreenTestUtil.clickDialogButton;
import static com.js.jscom.ScreenTestUtil.dialogList;
import static com.js.jscom.ScreenTestUtil.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackupActivityTest {

    private static boolean hasUrl(Cursor cursor, String url) {
        // try-with-resources on the passed cursor closes it on every return path.
        try (cursor) {
            while (cursor.moveToNext()) {
                // Column 2 of the bookmark and history cursors holds the URL.
                if (url.equals(cursor.getString(2)))
                    return true;
            }
            return false;
        }
    }

    @Test
    public void backsUpAndRestoresBookmarksAndHistory() throws Exception {
        // The test shares one DbAdapter instance with the activity, so rows added here are the
        // ones it backs up.
        DbAdapter db = DbAdapter.getInstanse(RuntimeEnvironment.getApplication()).open();
        db.addBookmark("备份的书签", "http://backup.example.com/bookmark", "");
        db.addHistory("备份的历史", "http://backup.example.com/history", null);
        BackupActivity activity = Robolectric.buildActivity(BackupActivity.class).setup().get();
        TextView status = activity.findViewById(R.id.tv_status);
        ((EditText) activity.findViewById(R.id.edit_backup_name)).setText("screens_backup");
        activity.findViewById(R.id.btn_backup).performClick();
        // Backup runs asynchronously; the status text naming the ".bak" file is the only sign it
        // has finished.
        waitUntil(() -> status.getText().toString().equals("备份成功: screens_backup.bak"));

        db.clearBookmarks();
        db.clearHistory();
        // Restore stays disabled until a backup file has been chosen.
        assertFalse(activity.findViewById(R.id.btn_restore).isEnabled());
        activity.findViewById(R.id.tv_backup_files).performClick();
        ListView files = dialogList();
        int position = 0;
        // Dialog rows begin with the file name followed by a space and further text. Scanning by
        // prefix finds this backup among any others left in the folder.
        while (!files.getItemAtPosition(position).toString().startsWith("screens_backup.bak "))
            position++;
        files.performItemClick(null, position, position);
        assertTrue(activity.findViewById(R.id.btn_restore).isEnabled());
        activity.findViewById(R.id.btn_restore).performClick();
        // Restoring asks for confirmation first; nothing is restored until OK is clicked.
        clickDialogButton(R.id.Dialog_BtnOk);
        waitUntil(() -> status.getText().toString().equals("恢复成功"));

        assertTrue(hasUrl(db.fetchBookmarks(), "http://backup.example.com/bookmark"));
        assertTrue(hasUrl(db.fetchHistory(1), "http://backup.example.com/history"));
        // After a restore the file label returns to its prompt and the button is disabled again,
        // so the same file must be picked before another restore.
        assertEquals("点击选择备份文件", ((TextView) activity.findViewById(R.id.tv_backup_files)).getText().toString());
        assertFalse(activity.findViewById(R.id.btn_restore).isEnabled());
    }
}
