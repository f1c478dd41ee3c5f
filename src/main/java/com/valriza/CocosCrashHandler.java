/*
 * Registers one shared instance as the process-wide uncaught exception handler and, on a crash,
 * writes a JSON report to a timestamped file in a log folder, then delegates or kills the process.
 * init must run before any crash, since it supplies the context used to find the folder and to
 * choose between killing and delegating. The handler that was the default when this class loaded
 * is kept for delegation.
 */
package com.valriza;

import android.app.Activity;
import android.content.Context;

import com.valriza.framework.CocosInterface;
import com.valriza.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * @description 捕捉异常信息
 */

public class CocosCrashHandler implements Thread.UncaughtExceptionHandler {

	/**
	 * 默认最大打印多少行代码
	 */
	private static final int MAX_LOG_SIZE = 20;

	private static CocosCrashHandler sHandler = new CocosCrashHandler();

	/**
	 * Captured during class initialization, before any init call can register this instance, so it
	 * holds the earlier default handler (possibly null) and never this one.
	 */
	private static final Thread.UncaughtExceptionHandler sDefaultHandler = Thread
			.getDefaultUncaughtExceptionHandler();

	private final DateFormat formatter = new SimpleDateFormat(
			"yyyy-MM-dd-HH-mm-ss");

	private Context mContext;

	private CocosInterface ccInc;

	public static CocosCrashHandler getInstance() {
		return sHandler;
	}

	/**
	 * Returns true only when the report file was fully written; a null throwable or any exception
	 * while building or saving the report gives false, which steers uncaughtException toward
	 * delegation.
	 */
	private boolean handleException(final Throwable t) {
		if (t == null) {
			return false;
		}

		try {
			saveCrashInfo2File(t);

			return true;
		} catch (Exception e) {
			LogTag.error("saveCrashInfo2File error: ", e);
		}

		return false;
	}

	private void saveCrashInfo2File(final Throwable t) throws Exception {
		final JSONObject json = new JSONObject();
		final StringBuffer pExceptionStr = new StringBuffer();

		// 获取最近 MAX_LOG_SIZE(20) 行导致异常的代码
		Writer writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		try {
			printWriter.println(t.toString());
			StackTraceElement[] stackTrace = t.getStackTrace();
			int loglen = 0;
			for (StackTraceElement stackTraceElement : stackTrace) {
				// The counter is pre-incremented, so frames 1 to 20 are printed and the 21st stops
				// the loop; a 35-frame trace keeps its first 20 frames after the exception line.
				if (++loglen > MAX_LOG_SIZE) {
					break;
				}
				printWriter.println(stackTraceElement.toString());
			}
			printWriter.flush();
			json.put("exception", pExceptionStr.append(writer.toString()));
		} finally {
			printWriter.close();
			writer.close();
		}

		// 获取SDK版本信息
		json.put("sdkversion", "1.5.1");

		// 获取crash时间
		long timestamp = System.currentTimeMillis();
		// The file name uses second-resolution local time, and it appends the raw milliseconds
		// too, so two crashes in the same second still get distinct names; the JSON stores only
		// the milliseconds.
		final String time = formatter.format(new Date());
		json.put("crashtime", String.valueOf(timestamp));

		if (ccInc != null) {
			JSONObject appInfoJson = new JSONObject();
			final IAppInfo info = ccInc.getAppInfo();
			appInfoJson.put("app_id", info.getAppId());
			appInfoJson.put("app_channel", info.getAppChannel());
			appInfoJson.put("app_version", info.getAppVersion());
			appInfoJson.put("province", info.getProvince());
			// App details go in as a serialized JSON string nested inside the report, not as a
			// child object, so readers must parse that field a second time.
			json.put("appinfo", appInfoJson.toString());
		}

		final String fileName = "crash-" + time + "-" + timestamp;
		final File crashFile = new FileUtil(mContext, "log/")
				.getFile(fileName, true);
		// Opening the stream replaces any existing file content; a failure here or in write
		// propagates to handleException, which logs it and returns false.
		final FileOutputStream fos = new FileOutputStream(crashFile);
		try {
			fos.write(json.toString().getBytes());
			fos.flush();
		} finally {
			fos.close();
		}
	}

	/**
	 * Calling this overload directly leaves ccInc null, so later reports carry no appinfo field.
	 */
	public void init(final Context context) {
		mContext = context;
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	/**
	 * Stores the interface first so that a crash after registration can already read app details
	 * from it.
	 */
	public void init(final CocosInterface itc) {
		ccInc = itc;
		// 初始化默认的异常捕获
		init(itc.getActivity());
	}

	@Override
	public void uncaughtException(final Thread thread, final Throwable e) {
		LogTag.error("uncaughtException()", e);
		// Delegates when saving failed and a previous handler exists. Otherwise the process is
		// killed for a plain Activity context; any other context delegates to a previous handler.
		if (!handleException(e) && sDefaultHandler != null) {
			// 如果用户没有处理则让系统默认的异常处理器来处理
			sDefaultHandler.uncaughtException(thread, e);
		} else {
			if (!(mContext instanceof ValriZaService)
					&& mContext instanceof Activity) {
				// 结束程序
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(0);
			} else if (sDefaultHandler != null) {
				sDefaultHandler.uncaughtException(thread, e);
			}
		}
	}
}
