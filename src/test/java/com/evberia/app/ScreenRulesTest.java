/*
 * Checks the rules the leak survey and repair screens apply before saving. Most checks call
 * validateFields directly and read the latest toast. Within each test, fixing one field uncovers
 * the next refusal, so the steps follow the order in which the screens check their fields.
 * Pressure labels from SpinnerPressureItem are checked first, both alone and as the survey shows
 * them.
 */
package com.evberia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import com.evberia.app.helper.SpinnerPressureItem;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The rules the survey and repair screens check before they save. */
@RunWith(RobolectricTestRunner.class)
public class ScreenRulesTest extends AppTestBase {

	@Test
	public void pressureLabelsFollowTheUnit() throws Exception {
		// In kPa the value 7.0 is labelled 700. In barg the given text is kept.
		assertEquals("700", new SpinnerPressureItem(7.0, "7.0", "kPa").getLabel());
		assertEquals("7.0", new SpinnerPressureItem(7.0, "7.0", "barg").getLabel());
		HomeActivity home = login("tom", "tom-pass");
		click(home, R.id.buttonContinue);
		LeakSurveyActivity survey = editNewLeak(next(home, CalmsDetailsActivity.class));
		Spinner pressure = (Spinner) survey.findViewById(R.id.pressure);
		// This account's current CALMS uses PSIG, and its first pressure shows as 101.5.
		assertEquals("101.5", text(pressure.getSelectedView()));
		assertEquals("PSIG", text(survey, R.id.textViewPressueUnit));
	}

	@Test
	public void surveyChecksAndKeepsDbWithin0To100() throws Exception {
		LeakSurveyActivity survey = editNewLeak(openCalms(0));
		// The dB field corrects as it is typed: 150 becomes 100, and -5 becomes 0.
		type(survey, R.id.editTextdB, "150");
		assertEquals("100", text(survey, R.id.editTextdB));
		type(survey, R.id.editTextdB, "-5");
		assertEquals("0", text(survey, R.id.editTextdB));
		type(survey, R.id.editTextLeakId, "");
		assertSurveyRefuses(survey, "Leakid Empty , Can't save!");
		type(survey, R.id.editTextLeakId, "3");
		type(survey, R.id.editTextdB, "");
		assertSurveyRefuses(survey, "dB Empty , Can't save!");
		type(survey, R.id.editTextdB, "50");
		type(survey, R.id.editTextMicroLocation, "Pipe");
		assertSurveyRefuses(survey, "Take one image!");
		// a leak id past what a number holds: the save fails and says so
		takePhoto(survey, R.id.buttonTakePhotos);
		// Twenty digits are more than a long holds, so the save fails and the screen stays open.
		type(survey, R.id.editTextLeakId, "99999999999999999999");
		click(survey, R.id.buttonEnd);
		assertEquals("Data not saved!", ShadowToast.getTextOfLatestToast());
		assertFalse(survey.isFinishing());
	}

	/**
	 * validateFields returns false and shows the reason as a toast.
	 */
	private static void assertSurveyRefuses(LeakSurveyActivity survey, String message) {
		assertFalse(survey.validateFields());
		assertEquals(message, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void repairChecks() throws Exception {
		CalmsDetailsActivity details = openCalms(0);
		click(details, R.id.buttonSLR);
		LeakRepairActivity repair = next(details, LeakRepairActivity.class);
		// Before anything else, the timer must have been started.
		assertRepairRefuses(repair, "Please Start Timer! Data cant save");
		click(repair, R.id.buttonSartleakRepair);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertRepairRefuses(repair, "Enter Repair cost!");
		type(repair, R.id.editTextRepaircost, "5");
		// The date field comes filled in, so it is cleared to reach this rule.
		type(repair, R.id.editTextRepairDateYES, "");
		assertRepairRefuses(repair, "Enter Repair Date!");
		type(repair, R.id.editTextRepairDateYES, "01/12/2026");
		assertRepairRefuses(repair, "Enter Repair Material!");
		type(repair, R.id.editTextRepairmaterial, "Tape");
		assertRepairRefuses(repair, "Take One Photo");
		takePhoto(repair, R.id.buttonTakePic);
		assertTrue(repair.validateFields());
		// a cost that is no number: the save fails and says so
		type(repair, R.id.editTextRepaircost, ".");
		click(repair, R.id.buttonEnd);
		assertEquals("Not saved!", ShadowToast.getTextOfLatestToast());
		assertFalse(repair.isFinishing());

		// Marked not repairable, the screen checks the date and then the comments.
		repair.findViewById(R.id.toggleButtonRepair).performClick();
		type(repair, R.id.editTextRepairDateYES, "");
		assertRepairRefuses(repair, "Enter Repair Date");
		type(repair, R.id.editTextRepairDateYES, "01/12/2026");
		assertRepairRefuses(repair, "Please Enter Comments");
		type(repair, R.id.editTextRepairComments, "Out of reach");
		assertTrue(repair.validateFields());
	}

	/**
	 * validateFields returns false and shows the reason as a toast.
	 */
	private static void assertRepairRefuses(LeakRepairActivity repair, String message) {
		assertFalse(repair.validateFields());
		assertEquals(message, ShadowToast.getTextOfLatestToast());
	}
}
