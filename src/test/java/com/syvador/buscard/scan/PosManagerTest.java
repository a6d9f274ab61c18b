/*
 * Checks that settings written through one PosManager's setters come back through loadFromPrefs on
 * a second instance over the same preferences. It also checks that stored text which cannot be
 * parsed leaves the defaults in place. Both tests share one preferences name and nothing clears it
 * between them; the second test overwrites the four keys it reads.
 */
package com.syvador.buscard.scan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.syvador.buscard.scan.model.QRCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PosManagerTest {
	private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
			.getSharedPreferences("posmanager-test", Context.MODE_PRIVATE);

	@Test
	public void settingsSurviveLoadFromPrefs() {
		PosManager written = new PosManager(prefs, null);
		// 0xFF cast to byte is -1, which is what the read-back expects.
		written.setAcceptQRTypes(new byte[] { 16, 17, (byte) 0xFF });
		written.setHeartbeatInterval(25);
		// Above the int range, so this checks that the serial is stored as a long.
		written.setMaxPublicKeySn(5000000000L);
		written.setDebug(true);
		written.setAreaCode("330100");

		PosManager read = new PosManager(prefs, null);
		read.loadFromPrefs();
		assertArrayEquals(new byte[] { 16, 17, -1 }, read.getAcceptQRTypes());
		assertEquals(25, read.getHeartbeatInterval());
		// 25 seconds read back in milliseconds is 25 * 1000.
		assertEquals(25000, read.getHeartbeatIntervalMs());
		assertEquals(5000000000L, read.getMaxPublicKeySn());
		assertTrue(read.getDebug());
		assertEquals("330100", read.getAreaCode());
	}

	@Test
	public void unreadableStoredValuesKeepCurrentOnes() {
		// Only "16,bus" partly parses; the asserts expect the whole type list to fall back, not to
		// keep 16.
		prefs.edit().putString(PosManager.KEY_POS_HEARTBEATINTERVAL, "soon")
				.putString(PosManager.KEY_POS_MAXPKSN, "x")
				.putString(PosManager.KEY_POS_DEBUG, "maybe")
				.putString(PosManager.KEY_POS_ACCEPTQRTYPES, "16,bus").commit();
		PosManager read = new PosManager(prefs, null);
		read.loadFromPrefs();
		// 60 is the heartbeat interval a fresh PosManager holds when the stored value is
		// unreadable.
		assertEquals(60, read.getHeartbeatInterval());
		assertEquals(0, read.getMaxPublicKeySn());
		assertEquals(false, read.getDebug());
		assertArrayEquals(QRCode.TRADE_TYPE_LIST, read.getAcceptQRTypes());
	}
}
