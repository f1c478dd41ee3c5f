/*
 * Shared base of NetworkConnectivityChangeListener and TelephonyInfo. It maps each handler to its
 * message code under the map's own lock, and notifyHandlers sends every handler its code.
 */
package com.valriza;

import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

/**
 * @description Handlers to tell of a change: each registered handler is sent its own message
 *              (what) on notifyHandlers().
 */

class HandlerRegistry {

	private final Map<Handler, Integer> mHandlers = new HashMap<Handler, Integer>();

	void registerHandler(Handler handler, int what) {
		synchronized (mHandlers) {
			// Registering a handler again replaces its code; it never gets two entries.
			mHandlers.put(handler, what);
		}
	}

	void unregisterHandler(Handler handler) {
		synchronized (mHandlers) {
			mHandlers.remove(handler);
		}
	}

	void notifyHandlers() {
		synchronized (mHandlers) {
			for (Map.Entry<Handler, Integer> entry : mHandlers.entrySet()) {
				// sendEmptyMessage only queues, so handlers run later on their own loopers,
				// outside this lock.
				entry.getKey().sendEmptyMessage(entry.getValue());
			}
		}
	}
}
