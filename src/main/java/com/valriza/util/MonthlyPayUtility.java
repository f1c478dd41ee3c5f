/*
 * Writes a one-line order_status XML with the app's package, status 1 and the current time in
 * milliseconds into the app's external files directory under the given name, replacing any earlier
 * file. Failures are logged.
 */
package com.valriza.util;

import android.content.Context;

import com.valriza.LogTag;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The local mark of a monthly order: written to the app's folder on external storage after a
 * monthly payment succeeded.
 */
public class MonthlyPayUtility {

	public static void writeUserIdentifyToSD(Context context, String fileName) {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<order_status package=\"" + context.getPackageName()
				+ "\" status=\"1\" time=\"" + System.currentTimeMillis() + "\"/>\n";
		// try-with-resources closes the stream even when the write throws.
		try (FileOutputStream out = new FileOutputStream(new File(context.getExternalFilesDir(null), fileName))) {
			out.write(xml.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			LogTag.error("write order status error: ", e);
		}
	}
}
