/*
 * Checks DatabaseLeaks against a database opened before and closed after each test: that leak ids
 * are counted per CALMS id, that a second write of the same leak id replaces the first, that
 * repair updates keep the defined flag, and that integer flags map to Booleans.
 */
package com.evberia.app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.evberia.app.Support.ModelLeak;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseLeaksTest {

	DatabaseLeaks db;

	@Before
	public void open() {
		// mkdirs does nothing when the directory already exists, so repeating it before each test
		// changes nothing.
		new File(Environment.getExternalStorageDirectory(), "Calms/data").mkdirs();
		db = new DatabaseLeaks(RuntimeEnvironment.getApplication()).open();
	}

	@After
	public void close() {
		db.close();
	}

	/**
	 * Builds the smallest leak the tests need, with the given id and dB, defined set and an empty
	 * voiceS.
	 */
	static ModelLeak leak(long id, int dB) {
		ModelLeak leak = new ModelLeak();
		leak.leakId = id;
		leak.dB = dB;
		leak.defined = true;
		leak.voiceS = "";
		return leak;
	}

	@Test
	public void nextLeakIdIsCountedPerCalms() {
		assertEquals(0L, (long) db.getLeakIdMax("A"));
		for (long id : new long[] { 3, 7, 5 })
			db.createLeakSurvey(leak(id, 10), "A", "");
		// Ids 3, 7 and 5 give 8, which is the largest id plus one rather than the count of 3 or
		// the last id written; CALMS B, which got no leaks, still gives 0.
		assertEquals(8L, (long) db.getLeakIdMax("A"));
		assertEquals(0L, (long) db.getLeakIdMax("B"));
	}

	@Test
	public void surveyingALeakAgainReplacesIt() {
		db.createLeakSurvey(leak(1, 20), "A", "");
		// Same leak id in the same CALMS, so the single row read back carries this second call's
		// dB of 30 and its third argument as imageS.
		db.createLeakSurvey(leak(1, 30), "A", "10_");
		List<ModelLeak> leaks = db.getAllItemsFromDbForJSON("A");
		assertEquals(1, leaks.size());
		assertEquals(30, leaks.get(0).dB);
		assertEquals("10_", leaks.get(0).imageS);
	}

	@Test
	public void leaksOfTwoCalmsWithTheSameIdsStayApart() {
		// A and B share leak id 1, yet A keeps its 20 while B's two writes collapse to the last
		// one, 40.
		db.createBasicLeak(leak(1, 20), "A", "");
		db.createBasicLeak(leak(1, 30), "B", "");
		db.createBasicLeak(leak(1, 40), "B", "");
		assertEquals(20, db.getAllItemsFromDbForJSON("A").get(0).dB);
		List<ModelLeak> leaks = db.getAllItemsFromDbForJSON("B");
		assertEquals(1, leaks.size());
		assertEquals(40, leaks.get(0).dB);
	}

	@Test
	public void repairKeepsDefined() {
		db.createLeakSurvey(leak(1, 20), "A", "");
		ModelLeak stored = db.getAllItemsFromDbForJSON("A").get(0);
		stored.repairable = true;
		db.updateLeakRepairYES(stored, "A", 1L);
		stored = db.getAllItemsFromDbForJSON("A").get(0);
		assertTrue(stored.defined);
		assertTrue(stored.isrepairabledefined);
		stored.repairable = false;
		db.updateLeakRepairNO(stored, "A", 1L);
		stored = db.getAllItemsFromDbForJSON("A").get(0);
		assertTrue(stored.defined);
		assertFalse(stored.repairable);
	}

	@Test
	public void flagsReadBackAsTrueFalseOrNull() {
		// 1 maps to true, 0 to false, and a value such as 2 to null.
		assertTrue(db.getBool(1));
		assertFalse(db.getBool(0));
		assertNull(db.getBool(2));
	}
}
