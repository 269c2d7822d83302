package com.evberia.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evberia.app.Support.ModelLeak;
import com.evberia.app.data.DatabaseLeaks;
import com.evberia.app.helper.API;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import leakservice.LeakService;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Plays the host: storage mounted, the leak-service stand-in up, screens started as Android starts them. */
public abstract class AppTestBase {

	protected LeakService service;

	/** AsyncTasks handed to the executor and not yet done. */
	private static final AtomicInteger running = new AtomicInteger();
	private static final Map<Activity, ActivityController<?>> controllers = new HashMap<Activity, ActivityController<?>>();

	@Before
	public void host() throws Exception {
		service = LeakService.start();
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			running.incrementAndGet();
			new Thread(() -> {
				try {
					task.run();
				} finally {
					running.decrementAndGet();
				}
			}).start();
		});
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		API.SDCARD = Environment.getExternalStorageDirectory().getAbsolutePath();
		controllers.clear();
	}

	/** The service is reached over https only: the stand-in marks what came over plain http. */
	@After
	public void noCleartext() {
		assertFalse(service.requests.toString(), service.requests.toString().contains("http "));
	}

	/** Runs the main looper until no AsyncTask is left running or queued. */
	protected static void waitTasks() {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		do {
			main.idle();
			Thread.yield();
		} while (running.get() > 0 || !main.isIdle());
	}

	protected static <T extends Activity> T start(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		controllers.put(controller.get(), controller);
		waitTasks();
		return controller.get();
	}

	/** The screen comes back to the front, as when the one it started finishes. */
	protected static void resume(Activity activity) {
		controllers.get(activity).pause().resume();
	}

	/** The screen is made anew, as when the device is turned; returns the new one. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T recreate(T activity) {
		ActivityController<?> controller = controllers.remove(activity).recreate();
		controllers.put(controller.get(), controller);
		return (T) controller.get();
	}

	/** Android destroys a screen that finished. */
	protected static void destroy(Activity activity) {
		controllers.get(activity).pause().stop().destroy();
	}

	/** The launcher's activity, started by the launcher's intent. */
	protected static Activity launch() throws Exception {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.evberia.app");
		return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
	}

	/** The screen that the given one started last. */
	protected static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		return start(type, intent);
	}

	protected static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	protected static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		waitTasks();
	}

	protected static void tapRow(AdapterView<?> list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, list.getAdapter().getItemId(position));
		waitTasks();
	}

	protected static void confirmLatestDialog() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitTasks();
	}

	protected static HomeActivity login(String username, String password) throws Exception {
		LoginActivity login = (LoginActivity) launch();
		type(login, R.id.edit_username, username);
		type(login, R.id.edit_password, password);
		click(login, R.id.btn_login);
		return next(login, HomeActivity.class);
	}

	/** Logs in as anna and opens Select CALMS from Home. */
	protected static SelectCalmsActivity selectCalms() throws Exception {
		HomeActivity home = login("anna", "anna-pass");
		click(home, R.id.buttonSelectCalms);
		return next(home, SelectCalmsActivity.class);
	}

	protected static CalmsDetailsActivity openCalms(int row) throws Exception {
		return openCalms(selectCalms(), row);
	}

	/** Opens the CALMS in the given row of an open Select CALMS. */
	protected static CalmsDetailsActivity openCalms(SelectCalmsActivity select, int row) {
		tapRow((ListView) select.findViewById(R.id.listCalms), row);
		return next(select, CalmsDetailsActivity.class);
	}

	/** Plays the camera: a JPEG written where the app asked, or a thumbnail when it gave no path. */
	protected static void takePhoto(Activity activity, int button) throws IOException {
		click(activity, button);
		answerCamera(activity, shadowOf(activity).getNextStartedActivityForResult().intent);
	}

	protected static void answerCamera(Activity activity, Intent camera) throws IOException {
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Intent result = new Intent();
		if (output != null)
			Files.copy(Paths.get("stubs/images/501.jpg"), Paths.get(output.getPath()), StandardCopyOption.REPLACE_EXISTING);
		else
			result.putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, result);
		waitTasks();
	}

	/** Voice > Record, the microphone writing where the recorder was told, then Stop. */
	protected static String recordVoice(LeakSurveyActivity survey) throws IOException {
		click(survey, R.id.buttonVoiceRecording);
		RecordSoundActivity recorder = next(survey, RecordSoundActivity.class);
		click(recorder, R.id.buttonRecord);
		String path = shadowOf(recorder.recorder).getOutputPath();
		Files.write(Paths.get(path), "ID3 voice note".getBytes());
		click(recorder, R.id.buttonStop);
		assertTrue(recorder.isFinishing());
		resume(survey);
		return path;
	}

	/** Leak Survey > Edit, on the next new leak. */
	protected static LeakSurveyActivity editNewLeak(CalmsDetailsActivity details) {
		click(details, R.id.buttonSLS);
		LeakSurveyActivity survey = next(details, LeakSurveyActivity.class);
		click(survey, R.id.buttonEditLeak);
		return survey;
	}

	/** The next new leak with dB, micro location, a photo and a voice note, saved by End. */
	protected static void surveyNewLeak(CalmsDetailsActivity details) throws IOException {
		LeakSurveyActivity survey = editNewLeak(details);
		type(survey, R.id.editTextdB, "55");
		type(survey, R.id.editTextMicroLocation, "Pipe P9");
		takePhoto(survey, R.id.buttonTakePhotos);
		recordVoice(survey);
		click(survey, R.id.buttonEnd);
	}

	protected static List<ModelLeak> leaksInDatabase(String calmsId) {
		DatabaseLeaks db = new DatabaseLeaks(RuntimeEnvironment.getApplication()).open();
		List<ModelLeak> leaks = db.getAllItemsFromDbForJSON(calmsId);
		db.close();
		return leaks;
	}

	protected static String text(Activity activity, int id) {
		return text(activity.findViewById(id));
	}

	protected static String text(View row, int id) {
		return text(row.findViewById(id));
	}

	protected static String text(View view) {
		return ((TextView) view).getText().toString();
	}
}
