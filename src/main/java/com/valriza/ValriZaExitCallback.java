/*
 * Callback the game receives after a plugin's exit has already ended the activity.
 */
package com.valriza;

/**
 * Told when the game is to end after a plugin's exit (the activity is already finishing).
 */
public interface ValriZaExitCallback {
	void onExit();
}
