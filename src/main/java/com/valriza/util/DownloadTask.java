/*
 * Runs the theme download on a background thread. doInBackground refuses when no app info was set
 * or the lock file exists. Otherwise it streams the url into a .tmp file beside the theme, checks
 * its MD5, checks the lock again, and only then replaces the theme by renaming. onPostExecute runs
 * on the main thread and calls the listener only when that returned true. setAppInfo must be
 * called before execute.
 */
package com.valriza.util;

import android.content.Context;
import android.os.AsyncTask;

import com.valriza.IAppInfo;
import com.valriza.LogTag;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * @description 下载自定义支付界面: execute(url, md5) downloads the custom theme into
 *              layout/&lt;package&gt;/customtheme.co. The download is kept only when its md5
 *              matches, and the theme is not touched while a payment holds the ".lock" file.
 */

public class DownloadTask extends AsyncTask<String, Void, Boolean> {

	public interface DownloadListener {
		void onDownloadComplete();
	}

	private static final String THEME_FILE = "customtheme.co";

	private final Context mContext;

	private IAppInfo mAppInfo;

	private DownloadListener mListener;

	public DownloadTask(Context context) {
		mContext = context;
	}

	public void setAppInfo(IAppInfo appInfo) {
		mAppInfo = appInfo;
	}

	public void setDownloadListener(DownloadListener listener) {
		mListener = listener;
	}

	/**
	 * Only the presence of the file counts; its content is never read.
	 */
	private boolean isLocked() {
		return new File(FileUtil.getCacheDir(mContext), ".lock").exists();
	}

	@Override
	protected Boolean doInBackground(String... params) {
		String url = params[0];
		String md5 = params[1];
		// Without app info the target directory cannot be named, so nothing is fetched.
		if (mAppInfo == null || isLocked()) {
			return false;
		}
		FileUtil fileUtil = new FileUtil(mContext, "layout/"
				+ mAppInfo.getPackage() + File.separator);
		// Downloading into a separate file leaves the current theme whole until the new one has
		// passed the checks.
		File tmp = fileUtil.getFile(THEME_FILE + ".tmp");
		try {
			fileUtil.getFilePath().mkdirs();
			HttpURLConnection conn = (HttpURLConnection) new URL(url)
					.openConnection();
			conn.setConnectTimeout(30 * 1000);
			conn.setReadTimeout(30 * 1000);
			try {
				// Any status other than 200 ends the task with false; the finally blocks still
				// disconnect and delete the temporary file.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return false;
				}
				InputStream in = conn.getInputStream();
				OutputStream out = new FileOutputStream(tmp);
				try {
					byte[] buffer = new byte[8192];
					int n;
					while ((n = in.read(buffer)) != -1) {
						out.write(buffer, 0, n);
					}
				} finally {
					out.close();
					in.close();
				}
			} finally {
				conn.disconnect();
			}
			// The lock is checked a second time because a payment may have started during the
			// download. equalsIgnoreCase accepts the expected digest in either case, while
			// MD5.getFileMD5 gives lower case.
			if (!md5.equalsIgnoreCase(MD5.getFileMD5(tmp)) || isLocked()) {
				return false;
			}
			File theme = fileUtil.getFile(THEME_FILE);
			// The old file is removed before the rename; the result of renameTo becomes the task's
			// result.
			theme.delete();
			return tmp.renameTo(theme);
		} catch (Exception e) {
			LogTag.error("[DownloadTask] download error: ", e);
			return false;
		} finally {
			// Runs on every path; after a successful rename the .tmp name no longer exists, so
			// nothing is deleted.
			tmp.delete();
		}
	}

	@Override
	protected void onPostExecute(Boolean success) {
		// The Boolean is unboxed here; doInBackground never returns null.
		if (success && mListener != null) {
			mListener.onDownloadComplete();
		}
	}
}
