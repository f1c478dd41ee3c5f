/*
 * Stand-in for the egame "dserv" helper's CheckTool (vendor jar, not served by a registry); not the real
 * SDK. exit stands for its exit dialog with the person confirming it; both count their calls, for tests.
 */
package cn.play.dserv;

import android.content.Context;

public class CheckTool {

	private static volatile int exitCalls;
	private static volatile int moreCalls;

	public static void exit(Context context, ExitCallBack callBack) {
		exitCalls++;
		callBack.exit();
	}

	public static void more(Context context) {
		moreCalls++;
	}

	public static int getExitCount() {
		return exitCalls;
	}

	public static int getMoreCount() {
		return moreCalls;
	}
}
