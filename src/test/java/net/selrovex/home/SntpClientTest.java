package net.selrovex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import net.selrovex.home.stubs.OutsideServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SntpClientTest {

	@Test
	public void timeStampsRoundTripThroughTheNtpEra() {
		SntpClient client = new SntpClient();
		byte[] buffer = new byte[48];
		// The 123 ms part must survive conversion to the 32-bit NTP fraction and back.
		client.writeTimeStamp(buffer, 40, 1797062400123L);
		assertEquals(1797062400123L, client.readTimeStamp(buffer, 40));
		client.writeTimeStamp(buffer, 24, 0);
		// 1900-01-01 + 2208988800 s (0x83AA7E80) is the Unix epoch
		assertEquals((byte) 0x83, buffer[24]);
		assertEquals((byte) 0x80, buffer[27]);
		assertEquals(0, client.readTimeStamp(buffer, 24));
	}

	@Test
	public void requestTimeGivesTheServersClock() throws Exception {
		SntpClient client = new SntpClient();
		OutsideServers servers = new OutsideServers().start();
		try {
			assertTrue(client.requestTime("pool.ntp.org", 3000));
		} finally {
			servers.stop();
		}
		long now = client.getNtpTime() + SystemClock.elapsedRealtime() - client.getNtpTimeReference();
		assertTrue(Math.abs(now - System.currentTimeMillis()) < 2000);
		assertFalse("nobody answers", client.requestTime("pool.ntp.org", 300));
	}
}
