/*
 * Wraps one sub-directory of the app's internal files directory, named at construction, and reads,
 * writes and deletes files in it as UTF-8 text. Only writing creates the sub-directory: writeData
 * and getFile with create call mkdirs, while the plain getFile and getFilePath only build paths.
 * Read and write failures are logged, not thrown, so callers see null or nothing written.
 */
package com.valriza.util;

import android.content.Context;

import com.valriza.LogTag;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * @description 应用私有目录下的文件读写; dir is a sub-directory such as "log/", "data/" or
 *              "layout/<package>/".
 */

public class FileUtil {

	private final File dir;

	public FileUtil(Context context, String dir) {
		// Resolved once against getFilesDir(); separators inside the string give nested
		// directories.
		this.dir = new File(context.getFilesDir(), dir);
	}

	/**
	 * The directory that holds the ".lock" marker of a running payment.
	 */
	public static File getCacheDir(Context context) {
		// The app's cache directory, separate from dir; DownloadTask looks for the lock file here.
		return context.getCacheDir();
	}

	/**
	 * The file inside the sub-directory; it may not exist.
	 */
	public File getFile(String name) {
		return new File(dir, name);
	}

	/**
	 * With create, the sub-directory and an empty file are made when missing.
	 */
	public File getFile(String name, boolean create) throws IOException {
		File file = new File(dir, name);
		if (create && !file.exists()) {
			dir.mkdirs();
			// createNewFile throws an IOException to the caller when the directory could not be
			// made.
			file.createNewFile();
		}
		return file;
	}

	public File getFilePath() {
		return dir;
	}

	/**
	 * The whole file as UTF-8 text, null when it cannot be read.
	 */
	public String readData(File file) {
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			// The bytes are decoded once as a whole, so a multi-byte character split across two
			// reads is kept intact.
			return out.toString("UTF-8");
		} catch (IOException e) {
			LogTag.error("readData error: ", e);
			// A missing file also ends here, since FileNotFoundException is an IOException.
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Writes the text as UTF-8, appending or replacing; a null text or name writes nothing, and an
	 * IOException is only logged.
	 */
	public void writeData(String data, String fileName, boolean append) {
		if (data == null || fileName == null) {
			return;
		}
		OutputStream out = null;
		try {
			// mkdirs first, so a directory that does not exist yet does not make the open fail.
			dir.mkdirs();
			out = new FileOutputStream(new File(dir, fileName), append);
			out.write(data.getBytes("UTF-8"));
			out.flush();
		} catch (IOException e) {
			LogTag.error("writeData error: ", e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Deletes a file, or a directory with everything in it.
	 */
	public void deleteFile(File file) {
		if (file == null || !file.exists()) {
			return;
		}
		if (file.isDirectory()) {
			// listFiles gives null on an I/O error; the children are then skipped, and the delete
			// below returns false for a directory that is not empty.
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					deleteFile(child);
				}
			}
		}
		// Children are removed first because File.delete cannot remove a directory that still has
		// entries.
		file.delete();
	}
}
