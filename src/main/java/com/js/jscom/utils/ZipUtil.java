/*
 * Extracts a zip stream entry by entry into a target folder. It checks each entry's resolved path
 * before writing, and closes the zip stream, and with it the input, on both return and failure.
 */
package com.js.jscom.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtil {

	/**
	 * 把zip流中的所有条目解压到 destDir，按需建立文件夹，结束后关闭流。
	 * An entry whose path leads outside destDir throws an IOException.
	 */
	public static void unzip(InputStream in, String destDir) throws IOException {
		File dir = new File(destDir);
		// The trailing separator keeps a sibling folder such as "/data/out2" from passing the
		// prefix check for "/data/out".
		String dirPath = dir.getCanonicalPath() + File.separator;
		ZipInputStream zin = new ZipInputStream(in);
		try {
			byte[] buffer = new byte[8192];
			ZipEntry entry;
			while ((entry = zin.getNextEntry()) != null) {
				File file = new File(dir, entry.getName());
				// Canonical paths resolve "..", so an entry named "../x" falls outside dirPath and
				// aborts the rest of the extraction; files already written are kept.
				if (!file.getCanonicalPath().startsWith(dirPath)) {
					throw new IOException("zip entry outside " + destDir + ": " + entry.getName());
				}
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				// A file's folders need not appear as entries of their own before the file.
				file.getParentFile().mkdirs();
				FileOutputStream out = new FileOutputStream(file);
				try {
					int len;
					// read returns -1 at the end of the current entry, not at the end of the whole
					// stream.
					while ((len = zin.read(buffer)) != -1) {
						out.write(buffer, 0, len);
					}
				} finally {
					out.close();
				}
			}
		} finally {
			zin.close();
		}
	}
}
