/*
 * Makes one SNTP exchange per requestTime call and keeps the result in two fields. The request
 * carries the device time as its transmit stamp; the server echoes it back as the originate time
 * and adds its own receive and transmit stamps. The reply time comes from elapsedRealtime, so a
 * wall-clock change during the exchange does not skew the offset. Both getters return 0 until a
 * request succeeds, and they keep the last good values after a failure.
 */
package com.valriza.util;

import android.os.SystemClock;

import com.valriza.LogTag;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * @description SNTP客户端 (RFC 4330): one request to an NTP server on port 123. After a
 *              successful requestTime(), the network time at the moment the answer arrived is
 *              getNtpTime(), and getNtpTimeReference() is SystemClock.elapsedRealtime() at that
 *              moment.
 */

public class SntpClient {

	private static final int NTP_PORT = 123;
	/**
	 * A basic NTP header is 48 bytes; the request fills only the first byte and the transmit
	 * stamp.
	 */
	private static final int NTP_PACKET_SIZE = 48;
	private static final int NTP_MODE_CLIENT = 3;
	private static final int NTP_VERSION = 3;
	private static final int ORIGINATE_TIME_OFFSET = 24;
	private static final int RECEIVE_TIME_OFFSET = 32;
	private static final int TRANSMIT_TIME_OFFSET = 40;
	// seconds from 1900-01-01 (NTP) to 1970-01-01 (Java)
	private static final long OFFSET_1900_TO_1970 = ((365L * 70L) + 17L) * 24L * 60L * 60L;

	private long mNtpTime;
	private long mNtpTimeReference;

	public boolean requestTime(String host, int timeout) {
		DatagramSocket socket = null;
		try {
			InetAddress address = InetAddress.getByName(host);
			socket = new DatagramSocket();
			socket.setSoTimeout(timeout);
			// connected, so an unreachable port fails at once instead of waiting for the timeout
			socket.connect(address, NTP_PORT);
			byte[] buffer = new byte[NTP_PACKET_SIZE];
			// Mode 3 goes in the low three bits and version 3 in the next three, so the byte is 3
			// | 24 = 27, with the leap indicator left at 0.
			buffer[0] = NTP_MODE_CLIENT | (NTP_VERSION << 3);

			long requestTime = System.currentTimeMillis();
			long requestTicks = SystemClock.elapsedRealtime();
			// Only the transmit stamp is set; a server copies it into the originate field of its
			// reply, which is read back below.
			writeTimeStamp(buffer, TRANSMIT_TIME_OFFSET, requestTime);
			socket.send(new DatagramPacket(buffer, buffer.length));

			// The reply is read into the same buffer, overwriting the request.
			DatagramPacket response = new DatagramPacket(buffer, buffer.length);
			socket.receive(response);
			long responseTicks = SystemClock.elapsedRealtime();
			// Example: a request at 1000 ms with a 120 ms round trip gives a reply time of 1120.
			long responseTime = requestTime + (responseTicks - requestTicks);

			long originateTime = readTimeStamp(buffer, ORIGINATE_TIME_OFFSET);
			long receiveTime = readTimeStamp(buffer, RECEIVE_TIME_OFFSET);
			long transmitTime = readTimeStamp(buffer, TRANSMIT_TIME_OFFSET);
			// clock offset = ((receive - originate) + (transmit - response)) / 2
			long clockOffset = ((receiveTime - originateTime) + (transmitTime - responseTime)) / 2;

			// Example: originate 1000, receive 1600, transmit 1610 and response 1120 give (600 +
			// 490) / 2 = 545, so the network time at the reply is 1665.
			mNtpTime = responseTime + clockOffset;
			// Kept as a pair, so the time elapsed since the reply can be added later, as TimeSync
			// does.
			mNtpTimeReference = responseTicks;
			return true;
		} catch (Exception e) {
			LogTag.debug("[SntpClient] request to " + host + " failed: " + e);
			return false;
		} finally {
			if (socket != null) {
				socket.close();
			}
		}
	}

	public long getNtpTime() {
		return mNtpTime;
	}

	public long getNtpTimeReference() {
		return mNtpTimeReference;
	}

	private static long read32(byte[] buffer, int offset) {
		// Each byte is masked with 0xFFL to keep it unsigned and long, so a high first byte cannot
		// make the value negative.
		return ((buffer[offset] & 0xFFL) << 24) | ((buffer[offset + 1] & 0xFFL) << 16)
				| ((buffer[offset + 2] & 0xFFL) << 8) | (buffer[offset + 3] & 0xFFL);
	}

	/** An NTP time stamp (seconds and fraction since 1900) as Java milliseconds. */
	private static long readTimeStamp(byte[] buffer, int offset) {
		long seconds = read32(buffer, offset);
		long fraction = read32(buffer, offset + 4);
		// The fraction counts units of 2^-32 seconds; multiplying by 1000 and shifting right 32
		// gives milliseconds, so 0x80000000 becomes 500.
		return ((seconds - OFFSET_1900_TO_1970) * 1000) + ((fraction * 1000L) >>> 32);
	}

	private static void writeTimeStamp(byte[] buffer, int offset, long time) {
		long seconds = time / 1000L;
		long milliseconds = time - seconds * 1000L;
		// Adding OFFSET_1900_TO_1970, which is 25567 days of 86400 seconds, or 2208988800, moves
		// from the Java origin to the NTP one.
		seconds += OFFSET_1900_TO_1970;
		buffer[offset++] = (byte) (seconds >> 24);
		buffer[offset++] = (byte) (seconds >> 16);
		buffer[offset++] = (byte) (seconds >> 8);
		buffer[offset++] = (byte) (seconds);
		// The inverse of the read: 500 ms shifted left 32 and divided by 1000 gives 0x80000000.
		// Only the low 32 bits of each value are written.
		long fraction = (milliseconds << 32) / 1000L;
		buffer[offset++] = (byte) (fraction >> 24);
		buffer[offset++] = (byte) (fraction >> 16);
		buffer[offset++] = (byte) (fraction >> 8);
		buffer[offset] = (byte) (fraction);
	}
}
