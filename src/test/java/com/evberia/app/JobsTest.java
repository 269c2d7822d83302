/*
 * Runs each user job end to end under Robolectric, starting from the launcher intent and using the
 * base class's helpers to type, tap, wait for AsyncTasks and answer the camera. Each job is
 * checked in three places: toasts and views, the local leak database, and what the service started
 * before each test recorded (requests, posted leaks and uploaded files). Within one test, later
 * steps build on earlier ones. For example, leak 3 saved by the survey is reopened, extended and
 * then advanced past.
 */
package com.evberia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.evberia.app.Support.ModelLeak;
import com.evberia.app.data.DatabaseLeaks;
import com.evberia.app.helper.API;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** One test a job, each started from the launcher as a user starts it. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest extends AppTestBase {

	@Test
	public void logIn() throws Exception {
		// The launcher's activity must be the login screen for this cast to hold.
		LoginActivity login = (LoginActivity) launch();
		type(login, R.id.edit_username, "anna");
		// With the password still empty, the screen refuses with the missing-fields toast.
		click(login, R.id.btn_login);
		assertEquals("Enter username & password", ShadowToast.getTextOfLatestToast());
		type(login, R.id.edit_password, "wrong");
		click(login, R.id.btn_login);
		assertEquals("Invalid Login! Please try again", ShadowToast.getTextOfLatestToast());

		// The helper launches again, types both fields, logs in and takes Home as the next screen
		// started.
		HomeActivity home = login("anna", "anna-pass");
		// Home reads the stored password back through its own preference getter.
		assertEquals("anna-pass", home.retriveThisPref("password"));
		assertTrue(service.requests.contains("POST /api/login"));
		// Login creates the media folder under external storage. Voice notes and downloaded images
		// are written there later.
		assertTrue(new File(API.SDCARD, "Calms/media").isDirectory());
		// a saved token goes straight to Home
		assertEquals(HomeActivity.class.getName(),
				shadowOf(launch()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void home() throws Exception {
		HomeActivity home = login("anna", "anna-pass");
		assertEquals("Username : anna", text(home, R.id.textViewUsername));
		assertEquals("COMPANY: Acme Tools, 1 Mill Road", text(home, R.id.textViewCompanyname));
		assertEquals("LOCATION: Hall 3", text(home, R.id.textViewLocationname));
		assertEquals("ID: Plant North 2026", text(home, R.id.textViewCalmstitle));
		// Continue opens the details of the CALMS that Home shows.
		click(home, R.id.buttonContinue);
		CalmsDetailsActivity details = next(home, CalmsDetailsActivity.class);
		assertEquals("CALMS: Plant North 2026", text(details, R.id.textViewCalms));
		// This button logs out. The token kept under "at" becomes empty and the login screen
		// starts.
		click(home, R.id.buttonLogin);
		assertEquals("", home.retriveThisPref("at"));
		next(home, LoginActivity.class);
	}

	@Test
	public void selectACalms() throws Exception {
		// This account sees two CALMS, where the other account sees one on Home.
		HomeActivity home = login("tom", "tom-pass");
		click(home, R.id.buttonSelectCalms);
		SelectCalmsActivity select = next(home, SelectCalmsActivity.class);
		ListView list = (ListView) select.findViewById(R.id.listCalms);
		assertEquals(2, list.getAdapter().getCount());
		// Rows are plain strings, "ID: title", company and location joined by newlines.
		assertEquals("ID: Plant North 2026\nAcme Tools\nHall 3", list.getAdapter().getItem(0));
		CalmsDetailsActivity details = openCalms(select, 1);
		assertEquals("CALMS: Assembly Line Check", text(details, R.id.textViewCalms));
		assertEquals("LOCATION: Building B", text(details, R.id.textViewLocation));
		// The title joins "CALMS DETAILS", two spaces, the CALMS title, "/" and its type.
		assertEquals("CALMS DETAILS  Assembly Line Check/ADVANCED", details.getTitle().toString());
	}

	@Test
	public void calmsDetailsDownloadsLeaks() throws Exception {
		SelectCalmsActivity select = selectCalms();
		openCalms(select, 1);
		// Opening a CALMS stores its downloaded leaks locally, keyed by the CALMS id.
		List<ModelLeak> leaks = leaksInDatabase("12");
		assertEquals(1, leaks.size());
		assertEquals("Coupling C1", leaks.get(0).location);
		assertEquals("Hiss at coupling", leaks.get(0).leakDescription);
		assertEquals(30, leaks.get(0).repairTime);
		// a BASIC CALMS with the same leak ids leaves the other's leaks where they are
		openCalms(select, 0);
		assertEquals(2, leaksInDatabase("11").size());
		assertEquals(1, leaksInDatabase("12").size());
	}

	@Test
	public void leakSurvey() throws Exception {
		CalmsDetailsActivity details = openCalms(0);
		LeakSurveyActivity survey = editNewLeak(details);
		// Two leaks are stored for this CALMS, so the new leak gets id 3.
		assertEquals("3", text(survey, R.id.editTextLeakId));
		type(survey, R.id.editTextdB, "55");
		takePhoto(survey, R.id.buttonTakePhotos);
		// the screen is made anew while the camera is open, as when the device is turned
		click(survey, R.id.buttonTakePhotos);
		// The camera intent is taken before the screen is remade, so its result reaches the new
		// instance, which must still know where the photo went.
		Intent camera = shadowOf(survey).getNextStartedActivityForResult().intent;
		survey = recreate(survey);
		answerCamera(survey, camera);
		// A remade screen is out of edit mode, so Edit is tapped again.
		click(survey, R.id.buttonEditLeak);
		click(survey, R.id.buttonEnd);
		assertEquals("Micro loation Empty , Can't save!", ShadowToast.getTextOfLatestToast());
		type(survey, R.id.editTextMicroLocation, "Pipe P9");
		click(survey, R.id.buttonEnd);
		assertEquals("Data Saved.", ShadowToast.getTextOfLatestToast());
		ModelLeak leak = leaksInDatabase("11").get(2);
		assertEquals(3L, (long) leak.leakId);
		assertEquals(55, leak.dB);
		// The pressure was never chosen, so the spinner's first value, 7.0, is saved.
		assertEquals(7.0, leak.pressure, 0);
		assertEquals("Pipe P9", leak.location);
		// Photo ids are joined, each followed by "_": 30 then 31 give "30_31_".
		assertEquals("30_31_", leak.imageS);
		assertTrue(survey.isFinishing());

		// back on leak 3 both photos come back, and a third is added to them
		click(details, R.id.buttonSLS);
		survey = next(details, LeakSurveyActivity.class);
		// Prev from a new leak lands on the stored leak 3 and loads its photos.
		click(survey, R.id.buttonPrevLeak);
		click(survey, R.id.buttonEditLeak);
		takePhoto(survey, R.id.buttonTakePhotos);
		click(survey, R.id.buttonEnd);
		// The third photo is added to the loaded ones, not in their place.
		assertEquals("30_31_32_", leaksInDatabase("11").get(2).imageS);

		// on from leak 3 to leak 4, not stored yet: no photo of leak 3 goes with it
		click(details, R.id.buttonSLS);
		survey = next(details, LeakSurveyActivity.class);
		click(survey, R.id.buttonPrevLeak);
		click(survey, R.id.buttonNextLeak);
		click(survey, R.id.buttonEditLeak);
		type(survey, R.id.editTextdB, "40");
		type(survey, R.id.editTextMicroLocation, "Valve V2");
		click(survey, R.id.buttonEnd);
		assertEquals("Take one image!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void voiceNote() throws Exception {
		LeakSurveyActivity survey = editNewLeak(openCalms(0));
		click(survey, R.id.buttonVoiceRecording);
		RecordSoundActivity empty = next(survey, RecordSoundActivity.class);
		// Stop before Record leaves the "voice" preference empty.
		click(empty, R.id.buttonStop);
		assertEquals("Nothing recorded", ShadowToast.getTextOfLatestToast());
		assertEquals("", survey.retriveThisPref("voice"));
		String path = recordVoice(survey);
		// The recorder names the file after the leak id it was given, and the survey keeps that id
		// in voice.
		assertEquals(API.SDCARD + "/Calms/media/" + survey.voice + ".mp3", path);
		// Once a note exists, the voice button shows the btn_yok background.
		assertEquals(R.drawable.btn_yok,
				shadowOf(survey.findViewById(R.id.buttonVoiceRecording).getBackground()).getCreatedFromResId());
		click(survey, R.id.buttonBack);
		assertTrue(survey.isFinishing());
	}

	@Test
	public void leakRepair() throws Exception {
		CalmsDetailsActivity details = openCalms(0);
		click(details, R.id.buttonSLR);
		LeakRepairActivity repair = next(details, LeakRepairActivity.class);
		assertEquals("LOCATION: Hall 3", text(repair, R.id.textViewLocation));
		assertEquals("Leak ID: 1", text(repair, R.id.textViewleakID));
		click(repair, R.id.buttonSartleakRepair);
		// The timer has to run before the repair can be saved. Two seconds of main-looper time let
		// it count.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		type(repair, R.id.editTextRepaircost, "12.5");
		type(repair, R.id.editTextRepairmaterial, "Tape");
		takePhoto(repair, R.id.buttonTakePic);
		click(repair, R.id.buttonEnd);
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		ModelLeak leak = leaksInDatabase("11").get(0);
		assertTrue(leak.repairable);
		assertEquals(12.5, leak.repairCost, 0);
		assertEquals("Tape", leak.repairMaterial);
		assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(new Date()), leak.repairedAt);
		// The stored image 501 is kept, and the new photo's id follows it.
		assertTrue(leak.imageS.matches("501_\\d+_"));
		assertTrue(leak.defined);

		// the second leak is not repairable: date and comments
		click(details, R.id.buttonSLR);
		repair = next(details, LeakRepairActivity.class);
		click(repair, R.id.buttonNextLeak);
		// The toggle needs no wait, because it starts no task.
		repair.findViewById(R.id.toggleButtonRepair).performClick();
		type(repair, R.id.editTextRepairComments, "Behind the press");
		click(repair, R.id.buttonEnd);
		leak = leaksInDatabase("11").get(1);
		assertFalse(leak.repairable);
		assertEquals("02/11/2026", leak.repairedAt);
		assertEquals("Behind the press", leak.leakDescription);

		// Back with the timer running: it stops with the screen
		click(details, R.id.buttonSLR);
		repair = next(details, LeakRepairActivity.class);
		click(repair, R.id.buttonSartleakRepair);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// Back and then destroy end the screen. Three more seconds leave the display where it
		// stood after one second, so the timer stopped with the screen.
		click(repair, R.id.buttonBACK);
		destroy(repair);
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertEquals("0:1", text(repair, R.id.textViewRepairtime));
	}

	@Test
	public void leakPreview() throws Exception {
		CalmsDetailsActivity details = openCalms(0);
		// One photo lies in the shared media folder, another in the CALMS's leaks folder. The
		// preview must find both.
		Files.copy(Paths.get("stubs/images/501.jpg"), Paths.get(API.SDCARD, "Calms/media/501.jpg"));
		Files.createDirectories(Paths.get(API.SDCARD, "Calms/11/leaks"));
		Files.copy(Paths.get("stubs/images/501.jpg"), Paths.get(API.SDCARD, "Calms/11/leaks/7.jpg"));
		ModelLeak extra = new ModelLeak();
		extra.leakId = 200L;
		extra.dB = 10;
		extra.voiceS = "";
		DatabaseLeaks db = new DatabaseLeaks(details).open();
		// An extra leak 200 with dB 10 and photo 7 makes three rows.
		db.createLeakSurvey(extra, "11", "7_");
		db.close();
		click(details, R.id.buttonSLV);
		LeakPreviewActivity preview = next(details, LeakPreviewActivity.class);
		ListView list = (ListView) preview.findViewById(R.id.listViewLeaks);
		assertEquals(3, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Leak ID: 1", text(row, R.id.textViewLeakId));
		assertTrue(((ImageView) row.findViewById(R.id.imageViewPreview)).getDrawable() instanceof BitmapDrawable);
		assertEquals(R.drawable.preview_r, shadowOf(row.getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.preview_gry,
				shadowOf(list.getAdapter().getView(1, null, list).getBackground()).getCreatedFromResId());
		// a recycled row finds a photo kept in the CALMS's own leaks folder
		ImageView photo = (ImageView) list.getAdapter().getView(2, row, list).findViewById(R.id.imageViewPreview);
		assertEquals(API.SDCARD + "/Calms/11/leaks/7.jpg",
				shadowOf(((BitmapDrawable) photo.getDrawable()).getBitmap()).getCreatedFromPath());

		shadowOf(preview).clickMenuItem(R.id.menu_sortdB);
		// The list is looked up again after sorting, then read.
		list = (ListView) preview.findViewById(R.id.listViewLeaks);
		assertEquals("Leak ID: 200", text(list.getAdapter().getView(0, null, list), R.id.textViewLeakId));
		assertEquals("Leak ID: 1", text(list.getAdapter().getView(2, null, list), R.id.textViewLeakId));
		shadowOf(preview).clickMenuItem(R.id.menu_sortaz);
		assertEquals("Leak ID: 1", text(list.getAdapter().getView(0, null, list), R.id.textViewLeakId));

		tapRow(list, 2);
		AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
		// The tap on a row offers four options. Option 1 opens the repair of that leak, option 3
		// the image viewer.
		assertEquals(4, shadowOf(options).getItems().length);
		shadowOf(options).clickOnItem(1);
		LeakRepairActivity repair = next(preview, LeakRepairActivity.class);
		assertEquals("Leak ID: 200", text(repair, R.id.textViewleakID));
	}

	@Test
	public void imageViewerDownloadsOnTap() throws Exception {
		CalmsDetailsActivity details = openCalms(0);
		click(details, R.id.buttonSLV);
		LeakPreviewActivity preview = next(details, LeakPreviewActivity.class);
		tapRow((ListView) preview.findViewById(R.id.listViewLeaks), 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		ImageActivity viewer = next(preview, ImageActivity.class);
		// Before download the viewer holds the bare image id. After download it holds the full
		// file path.
		assertEquals("501", viewer.imagepathlist.get(0));
		AdapterView<?> gallery = (AdapterView<?>) viewer.findViewById(R.id.gallery1);
		String path = API.SDCARD + "/Calms/media/501.jpg";
		// an answer that is no image leaves no file behind
		byte[] jpeg = service.files.put("11/1/501", "no image".getBytes());
		// Non-image bytes now fail to decode, so the viewer must discard the download.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		tapRow(gallery, 0);
		assertFalse(new File(path).exists());
		service.files.put("11/1/501", jpeg);
		tapRow(gallery, 0);
		assertTrue(new File(path).exists());
		assertEquals(path, viewer.imagepathlist.get(0));
		assertNotNull(((BitmapDrawable) viewer.view.getDrawable()).getBitmap());
		// The image is fetched by CALMS id, leak id and image id.
		assertTrue(service.requests.contains("GET /api/calms/11/leaks/1/image/501"));
	}

	@Test
	public void syncSendsLeaksVoiceAndPhotos() throws Exception {
		CalmsDetailsActivity details = openCalms(0);
		surveyNewLeak(details);
		click(details, R.id.buttonSync);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Uploading Images....", text(dialog.findViewById(R.id.status)));
		assertEquals(66, ((ProgressBar) dialog.findViewById(R.id.progress_leaks)).getProgress());
		// The progress dialog closes once the sync ends.
		assertFalse(dialog.isShowing());
		// Posted leaks are kept by CALMS id, then by leak id.
		JSONObject posted = service.leaks.get("11").get(3L);
		assertEquals(55, posted.getInt("db"));
		assertEquals("Pipe P9", posted.getString("location"));
		// The voice note is uploaded under "audio" and each photo under its own id, both inside
		// the leak's key.
		assertEquals("ID3 voice note", new String(service.files.get("11/3/audio")));
		assertTrue(service.files.containsKey("11/3/30"));

		// the CALMS opened again keeps the leak's voice note
		String voice = leaksInDatabase("11").get(2).voiceS;
		// The same CALMS is started again from its own intent. The download must not overwrite the
		// local voice note.
		start(CalmsDetailsActivity.class, details.getIntent());
		assertEquals(voice, leaksInDatabase("11").get(2).voiceS);

		// a later download hands the synced leak back
		DatabaseLeaks db = new DatabaseLeaks(details).open();
		// Leak 3 is deleted locally, so the next download must bring it back from the server.
		db.deleteEntryLeak(3, "11");
		db.close();
		start(CalmsDetailsActivity.class, details.getIntent());
		ModelLeak leak = leaksInDatabase("11").get(2);
		assertEquals(55, leak.dB);
		// Only the photo that sync uploaded comes back.
		assertEquals("30_", leak.imageS);

		// with the network down the sync says it failed
		service.down = true;
		click(details, R.id.buttonSync);
		assertEquals("Sync failed! Please try again", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void menus() throws Exception {
		HomeActivity home = login("anna", "anna-pass");
		click(home, R.id.buttonSelectCalms);
		SelectCalmsActivity select = next(home, SelectCalmsActivity.class);
		CalmsDetailsActivity details = openCalms(select, 0);
		// Help and About are offered from the menus of Home, Select CALMS and CALMS details.
		for (Activity screen : new Activity[] { home, select, details }) {
			shadowOf(screen).clickMenuItem(R.id.menu_help);
			assertTrue(text(next(screen, HelpActivity.class), R.id.textViewText).startsWith("Log in"));
			shadowOf(screen).clickMenuItem(R.id.menu_about);
			assertTrue(text(next(screen, AboutActivity.class), R.id.textViewText).startsWith("CALMS 1.0"));
		}
		File voice = new File(API.SDCARD, "Calms/media/1.mp3");
		assertTrue(voice.createNewFile());
		// Delete images removes media files, voice notes among them, only after the dialog is
		// confirmed.
		shadowOf(select).clickMenuItem(R.id.menu_delete_images);
		confirmLatestDialog();
		assertFalse(voice.exists());

		// The account menu closes the details screen.
		shadowOf(details).clickMenuItem(R.id.menu_account);
		assertTrue(details.isFinishing());
		shadowOf(home).clickMenuItem(R.id.menu_logout);
		confirmLatestDialog();
		assertEquals("", home.retriveThisPref("at"));
		assertTrue(home.isFinishing());
	}

	@Test
	public void apiLogin() {
		// API.login is called directly, with no screen, and sends a GET.
		assertTrue(API.login());
		assertTrue(service.requests.contains("GET /api/login"));
	}
}
