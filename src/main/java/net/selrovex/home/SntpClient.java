/*
 * Sends one client-mode NTP packet, reads the server's three time stamps back from the same buffer
 * and works out the clock offset. requestTime sets mNtpTime and mNtpTimeReference only on success,
 * so the getters hold the last good answer, or 0 before any.
 */
package net.selrovex.home;

import android.os.SystemClock;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * One SNTP exchange (RFC 4330) over UDP port 123.
 */
public class SntpClient {

	private static final int NTP_PORT = 123;
	private static final int NTP_PACKET_SIZE = 48;
	private static final int NTP_MODE_CLIENT = 3;
	private static final int NTP_VERSION = 3;
	private static final int ORIGINATE_TIME_OFFSET = 24;
	private static final int RECEIVE_TIME_OFFSET = 32;
	private static final int TRANSMIT_TIME_OFFSET = 40;
	// seconds from 1900-01-01 to 1970-01-01
	private static final long OFFSET_1900_TO_1970 = 2208988800L;

	private long mNtpTime;
	private long mNtpTimeReference;

	/**
	 * Returns true when the server answered within the timeout; the time is then read with
	 * getNtpTime() and getNtpTimeReference().
	 */
	public boolean requestTime(String host, int timeoutMs) {
		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket();
			socket.setSoTimeout(timeoutMs);
			InetAddress address = InetAddress.getByName(host);
			byte[] buffer = new byte[NTP_PACKET_SIZE];
			DatagramPacket request = new DatagramPacket(buffer, buffer.length, address, NTP_PORT);
			// The low three bits are the mode and bits 3-5 the version: 3 | (3 << 3) = 27.
			buffer[0] = NTP_MODE_CLIENT | (NTP_VERSION << 3);

			long requestTime = System.currentTimeMillis();
			// Later times are derived from monotonic ticks, so a wall-clock change during the
			// exchange can't skew the result.
			long requestTicks = SystemClock.elapsedRealtime();
			// The server copies this stamp into the originate field of its answer.
			writeTimeStamp(buffer, TRANSMIT_TIME_OFFSET, requestTime);
			socket.send(request);

			// The answer overwrites the same 48-byte buffer the request used.
			DatagramPacket response = new DatagramPacket(buffer, buffer.length);
			socket.receive(response);
			long responseTicks = SystemClock.elapsedRealtime();
			long responseTime = requestTime + (responseTicks - requestTicks);

			long originateTime = readTimeStamp(buffer, ORIGINATE_TIME_OFFSET);
			long receiveTime = readTimeStamp(buffer, RECEIVE_TIME_OFFSET);
			long transmitTime = readTimeStamp(buffer, TRANSMIT_TIME_OFFSET);
			// SNTP offset from the four times: with originate 1000, receive 1600, transmit 1610
			// and response 1100 ms, ((1600 − 1000) + (1610 − 1100)) / 2 = 555 ms.
			long clockOffset = ((receiveTime - originateTime) + (transmitTime - responseTime)) / 2;

			mNtpTime = responseTime + clockOffset;
			// Pairs the time with elapsedRealtime, so callers can later advance it by the ticks
			// passed since.
			mNtpTimeReference = responseTicks;
		} catch (Exception e) {
			Log.d("SntpClient", "request time failed: " + e);
			return false;
		} finally {
			if (socket != null) {
				socket.close();
			}
		}
		return true;
	}

	/**
	 * The time computed from the answer, in milliseconds since 1970.
	 */
	public long getNtpTime() {
		return mNtpTime;
	}

	/**
	 * SystemClock.elapsedRealtime() when the answer came.
	 */
	public long getNtpTimeReference() {
		return mNtpTimeReference;
	}

	private long read32(byte[] buffer, int offset) {
		// Masking with 0xFFL stops sign extension of bytes such as 0x80, giving an unsigned
		// big-endian value.
		return ((buffer[offset] & 0xFFL) << 24) | ((buffer[offset + 1] & 0xFFL) << 16)
				| ((buffer[offset + 2] & 0xFFL) << 8) | (buffer[offset + 3] & 0xFFL);
	}

	/**
	 * Reads an NTP time stamp (seconds since 1900 and a 32-bit fraction) as milliseconds since 1970.
	 */
	long readTimeStamp(byte[] buffer, int offset) {
		long seconds = read32(buffer, offset);
		long fraction = read32(buffer, offset + 4);
		// The fraction counts units of 1/2^32 s, and adding 2^31 rounds to the nearest
		// millisecond: 0x80000000 gives (2^31 × 1000 + 2^31) / 2^32 = 500.5, truncated to 500.
		return ((seconds - OFFSET_1900_TO_1970) * 1000) + ((fraction * 1000L + 0x80000000L) / 0x100000000L);
	}

	void writeTimeStamp(byte[] buffer, int offset, long time) {
		long seconds = time / 1000L;
		long milliseconds = time - seconds * 1000L;
		seconds += OFFSET_1900_TO_1970;
		// Milliseconds to units of 1/2^32 s: 250 ms gives 250 × 2^32 / 1000 = 0x40000000.
		long fraction = milliseconds * 0x100000000L / 1000L;
		// Writes each 32-bit value big-endian, most significant byte first; the byte cast keeps
		// the low eight bits.
		for (int shift = 24; shift >= 0; shift -= 8) {
			buffer[offset++] = (byte) (seconds >> shift);
		}
		for (int shift = 24; shift >= 0; shift -= 8) {
			buffer[offset++] = (byte) (fraction >> shift);
		}
	}
}
