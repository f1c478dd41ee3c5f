/*
 * Keeps one shared NTP reading. sync starts at most one background thread at a time; the thread
 * tries the servers in order and stores the first answer under the object's lock. getNetworkTime
 * adds the ticks elapsed since that answer, so later changes to the device clock do not affect it.
 * A round in which no server answers leaves the state unsynced, and another sync can be started.
 */
package com.valriza.util;

import android.os.SystemClock;

/**
 * @description 网络时间同步: sync() asks the NTP servers in turn on a background thread. Until one
 *              answered, getNetworkTime() is the device clock; afterwards it is the NTP time
 *              carried forward with SystemClock.elapsedRealtime().
 */

public class TimeSync {

	private static final String[] NTP_SERVERS = { "asia.pool.ntp.org",
			"north-america.pool.ntp.org", "0.africa.pool.ntp.org" };

	/**
	 * A per-server socket timeout; three silent servers can make one round last about a minute.
	 */
	private static final int TIMEOUT = 20 * 1000;

	private static final TimeSync sInstance = new TimeSync();

	private boolean mSynced;
	private boolean mSyncing;
	private long mNtpTime;
	private long mNtpTimeReference;

	public static TimeSync getInstance() {
		return sInstance;
	}

	/**
	 * mSyncing is set under the lock, so concurrent calls start only one thread; the thread clears
	 * it when done, whether it succeeded or not.
	 */
	public synchronized void sync() {
		if (mSyncing) {
			return;
		}
		mSyncing = true;
		new Thread("TimeSync") {
			@Override
			public void run() {
				SntpClient client = new SntpClient();
				boolean ok = false;
				for (String host : NTP_SERVERS) {
					if (client.requestTime(host, TIMEOUT)) {
						ok = true;
						break;
					}
				}
				// The results and both flags are written under the same lock that sync and
				// getNetworkTime read them with.
				synchronized (TimeSync.this) {
					if (ok) {
						mNtpTime = client.getNtpTime();
						mNtpTimeReference = client.getNtpTimeReference();
						mSynced = true;
					}
					mSyncing = false;
				}
			}
		}.start();
	}

	/**
	 * A network that comes back is a new chance to sync, while no answer came yet.
	 */
	public void onNetworkChanged() {
		// The check and the sync take the lock separately; if a sync is already under way, sync
		// returns at once.
		synchronized (this) {
			if (mSynced) {
				return;
			}
		}
		sync();
	}

	public synchronized long getNetworkTime() {
		if (!mSynced) {
			return System.currentTimeMillis();
		}
		// Example: an NTP time of 5000 taken at tick 200 gives 6000 at tick 1200.
		return mNtpTime + SystemClock.elapsedRealtime() - mNtpTimeReference;
	}
}
