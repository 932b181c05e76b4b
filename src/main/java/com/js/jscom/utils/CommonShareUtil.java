package com.js.jscom.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

public class CommonShareUtil {

	/**
	 * 通过系统分享（ACTION_SEND）把文件发给别的应用，title 是选择应用对话框的标题。
	 * The file goes out as a content:// Uri of the FileProvider "<package>.fileprovider" that the
	 * manifest declares with res/xml/file_paths.
	 */
	public static void shareFileToFriends(Activity act, File file, String title) {
		Uri uri = FileProvider.getUriForFile(act, act.getPackageName() + ".fileprovider", file);
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("*/*");
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		act.startActivity(Intent.createChooser(intent, title));
	}
}
