/*
 * Stand-in for the egame statistics SDK's EgameAgent (vendor jar, not served by a registry); not the real
 * SDK: it only counts the calls, for tests.
 */
package cn.egame.terminal.sdk.log;

import android.content.Context;

public class EgameAgent {

	private static volatile int resumes;
	private static volatile int pauses;

	public static void onResume(Context context) {
		resumes++;
	}

	public static void onPause(Context context) {
		pauses++;
	}

	public static int getResumeCount() {
		return resumes;
	}

	public static int getPauseCount() {
		return pauses;
	}
}
