/*
 * Tracks whether an action has answered its caller: sendPluginResult and error only log and set
 * the flag that isFinished reports.
 */
package com.valriza.framework;

import com.valriza.LogTag;

/**
 * The context of one action call: the caller's callback object and whether the action has
 * answered yet.
 */
public class CocosCallbackCtx {
	private final Object callback;
	private boolean finished;

	public CocosCallbackCtx(Object callback) {
		this.callback = callback;
	}

	public boolean isFinished() {
		return finished;
	}

	public void sendPluginResult(CocosPluginResult result) {
		// The callback object is only logged here, never invoked.
		LogTag.verbose("plugin result for %s: %s", callback, result.getMessage());
		finished = true;
	}

	public void error(String message) {
		LogTag.debug("callback error: %s", message);
		finished = true;
	}
}
