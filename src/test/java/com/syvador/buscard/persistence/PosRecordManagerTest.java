/*
 * Checks the record store's order-number lookups, reuse-window check, overtime query and trims
 * against records made by add, running under Robolectric. The store comes from getInstance on the
 * test application and is emptied before and after each test, so every test starts from zero
 * records. Timestamps are whole seconds, counted back from now.
 */
package com.syvador.buscard.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PosRecordManagerTest {
	private PosRecordManager store;
	/**
	 * Seconds since the epoch, taken when JUnit builds the instance for each test, so offsets such
	 * as now - 120 are seconds back.
	 */
	private final long now = System.currentTimeMillis() / 1000;

	@Before
	public void setUp() {
		store = PosRecordManager.getInstance(RuntimeEnvironment.getApplication());
		store.clearAllPosRecord();
	}

	/** The store is one for the whole run: leave no owed records to the terminal's tests. */
	@After
	public void tearDown() {
		store.clearAllPosRecord();
	}

	/**
	 * Only id, timestamp, status and order vary; the reuse number is always "reuse-" plus the
	 * order, which the reuse test looks up.
	 */
	private PosRecord add(long id, long timestamp, int status, String order) {
		PosRecord r = new PosRecord();
		r.id = id;
		r.timestamp = timestamp;
		r.status = status;
		r.tradeOrderNumber = order;
		r.reuseOrderNumber = "reuse-" + order;
		r.trbody = new byte[] { 1, 2, 3 };
		r.flag = 7;
		store.addPosRecordItem(r);
		return r;
	}

	@Test
	public void orderNumberCountsFailedTradesOnlyWithoutRetrade() {
		add(1, now, -1, "failed");
		add(2, now, 2, "rolledback");
		add(3, now, 1, "owed");
		// With false a status -1 record is found; with true the asserts expect statuses -1 and 2
		// to be left out and status 1 to be found.
		assertTrue(store.isPosRecordExistOrderNumber("failed", false));
		assertFalse(store.isPosRecordExistOrderNumber("failed", true));
		assertFalse(store.isPosRecordExistOrderNumber("rolledback", true));
		assertTrue(store.isPosRecordExistOrderNumber("owed", true));
		assertFalse(store.isPosRecordExistOrderNumber("none", false));
	}

	@Test
	public void reuseOrderNumberOnlyWithinInterval() {
		add(1, now - 120, 0, "a");
		// The record is 120 seconds old: the asserts expect an interval of 5 to reach it and an
		// interval of 1 not to.
		assertTrue(store.isPosRecordExistReuseOrderNumber("reuse-a", 5));
		assertFalse(store.isPosRecordExistReuseOrderNumber("reuse-a", 1));
	}

	@Test
	public void overtimeQueryGivesOldestOwedRecordWithItsFields() {
		add(1, now - 500, 0, "done");
		add(2, now - 100, 1, "owed");
		add(3, now - 200, 2, "rollback");
		add(4, now, 1, "fresh");
		// Ages are 500, 100, 200 and 0 seconds; the status 0 record and the fresh one are passed
		// over, so the oldest of the rest is record 3. Once it is set to -1, record 2 is expected.
		// No status 1 or 2 record is 1000 seconds old, so that query expects null.
		PosRecord r = store.querySendOvertimePosRecordItem(10);
		assertEquals(3, r.id);
		assertEquals("rollback", r.tradeOrderNumber);
		assertEquals(7, r.flag);
		assertEquals(3, r.trbody.length);
		store.updatePosRecordItemStatusByID(3, -1);
		assertEquals(2, store.querySendOvertimePosRecordItem(10).id);
		assertNull(store.querySendOvertimePosRecordItem(1000));
	}

	@Test
	public void trimsKeepNewestAndDropOlder() {
		for (int i = 1; i <= 5; i++) {
			add(i, now - 100 * i, 0, "o" + i);
		}
		// Record i is 100*i seconds old. Keeping 3 leaves ids 1 to 3. The cut at now - 150 then
		// drops ids 2 and 3 (200 and 300 seconds old), leaving only id 1.
		store.trimPosRecord(3);
		assertEquals(3, store.getRecordTotalNum());
		assertNull(store.queryPosRecordItemByRecordID(4));
		store.trimPosRecordByTimestamp(now - 150);
		assertEquals(1, store.getRecordTotalNum());
		assertEquals(1, store.queryPosRecordItemByRecordID(1).id);
		store.clearAllPosRecord();
		assertEquals(0, store.getRecordTotalNum());
	}
}
