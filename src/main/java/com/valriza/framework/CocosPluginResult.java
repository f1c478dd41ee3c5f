/*
 * Maps a Status to a fixed message through the enum's ordinal.
 */
package com.valriza.framework;

/**
 * The outcome of one plugin action.
 */
public class CocosPluginResult {

	public enum Status {
		OK, CLASS_NOT_FOUND_EXCEPTION, INVALID_ACTION
	}

	/**
	 * Indexed by Status.ordinal(), so the entries must stay in the same order as the enum
	 * constants.
	 */
	private static final String[] StatusMessages = { "OK", "Class not found", "Invalid action" };

	private final Status status;

	public CocosPluginResult(Status status) {
		this.status = status;
	}

	public String getMessage() {
		return StatusMessages[status.ordinal()];
	}
}
