/*
 * Activity that writes browser bookmarks and history from DbAdapter into a pretty-printed JSON
 * file in a fixed folder on external storage, and reads such a file back by adding its entries to
 * the database. Backup goes doBackup, then an optional overwrite prompt, then executeBackup, which
 * builds the JSON on an AsyncTaskBase worker and updates the status text through success or fail
 * callbacks. Restore needs an earlier pick: tapping the file label opens a list sorted newest
 * first, which stores selectedBackupFile and enables the restore button. doRestore then asks for
 * confirmation and executeRestore imports the file. A successful restore clears the pick, so each
 * restore starts from a fresh selection.
 */
package com.js.jscom;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.js.jscom.utils.AsyncTaskBase;
import com.js.jscom.utils.BasicDialogBuilder;
import com.js.jscom.utils.IOUtil;
import com.js.jscom.utils.MyUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackupActivity extends ParentActivity {
	
	private CheckBox checkboxBookmarks;
	private CheckBox checkboxHistory;
	private EditText editBackupName;
	private TextView tvBackupPath;
	private TextView tvBackupFiles;
	private TextView tvStatus;
	private Button btnBackup;
	private Button btnRestore;
	
	/**
	 * Set in onCreate before initViews, which shows its path on screen; the picker lists this
	 * folder and backups are written into it.
	 */
	private File backupDir;
	private static final int REQUEST_PICK_BACKUP_FILE = 100;
	/**
	 * Shared between the picker, which sets it, and doRestore, which requires it; cleared after a
	 * successful restore.
	 */
	private File selectedBackupFile;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.backup_layout);
		
		// A fixed folder under the external storage root; mkdirs runs once here, and a folder that
		// cannot be read later makes listFiles return null.
		backupDir = new File(Environment.getExternalStorageDirectory(), "JS浏览器");
		if (!backupDir.exists()) {
			backupDir.mkdirs();
		}
		
		// Runs after backupDir is set, because initViews reads it for the path label.
		initViews();
	}
	
	private void initViews() {
		checkboxBookmarks = (CheckBox) findViewById(R.id.checkbox_bookmarks);
		checkboxHistory = (CheckBox) findViewById(R.id.checkbox_history);
		editBackupName = (EditText) findViewById(R.id.edit_backup_name);
		tvBackupPath = (TextView) findViewById(R.id.tv_backup_path);
		tvBackupFiles = (TextView) findViewById(R.id.tv_backup_files);
		tvStatus = (TextView) findViewById(R.id.tv_status);
		btnBackup = (Button) findViewById(R.id.btn_backup);
		btnRestore = (Button) findViewById(R.id.btn_restore);
		
		tvBackupPath.setText("备份位置: " + backupDir.getAbsolutePath());
		
		btnBackup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doBackup();
			}
		});
		
		btnRestore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doRestore();
			}
		});
		
		// The file label also opens the picker, and it shows the current selection after a pick.
		tvBackupFiles.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showBackupFilesPicker();
			}
		});
	}
	
	private void showBackupFilesPicker() {
		// listFiles returns every entry in the folder, not only .bak files, and returns null when
		// the folder is missing or cannot be read.
		File[] files = backupDir.listFiles();
		if (files == null || files.length == 0) {
			Toast.makeText(this, "没有找到备份文件", Toast.LENGTH_SHORT).show();
			return;
		}
		List<File> fileList = new ArrayList<>(Arrays.asList(files));
		// Sorts in descending order of lastModified, so files modified at 200 and 100 appear as
		// 200 then 100.
		fileList.sort(new Comparator<File>() {
			@Override
			public int compare(File f1, File f2) {
				return Long.compare(f2.lastModified(), f1.lastModified());
			}
		});
		final File[] sortedFiles = fileList.toArray(new File[0]);
		String[] fileNames = new String[sortedFiles.length];
		for (int i = 0; i < sortedFiles.length; i++) {
			// Each entry shows the name and size, for example "a.bak (1.5 KB)".
			fileNames[i] = sortedFiles[i].getName() + " (" + formatFileSize(sortedFiles[i].length()) + ")";
		}
		new BasicDialogBuilder(this)
			.setTitle("选择备份文件")
			.setItems(fileNames, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// sortedFiles keeps the sorted order, so "which" lines up with the displayed
					// names.
					selectedBackupFile = sortedFiles[which];
					tvBackupFiles.setText("已选择: " + selectedBackupFile.getName());
					// Restore becomes possible only once a file has been picked.
					btnRestore.setEnabled(true);
				}
			})
			.setNegativeButton(R.string.Commons_Cancel, null)
			.create().show();
	}
	
	private String formatFileSize(long size) {
		// 1023 gives "1023 B", 1536 gives "1.5 KB", and 1048576 gives "1.0 MB"; the default locale
		// may print a comma as the decimal mark.
		if (size < 1024) {
			return size + " B";
		} else if (size < 1024 * 1024) {
			return String.format(Locale.getDefault(), "%.1f KB", size / 1024.0);
		} else {
			return String.format(Locale.getDefault(), "%.1f MB", size / (1024.0 * 1024.0));
		}
	}
	
	private String getBackupFileName() {
		String name = editBackupName.getText().toString().trim();
		// An empty or blank name becomes backup_ followed by the time in yyyyMMdd_HHmmss form.
		if (name.isEmpty()) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
			name = "backup_" + sdf.format(new Date());
		}
		// ".bak" is added only when missing, so "notes" becomes "notes.bak" and "x.bak" stays the
		// same.
		if (!name.endsWith(".bak")) {
			name += ".bak";
		}
		return name;
	}
	
	private void doBackup() {
		// At least one data type must be chosen, otherwise no file is written.
		if (!checkboxBookmarks.isChecked() && !checkboxHistory.isChecked()) {
			Toast.makeText(this, "请至少选择一项要备份的数据", Toast.LENGTH_SHORT).show();
			return;
		}
		// The choices are captured as finals at click time, for use by the overwrite dialog
		// callback and the worker thread.
		final boolean backupBookmarks = checkboxBookmarks.isChecked();
		final boolean backupHistory = checkboxHistory.isChecked();
		String backupFileName = getBackupFileName();
		final File backupFile = new File(backupDir, backupFileName);
		// An existing file leads to a confirmation first; Cancel writes nothing, and OK overwrites
		// because FileOutputStream truncates the file.
		if (backupFile.exists()) {
			new BasicDialogBuilder(this)
				.setTitle(R.string.Commons_Prompt)
				.setMessage("文件 " + backupFileName + " 已存在，是否覆盖？")
				.setNegativeButton(R.string.Commons_Cancel, null)
				.setPositiveButton(R.string.Commons_Ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						executeBackup(backupFile, backupBookmarks, backupHistory);
					}
				})
				.create().show();
		} else {
			executeBackup(backupFile, backupBookmarks, backupHistory);
		}
	}
	
	private void executeBackup(final File backupFile, final boolean backupBookmarks, final boolean backupHistory) {
		tvStatus.setText("正在备份...");
		AsyncTaskBase asyncTask = new AsyncTaskBase(this) {
			@Override
			public Boolean doInBackground(Void... params) {
				try {
					JSONObject backup = new JSONObject();
					if (backupBookmarks) {
						JSONArray bookmarksArray = new JSONArray();
						DbAdapter dbAdapter = DbAdapter.getInstanse(BackupActivity.this);
						dbAdapter.open();
						Cursor cursor = dbAdapter.fetchBookmarks();
						// Columns 1 to 4 are read as title, url, date and group; a null value is
						// stored as "" so every JSON field is a string.
						while (cursor.moveToNext()) {
							JSONObject bookmark = new JSONObject();
							bookmark.put("title", cursor.getString(1) != null ? cursor.getString(1) : "");
							bookmark.put("url", cursor.getString(2) != null ? cursor.getString(2) : "");
							bookmark.put("date", cursor.getString(3) != null ? cursor.getString(3) : "");
							bookmark.put("group", cursor.getString(4) != null ? cursor.getString(4) : "");
							bookmarksArray.put(bookmark);
						}
						cursor.close();
						dbAdapter.close();
						backup.put("bookmarks", bookmarksArray);
					}
					if (backupHistory) {
						JSONArray historyArray = new JSONArray();
						DbAdapter dbAdapter = DbAdapter.getInstanse(BackupActivity.this);
						dbAdapter.open();
						// History is read from the same column positions, with column 4 saved
						// under the key extra.
						Cursor cursor = dbAdapter.fetchHistory(100);
						while (cursor.moveToNext()) {
							JSONObject historyItem = new JSONObject();
							historyItem.put("title", cursor.getString(1) != null ? cursor.getString(1) : "");
							historyItem.put("url", cursor.getString(2) != null ? cursor.getString(2) : "");
							historyItem.put("date", cursor.getString(3) != null ? cursor.getString(3) : "");
							historyItem.put("extra", cursor.getString(4) != null ? cursor.getString(4) : "");
							historyArray.put(historyItem);
						}
						cursor.close();
						dbAdapter.close();
						backup.put("history", historyArray);
					}
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
					// executeRestore does not read backupTime.
					backup.put("backupTime", sdf.format(new Date()));
					FileOutputStream fos = new FileOutputStream(backupFile);
					// toString(2) indents the JSON by two spaces; returning the writer's result
					// lets a failed write give false, just like an exception.
					boolean success = MyUtils.writeOutputStream(backup.toString(2), fos);
					fos.close();
					return success;
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
			}
		};
		asyncTask.setProgressDialogDefault()
			.setOnSuccessRunnable(new Runnable() {
				@Override
				public void run() {
					tvStatus.setText("备份成功: " + backupFile.getName());
					Toast.makeText(BackupActivity.this, "备份成功!\n文件: " + backupFile.getAbsolutePath(), Toast.LENGTH_LONG).show();
				}
			})
			.setOnFailRunnable(new Runnable() {
				@Override
				public void run() {
					tvStatus.setText("备份失败");
				}
			})
			.execute();
	}
	
	private void doRestore() {
		// Restore cannot start until a file has been picked through showBackupFilesPicker.
		if (selectedBackupFile == null) {
			Toast.makeText(this, "请先选择备份文件", Toast.LENGTH_SHORT).show();
			return;
		}
		new BasicDialogBuilder(this)
			.setTitle(R.string.Commons_Prompt)
			.setMessage("确定要从 " + selectedBackupFile.getName() + " 恢复数据吗？\n恢复将追加数据到现有书签和历史记录中。")
			.setNegativeButton(R.string.Commons_Cancel, null)
			.setPositiveButton(R.string.Commons_Ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					executeRestore(selectedBackupFile);
				}
			})
			.create().show();
	}
	
	private void executeRestore(final File backupFile) {
		tvStatus.setText("正在恢复...");
		AsyncTaskBase asyncTask = new AsyncTaskBase(this) {
			@Override
			public Boolean doInBackground(Void... params) {
				try {
					FileInputStream fis = new FileInputStream(backupFile);
					String json = IOUtil.readInputStream(fis);
					fis.close();
					// The whole file is read into one string and parsed at once; text that is not
					// valid JSON throws and the task returns false.
					JSONObject backup = new JSONObject(json);
					DbAdapter dbAdapter = DbAdapter.getInstanse(BackupActivity.this);
					// One database open covers both sections and is closed after them.
					dbAdapter.open();
					// Each section is optional, so a file that holds only history restores only
					// history.
					if (backup.has("bookmarks")) {
						JSONArray bookmarksArray = backup.getJSONArray("bookmarks");
						for (int i = 0; i < bookmarksArray.length(); i++) {
							JSONObject bookmark = bookmarksArray.getJSONObject(i);
							// optString with "" as the default turns missing keys into empty
							// strings instead of throwing.
							String title = bookmark.optString("title", "");
							String url = bookmark.optString("url", "");
							String group = bookmark.optString("group", "");
							String date = bookmark.optString("date", "");
							// No duplicate check is done here; each bookmark in the file goes to
							// addBookmark, and the dialog text describes the restore as appending.
							dbAdapter.addBookmark(title, url, group, date);
						}
					}
					if (backup.has("history")) {
						JSONArray historyArray = backup.getJSONArray("history");
						for (int i = 0; i < historyArray.length(); i++) {
							JSONObject historyItem = historyArray.getJSONObject(i);
							String title = historyItem.optString("title", "");
							String url = historyItem.optString("url", "");
							// History entries carry a date in the backup, but only title, url and
							// extra are passed to addHistory.
							String extra = historyItem.optString("extra", "");
							dbAdapter.addHistory(title, url, extra);
						}
					}
					dbAdapter.close();
					return true;
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
			}
		};
		asyncTask.setProgressDialogDefault()
			.setOnSuccessRunnable(new Runnable() {
				@Override
				public void run() {
					tvStatus.setText("恢复成功");
					Toast.makeText(BackupActivity.this, "恢复成功!", Toast.LENGTH_SHORT).show();
					// Clearing the pick and disabling the button means the next restore needs a
					// new selection.
					selectedBackupFile = null;
					tvBackupFiles.setText("点击选择备份文件");
					btnRestore.setEnabled(false);
				}
			})
			.setOnFailRunnable(new Runnable() {
				@Override
				public void run() {
					tvStatus.setText("恢复失败，请检查备份文件是否有效");
				}
			})
			.execute();
	}
	
	public void click_finish(View v) {
		// Has the public void (View) form that an android:onClick attribute in a layout calls.
		finish();
	}
}
