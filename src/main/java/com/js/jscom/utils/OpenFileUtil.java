package com.js.jscom.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.js.jscom.App;

import java.io.File;
import java.util.List;

public class OpenFileUtil {

	/**
	 * 猜测 content:// Uri 对应的文件路径，猜不到时返回null。Tried in turn:
	 * the external-storage documents provider ("primary:dir/file" ids); the "_data" column the
	 * provider reports (MediaStore and many file managers); a file manager's own FileProvider,
	 * whose first path segment names its root ("root", "external_files", ...) and the rest is the
	 * path under "/" or under external storage.
	 */
	public static String guessFilePathFromContentUri(Uri uri) {
		Context context = App.getContext();
		if (DocumentsContract.isDocumentUri(context, uri)
				&& "com.android.externalstorage.documents".equals(uri.getAuthority())) {
			// A limit of 2 keeps any further ':' in the path: "primary:a:b.txt" gives "primary"
			// and "a:b.txt".
			String[] split = DocumentsContract.getDocumentId(uri).split(":", 2);
			if (split.length == 2 && "primary".equalsIgnoreCase(split[0])) {
				return new File(Environment.getExternalStorageDirectory(), split[1]).getPath();
			}
			// Ids of other volumes give null here, and the guesses below are not tried.
			return null;
		}
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
			// A null or empty "_data" falls through to the path-segment guess.
			if (cursor != null && cursor.moveToFirst() && !TextUtils.isEmpty(cursor.getString(0))) {
				return cursor.getString(0);
			}
		} catch (Exception e) {
			// The provider has no "_data" column.
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		List<String> segments = uri.getPathSegments();
		if (segments.size() > 1) {
			// Example: "/root/sdcard/a.txt" has segments [root, sdcard, a.txt], so rest is
			// "sdcard/a.txt".
			String rest = TextUtils.join("/", segments.subList(1, segments.size()));
			File[] candidates = {new File("/" + rest), new File(Environment.getExternalStorageDirectory(), rest)};
			for (File file : candidates) {
				// Only an existing regular file counts, and the "/" candidate is tried first.
				if (file.isFile()) {
					return file.getPath();
				}
			}
		}
		return null;
	}
}
