/*
 * Shows one CALMS record passed in through intent extras, opens the survey, repair and preview
 * screens for its leaks, and keeps those leaks in step between the local DatabaseLeaks store and a
 * web API. On creation DataTask fetches the leak list as JSON, maps each object to a ModelLeak and
 * replaces the matching stored row, keeping any voice-note name already stored. SyncTask goes the
 * other way: it reads the stored leaks, posts them as one JSON array, then uploads voice files and
 * pending images one at a time while redrawing a progress dialog. Both tasks read the access token
 * from the "calms" preferences under key "at", so firstRunPreferences must run before either task
 * starts. Menu actions set flags on CApplication, and onResume checks the close flag to finish the
 * activity.
 */
package com.evberia.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evberia.app.Support.HttpClientLeaks;
import com.evberia.app.Support.ModelLeak;
import com.evberia.app.data.DatabaseLeaks;
import com.evberia.app.helper.API;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lint's SdCardPath check is switched off for the whole class, since media paths are built from
 * the external storage directory and R.string.media_path.
 */
@SuppressLint("SdCardPath")
public class CalmsDetailsActivity extends Activity implements View.OnClickListener {

	/**
	 * Filled from the intent extras "id", "cal", "com", "loc", "cat" and "pre" in onCreate, then
	 * passed on unchanged to the survey, repair and preview screens.
	 */
	String calmsId, title = "", categoryS, companyS, locationS,preS;
	/**
	 * isAdvanced picks the advanced or basic field set in both tasks. isDownload decides whether
	 * DataTask also fetches media files. onCreate sets it to false before starting the task, so
	 * only leak data and image ids are stored.
	 */
	boolean isAdvanced = false, isDownload = true;
	Button buttonsSLS, buttonSLR, buttonSLV, buttonSyncronice,buttonBack;
	TextView textViewComp, textViewLoc, textViewCalms, textViewProf,textViewUserName;
	SharedPreferences appSharPrefs;
	/**
	 * Shown by DataTask for as long as it runs and dismissed in its onPostExecute.
	 */
	ProgressDialog progressdialog;
	JSONObject json = null;
	/**
	 * Holds the leak object DataTask is parsing at the moment; it is a field, so it is written
	 * from the background thread.
	 */
	JSONObject leakObj = null;
	/**
	 * Gates the extra logging in the delete dialog and in SyncTask.
	 */
	boolean DEBUG = true;

	@Override
	protected void onResume() {
		super.onResume();
		// The close flag is set by the logout confirmation; when it is true, this activity
		// finishes as soon as it comes back to the foreground.
		if (((CApplication) getApplication()).close) {
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_calms_details);
		// Must come before DataTask starts, because the task reads the token through appSharPrefs,
		// which is null until this call.
		firstRunPreferences();
		buttonsSLS = (Button) findViewById(R.id.buttonSLS);
		buttonSLR = (Button) findViewById(R.id.buttonSLR);
		buttonSLV = (Button) findViewById(R.id.buttonSLV);
		buttonSyncronice = (Button) findViewById(R.id.buttonSync);
		buttonBack = (Button) findViewById(R.id.buttonBack);
		buttonsSLS.setOnClickListener(this);
		buttonSLR.setOnClickListener(this);
		buttonSLV.setOnClickListener(this);
		buttonSyncronice.setOnClickListener(this);
		buttonBack.setOnClickListener(this);
		textViewComp = (TextView) findViewById(R.id.textViewCompany);
		textViewLoc = (TextView) findViewById(R.id.textViewLocation);
		textViewCalms = (TextView) findViewById(R.id.textViewCalms);
		textViewProf = (TextView) findViewById(R.id.textViewProfile);
		textViewUserName=(TextView) findViewById(R.id.textViewUsername);
		
		calmsId = getIntent().getStringExtra("id");
		title = getIntent().getStringExtra("cal");
		companyS = getIntent().getStringExtra("com");
		locationS = getIntent().getStringExtra("loc");
		categoryS = getIntent().getStringExtra("cat");
		preS = getIntent().getStringExtra("pre");
		// This title is replaced at once by the ADVANCED or BASIC title below.
		setTitle("CALMS DETAILS  " + calmsId);
		// A missing "cat" extra throws here. Only the trimmed value "ADVANCED" in capitals selects
		// advanced mode; any other value, including "advanced", gives basic.
		if (categoryS.trim().equals("ADVANCED")) {
			isAdvanced = true;
			setTitle("CALMS DETAILS  " + title + "/ADVANCED");
		} else
			setTitle("CALMS DETAILS  " + title + "/BASIC");
		// These views read the extras again rather than the fields. Profile ("pof") and username
		// ("un") are shown only and are not kept.
		textViewComp.setText("COMPANY: " + getIntent().getStringExtra("com"));
		textViewLoc.setText("LOCATION: " + getIntent().getStringExtra("loc"));
		textViewCalms.setText("CALMS: " + getIntent().getStringExtra("cal"));
		textViewProf
				.setText("Profile: " + getIntent().getStringExtra("pof"));
		textViewUserName.setText(getIntent().getStringExtra("un"));
		isDownload = false;
		// Runs each time the activity is created, so stored leaks are refreshed from the server on
		// every creation.
		DataTask task = new DataTask();
		task.execute();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_activity_home, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case R.id.menu_back:
			finish();
			return true;
		case R.id.menu_help:
			Intent help = new Intent(this, HelpActivity.class);
			startActivity(help);
			return true;
		case R.id.menu_about:
			Intent about = new Intent(this, AboutActivity.class);
			startActivity(about);
			return true;

		// Sets the account flag on CApplication and closes this screen; the flag is left for other
		// code to read.
		case R.id.menu_account:
			((CApplication) getApplication()).account = true;
			finish();
			return true;
		case R.id.menu_delete_images:

			AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
			builder1.setTitle("Delete all images and voice");
			builder1.setMessage("Are you sure to delete all images and voice records?");

			builder1.setPositiveButton("Yes",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// deleted is AND-combined over all files, so a single failed delete
							// shows "Delete failed" while the remaining files are still tried. A
							// path that is not a directory deletes nothing and still reports
							// "Deleted".
							boolean deleted = true;
							try {

								String datafolderpath = Environment
										.getExternalStorageDirectory()
										.getAbsolutePath()
										+ getResources().getString(
												R.string.media_path);

								File file = new File(datafolderpath);
								if (file.isDirectory()) {
									String[] myFiles = file.list();

									for (int i = 0; i < myFiles.length; i++) {
										try {
											File myFile = new File(file,
													myFiles[i]);
											deleted &= myFile.delete();
										} catch (Exception e) {
											deleted = false;
										}
									}
									// Removes the folder itself last, because a directory only
									// deletes once it is empty; this result does not affect the
									// toast.
									file.delete();
								}
							} catch (Exception e) {
								deleted = false;
								if (DEBUG) {
									Log.i("applog",
											"Delete error :" + e.toString());
									e.printStackTrace();
								}
							}
							Toast.makeText(CalmsDetailsActivity.this, deleted ? "Deleted" : "Delete failed",
									Toast.LENGTH_SHORT).show();
						}
					});

			builder1.setNegativeButton("No",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});

			AlertDialog dialog1 = builder1.create();
			dialog1.show();
			return true;
		case R.id.menu_logout:

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Logout and Exit");
			builder.setMessage("Are you sure to logout and exit with out synchronization?");

			builder.setPositiveButton("Yes",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							((CApplication) getApplication()).close = true;
							finish();
						}
					});

			builder.setNegativeButton("No",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});

			AlertDialog dialog = builder.create();

			dialog.show();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonBack:
			finish();
			break;
		case R.id.buttonSLS:
			// The survey, repair and preview screens all receive the same six extras, with the
			// mode as boolean "adv" and the title under "tit".
			Intent leakSurveyIntent = new Intent(this, LeakSurveyActivity.class);
			leakSurveyIntent.putExtra("id", calmsId);
			leakSurveyIntent.putExtra("com", companyS);
			leakSurveyIntent.putExtra("loc", locationS);
			leakSurveyIntent.putExtra("adv", isAdvanced);
			leakSurveyIntent.putExtra("pre", preS);
			leakSurveyIntent.putExtra("tit", title);	
			startActivity(leakSurveyIntent);
			break;
		case R.id.buttonSLR:
			// The database is opened and closed around one read on the UI thread. The repair
			// screen opens only when at least one leak is stored for this calmsId.
			DatabaseLeaks entry2 = new DatabaseLeaks(this);
			entry2.open();
			List<ModelLeak> leakItems = entry2.getAllItemsFromDb(calmsId);
			entry2.close();
			Log.e("leakItems","size "+leakItems.size());
			if (leakItems.size() == 0) {
				Toast.makeText(CalmsDetailsActivity.this, "No leaks Available!",
						Toast.LENGTH_SHORT).show();
			} else {
				Intent leakRepairIntent = new Intent(this,
						LeakRepairActivity.class);
				leakRepairIntent.putExtra("id", calmsId);
				leakRepairIntent.putExtra("com", companyS);
				leakRepairIntent.putExtra("loc", locationS);
				leakRepairIntent.putExtra("adv", isAdvanced);
				leakRepairIntent.putExtra("pre", preS);
				leakRepairIntent.putExtra("tit", title);
				startActivity(leakRepairIntent);
			}
			break;
		case R.id.buttonSLV:

			Intent leakViewIntent = new Intent(this,
					LeakPreviewActivity.class);
			leakViewIntent.putExtra("id", calmsId);
			leakViewIntent.putExtra("com", companyS);
			leakViewIntent.putExtra("loc", locationS);
			leakViewIntent.putExtra("adv", isAdvanced);
			leakViewIntent.putExtra("pre", preS);
			leakViewIntent.putExtra("tit", title);
			startActivity(leakViewIntent);
			break;
		case R.id.buttonSync:
			// A new task is needed for each sync, because an AsyncTask instance can only be
			// executed once.
			SyncTask taskUp = new SyncTask();
			taskUp.execute();
			break;
		}
	}

	public void  firstRunPreferences(){
		// Binds appSharPrefs to the private "calms" preference file; despite the name, it runs on
		// every onCreate.
		appSharPrefs = getApplicationContext().getSharedPreferences("calms", Context.MODE_PRIVATE);
	}

	public String retriveThisPref(String key){
		// A missing key gives an empty string, so callers never get null.
		return appSharPrefs.getString(key,"");

	}
	public void  setThisPref(String key , String value){
		SharedPreferences.Editor edit = appSharPrefs.edit();
		edit.putString(key, value);
		// commit writes synchronously; SyncTask calls this from its background thread after each
		// successful image upload.
		edit.commit();
	}
	/**
	 * Downloads the leak list for calmsId and rewrites the local rows. The result is "ok" or
	 * "error500", but onPostExecute only dismisses the dialog.
	 */
	private class DataTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			String respose = "";
			DatabaseLeaks entry = new DatabaseLeaks(CalmsDetailsActivity.this);
			// The database stays open for the whole loop. Only JSONException is caught, so a parse
			// failure still reaches entry.close().
			entry.open();
			try {
				JSONArray clamsA;
				Log.i("applog","data request :"+ "https://www.leakservice.example/api/calms/"
						+ calmsId + "/leaks");

				// connect returns "error" on network failure. That text is not a JSON array, so
				// the constructor throws, the task returns "error500", and no row is changed.
				clamsA = new JSONArray(
						connect("https://www.leakservice.example/api/calms/"
								+ calmsId + "/leaks"+"?accesstoken="
								+ retriveThisPref("at")));
				Log.i("applog","response : "+ clamsA);
				// Read once before the loop, so that each incoming leak can be matched to its
				// stored copy by id.
				List<ModelLeak> stored = entry.getAllItemsFromDbForJSON(calmsId);
				for (int leakIndex = 0; leakIndex < clamsA.length(); leakIndex++) {
					leakObj = clamsA.getJSONObject(leakIndex);
					ModelLeak ml = new ModelLeak();
					// Objects without "leakid" are skipped entirely. For the others, each optional
					// field absent from the JSON gets 0, 0.0, false or "".
					if (leakObj.has("leakid")) {
						ml.leakId = leakObj.getLong("leakid");
						if (leakObj.has("db"))
							ml.dB = leakObj.getInt("db");
						else ml.dB=0;
						if (leakObj.has("defined"))
							ml.defined = leakObj.getBoolean("defined");
						else ml.defined=false;
						if (leakObj.has("pressure"))
							ml.pressure = leakObj.getDouble("pressure");
						else ml.pressure=0.0;
						if (leakObj.has("location"))
							ml.location = leakObj.getString("location");
						else ml.location="";
						if (leakObj.has("repairMaterialCost"))
							ml.repairMaterialCost = leakObj
									.getDouble("repairMaterialCost");
						else ml.repairMaterialCost=0.0;
						if (leakObj.has("flow"))
							ml.flow = leakObj.getDouble("flow");
						else ml.flow=0.0;
						if (leakObj.has("monthlyLeakCost"))
							ml.monthlyLeakCost = leakObj
									.getDouble("monthlyLeakCost");
						else ml.monthlyLeakCost=0.0;
						// When "repairable" is absent, isrepairabledefined is false. SyncTask only
						// sends repairable when that flag is true, so a value the server never had
						// is not invented on upload.
						if (leakObj.has("repairable")){
							ml.repairable = leakObj.getBoolean("repairable");
						ml.isrepairabledefined=true;
						}
						else {ml.isrepairabledefined=false;ml.repairable=true;}
						if (leakObj.has("repairedBy"))
							ml.repairedBy = leakObj.getString("repairedBy");
						else ml.repairedBy="";
						if (leakObj.has("verifiedBy"))
							ml.verifiedBy = leakObj.getString("verifiedBy");
						else ml.verifiedBy="";
						if (leakObj.has("repairMaterial"))
							ml.repairMaterial = leakObj
									.getString("repairMaterial");
						else ml.repairMaterial="";
						if (leakObj.has("repairedAt"))
							ml.repairedAt = leakObj.getString("repairedAt");
						else ml.repairedAt="";
						if (leakObj.has("repairCost"))
							ml.repairCost = leakObj.getDouble("repairCost");
						else ml.repairCost=0.0;
						// actualRepairTime is required, as are the advanced descriptions,
						// repairTime and "images". If any is missing, a JSONException ends the
						// whole loop, and only leaks already written stay updated.
						ml.actualRepairTime = leakObj
								.getInt("actualRepairTime");
						if (isAdvanced) {
							ml.leakDescription = leakObj
									.getString("leakDescription");
							ml.repairDescription = leakObj
									.getString("repairDescription");
							ml.materialDescription = leakObj
									.getString("materialDescription");
							ml.repairTime = leakObj.getInt("repairTime");
						}

						String imgS = "";
						// A new leak gets the current time in milliseconds as its voice file name,
						// for example "1700000000000". A leak whose id matches a stored one,
						// compared as Long values, takes the stored name instead.
						String voiceS = ""+System.currentTimeMillis();
						// a leak already on the device keeps the name of its voice note
						for (ModelLeak old : stored)
							if (old.leakId.equals(ml.leakId))
								voiceS = old.voiceS;

						// Only in download mode is a voice file written, to <external
						// storage>/<media_path>/<voiceS>.mp3.
						if (isDownload) {
							File audioFileUrl = new File(
									Environment.getExternalStorageDirectory()
											+ "/"
											+ getResources().getString(
													R.string.media_path)
											+ "/" + voiceS + ".mp3");
							downloadFile("https://www.leakservice.example/api/calms/" + calmsId
									+ "/leaks/" + ml.leakId + "/" + "image/",
									audioFileUrl);
							Log.e("audios", "audiofile "+audioFileUrl.getAbsolutePath());
						}
						ml.voiceS = voiceS;

						List<Long> images = getLongListFromJsonArray(leakObj
								.getJSONArray("images"));
						// Image ids are joined with a trailing underscore each; for example, ids
						// 12 and 34 give "12_34_", the format SyncTask later splits on "_".
						if (!images.isEmpty() && images.size() > 0) {

							for (int cnt = 0; cnt < images.size(); cnt++) {

								if (isDownload) {

									try {

										URL aURL = new URL(

												"https://www.leakservice.example/api/calms/"
														+ calmsId + "/leaks/"
														+ ml.leakId + "/"
														+ "image/"
														+ images.get(cnt) 
														+ "?accesstoken="
														+ retriveThisPref("at")

												);
										// Each image is fetched with the access token, decoded to
										// a Bitmap and saved as <id>.jpg at JPEG quality 100. The
										// id is added to imgS only after compress, so an
										// IOException leaves that id out.
										HttpURLConnection conn = (HttpURLConnection) aURL
												.openConnection();
										conn.setDoInput(true);
										conn.connect();
										InputStream is = conn.getInputStream();
										Bitmap bmImg = BitmapFactory
												.decodeStream(is);

										String imgpath = Environment
												.getExternalStorageDirectory()
												+ getResources().getString(
														R.string.media_path)
												+ "/" + images.get(cnt)
												+ ".jpg";
										FileOutputStream fos = new FileOutputStream(
												imgpath);
										bmImg.compress(
												Bitmap.CompressFormat.JPEG,
												100, fos);
										imgS += images.get(cnt) + "_";
									} catch (IOException e) {
										e.printStackTrace();
									}
								} else
									imgS += images.get(cnt) + "_";
							}
							Log.i("applog","imgS :"+ imgS);
						}

						// Delete-then-create replaces the stored row by leak id. Stored leaks that
						// are missing from the response are left untouched.
						entry.deleteEntryLeak(ml.leakId,
								calmsId);

						if (isAdvanced)
							entry.createAdvancedLeak(ml, calmsId,
									imgS);
						else
							entry.createBasicLeak(ml, calmsId, imgS);
					}
				}

				respose = "ok";

			} catch (JSONException e) {
				e.printStackTrace();
				Log.e("JSON Parser", "Error parsing data " + e.toString());
				respose = "error500";
			}
			entry.close();
			return respose;
		}

		@Override
		protected void onPreExecute() {

			// Indeterminate spinner while the download and database writes run.
			progressdialog = ProgressDialog.show(CalmsDetailsActivity.this, "",
					"Updating Leaks", true);
		}

		@Override
		protected void onPostExecute(String result) {
			// Dismissed whatever the result, so a failed update shows no message.
			if (progressdialog.isShowing())
				progressdialog.dismiss();
		}
	}
	/**
	 * An empty array gives an empty list; an element that cannot be read as a long throws
	 * JSONException to the caller.
	 */
	public static List<Long> getLongListFromJsonArray(JSONArray jArray)
			throws JSONException {
		List<Long> returnList = new ArrayList<Long>();
		for (int i = 0; i < jArray.length(); i++) {
			Long val = jArray.getLong(i);
			returnList.add(val);
		}
		return returnList;
	}

	/**
	 * GET with 15-second connect and read timeouts. It returns the body as UTF-8 text, or "error"
	 * when the request throws or there is no entity. The status line is only logged, so a body is
	 * returned whatever the status.
	 */
	public static String connect(String url) {
		String resp = "error";
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 15000);
		HttpConnectionParams.setSoTimeout(httpParams, 15000);
		HttpClient httpclient = new DefaultHttpClient(httpParams);

		HttpGet httpget = new HttpGet(url);
		// Execute HTTP Get Request
		try {

			HttpResponse response = httpclient.execute(httpget);
			Log.e("Leaks", response.getStatusLine().toString());
			HttpEntity entity = response.getEntity();
			if (entity != null) {

				resp = EntityUtils.toString(entity, "UTF-8");
			}

		}

		catch (Exception e) {
			e.printStackTrace();
		}
		// A new client is built on each call and its connection manager is shut down here, so no
		// connection outlives the call.
		httpclient.getConnectionManager().shutdown();
		return resp;
	}
	/**
	 * Reads the stream line by line, adding "\n" after each line, and closes the stream in finally
	 * even when reading fails.
	 */
	private static String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();

		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	/**
	 * Asks the connection for the content length, reads exactly that many bytes through a second
	 * stream from the same URL, and writes them to the target File. IO errors are swallowed, so
	 * the caller cannot tell whether the file was written.
	 */
	private static void downloadFile(String fileUrl, File directory) {

		try {

			URL url = new URL(fileUrl);
			URLConnection connection = url.openConnection();

			int lenghtOfFile = connection.getContentLength();
			DataInputStream stream = new DataInputStream(url.openStream());

			byte[] buffer = new byte[lenghtOfFile];
			stream.readFully(buffer);
			stream.close();

			DataOutputStream fos = new DataOutputStream(
					new FileOutputStream(directory));

			fos.write(buffer);
			fos.flush();
			fos.close();
		} catch (FileNotFoundException e) {

		} catch (IOException e) {

		}

	}
	private class SyncTask extends AsyncTask<String, Integer, String> {
		/**
		 * The progress fields and sync_status are written on the background thread and read by
		 * onProgressUpdate, which rebuilds the dialog from them.
		 */
		AlertDialog syncalert;
		ProgressBar progress_leaks,progress_image,progress_voice;
		TextView text_status;
		String sync_status="";
		int leakprogress=0,imageprogress=0,voiceprogress=0;
		

		@Override
		protected String doInBackground(String... parms) {
			try {
				// The value passed to publishProgress is ignored; each call only triggers a dialog
				// redraw with the current fields.
				publishProgress(0);
				List<String> imgUplist = new ArrayList<String>();
				List<Long> imgUplistLeakid = new ArrayList<Long>();
				List<String> voiceUplist = new ArrayList<String>();
				List<Long> voiceUplistLeakid = new ArrayList<Long>();

				DatabaseLeaks entry = new DatabaseLeaks(
						CalmsDetailsActivity.this);
				entry.open();
				// The database is closed before any network work, so the uploads run on this
				// in-memory list.
				List<ModelLeak> itemsDB = entry
						.getAllItemsFromDbForJSON(calmsId);
				entry.close();

				JSONArray uploadArray = new JSONArray();

				ModelLeak item;
				sync_status="Syncing leak details";
				publishProgress(0);
				for (int i = 0; i < itemsDB.size(); i++) 
				{
					// Integer percentage before each leak is processed; for example, 3 leaks give
					// 0, 33 and 66, so the bar never shows 100 inside the loop.
					leakprogress=i*100/itemsDB.size();
					publishProgress(0);
					JSONObject jsonSingle = new JSONObject();
					item = itemsDB.get(i);

					if (item.voiceS != null) {
						if (!item.voiceS.trim().equals(""))
							voiceUplist.add(item.voiceS.trim());
						voiceUplistLeakid.add(item.leakId);
					}

					// Advanced mode adds the three descriptions and repairTime. In both modes null
					// fields go out as "", 0 or false, repairable only when isrepairabledefined,
					// and repairedAt only when not blank.
					if (isAdvanced) {

						if (item.leakId != null)
							jsonSingle.put("leakid", item.leakId);
						if (item.leakDescription != null)
							jsonSingle.put("leakDescription",
									item.leakDescription);
						else jsonSingle.put("leakDescription",
									"");
						if (item.repairDescription != null)
							jsonSingle.put("repairDescription",
									item.repairDescription);
						else jsonSingle.put("repairDescription",
								"");
						if (item.materialDescription != null)
							jsonSingle.put("materialDescription",
									item.materialDescription);else jsonSingle.put("materialDescription",
											"");
						jsonSingle.put("repairTime", item.repairTime);
						jsonSingle.put("db", item.dB);
						jsonSingle.put("pressure", item.pressure);
						if (item.location != null)
							jsonSingle.put("location", item.location);else jsonSingle
							.put("location",
									"");
						if (item.repairMaterialCost != null)
							jsonSingle.put("repairMaterialCost",
									item.repairMaterialCost);else jsonSingle
							.put("repairMaterialCost",
									0);
						if (item.flow != null)
							jsonSingle.put("flow", item.flow);else jsonSingle.put("flow",
							0);
						if (item.monthlyLeakCost != null)
							jsonSingle.put("monthlyLeakCost",
									item.monthlyLeakCost);else jsonSingle
							.put("monthlyLeakCost",
									0);
						if (item.defined != null)
							jsonSingle
									.put("defined", item.defined);else jsonSingle.put("defined",
									false);
						if (item.isrepairabledefined && item.repairable != null)
							jsonSingle.put("repairable", item.repairable);
						if (item.repairedBy != null)
							jsonSingle.put("repairedBy", item.repairedBy);else jsonSingle.put("repairedBy",
									"");
						if (item.verifiedBy != null)
							jsonSingle.put("verifiedBy", item.verifiedBy);else jsonSingle.put("verifiedBy",
									"");
						if (item.repairMaterial != null)
							jsonSingle.put("repairMaterial", item.repairMaterial);else jsonSingle.put("repairMaterial",
									"");
						if (item.repairedAt != null && !item.repairedAt.trim().equals(""))
							jsonSingle.put("repairedAt", item.repairedAt);											
						
						if (item.repairCost != null)
							jsonSingle
									.put("repairCost", item.repairCost);
						else jsonSingle.put("repairCost",
								0);

						jsonSingle.put("actualRepairTime",
								item.actualRepairTime);
				
						JSONArray imgArray = new JSONArray();
						// split drops trailing empty strings, so "12_34_" gives 12 and 34 as
						// longs. A non-numeric piece throws NumberFormatException, which the outer
						// catch turns into "error".
						String[] splittedImg = item.imageS.split("_");
						for (int cnt = 0; cnt < splittedImg.length; cnt++) {

							if (!splittedImg[cnt].trim().equals(""))
								imgArray.put(Long.parseLong((splittedImg[cnt]
										.trim())));
							imgUplist.add(splittedImg[cnt].trim());
							imgUplistLeakid.add(item.leakId);
						}

						jsonSingle.put("images", imgArray);

					} else {
						if (item.leakId != null)
							jsonSingle.put("leakid", item.leakId);
						jsonSingle.put("db", item.dB);
						jsonSingle.put("pressure", item.pressure);
						if (item.location != null)
							jsonSingle.put("location", item.location);else jsonSingle
							.put("location",
									"");
						if (item.repairMaterialCost != null)
							jsonSingle.put("repairMaterialCost",
									item.repairMaterialCost);else jsonSingle
							.put("repairMaterialCost",
									0);
						if (item.flow != null)
							jsonSingle.put("flow", item.flow);else jsonSingle.put("flow",
									0);
						if (item.monthlyLeakCost != null)
							jsonSingle.put("monthlyLeakCost",
									item.monthlyLeakCost);else jsonSingle.put("monthlyLeakCost",
											0);
						if (item.defined != null)
							jsonSingle
									.put("defined", item.defined);else jsonSingle.put("defined",false);
						if (item.isrepairabledefined && item.repairable != null)
							jsonSingle.put("repairable", item.repairable);
						if (item.repairedBy != null)
							jsonSingle.put("repairedBy", item.repairedBy);else jsonSingle.put("repairedBy",
									"");
						if (item.verifiedBy != null)
							jsonSingle.put("verifiedBy", item.verifiedBy);else jsonSingle.put("verifiedBy",
									"");
						if (item.repairMaterial != null)
							jsonSingle.put("repairMaterial", item.repairMaterial);else jsonSingle.put("repairMaterial",
									"");
						if (item.repairedAt != null && !item.repairedAt.trim().equals(""))
							jsonSingle.put("repairedAt", item.repairedAt);											
						
						if (item.repairCost != null)
							jsonSingle
									.put("repairCost", item.repairCost);
						else jsonSingle.put("repairCost",
								0);
						jsonSingle.put("actualRepairTime",
								item.actualRepairTime);
					JSONArray imgArray = new JSONArray();
						String[] splittedImg = item.imageS.split("_");
						for (int cnt = 0; cnt < splittedImg.length; cnt++) {

							if (!splittedImg[cnt].trim().equals(""))
								imgArray.put(Long.parseLong((splittedImg[cnt]
										.trim())));
							imgUplist.add(splittedImg[cnt].trim());
							imgUplistLeakid.add(item.leakId);
						}
						jsonSingle.put("images", imgArray);
					}
					uploadArray.put(jsonSingle);
				}

				// All leaks go in one POST to the same collection URL that DataTask reads from.
				String URL = "https://www.leakservice.example/api/calms/" + calmsId
						+ "/leaks"+"?accesstoken=" + retriveThisPref("at");
				String upString = uploadArray.toString();
				upString.replace("\\", "");
				if (DEBUG) {
					Log.i("Upload Request", "calmsID :"+calmsId  +" "+upString);
				}
				// The response is only logged; the voice and image uploads run whatever it
				// contains.
				String strinObjRecv = HttpClientLeaks.SendHttpPost(URL, upString);
				if (DEBUG) {
					Log.e("Upload Response", strinObjRecv);
				}
				
				for (int voiCnt = 0; voiCnt < voiceUplist.size(); voiCnt++) {
					// Percentage before each voice file; a file not found under
					// API.SDCARD/<media_path>/<name>.mp3 is skipped.
					voiceprogress=voiCnt*100/voiceUplist.size();
					sync_status="Uploading voice files....";
					publishProgress(0);
					File voiceFile = new File(API.SDCARD + "/"
							+ getResources().getString(R.string.media_path)
							+ "/" + voiceUplist.get(voiCnt) + ".mp3");
					if (voiceFile.exists()) {

						String URLimg = "https://www.leakservice.example/api/calms/"
								+ calmsId + "/" + "leaks/"
								+ voiceUplistLeakid.get(voiCnt) + "/audio?accesstoken=" + retriveThisPref("at");
						try {
							HttpClient clientv = new DefaultHttpClient();
							HttpPost postRequest = new HttpPost(URLimg);
							RandomAccessFile f = new RandomAccessFile(
									voiceFile, "r");
							// Files of 2 bytes or fewer are not sent. Larger ones are read whole
							// into memory and posted as multipart part "audio" named "voice.mp3".
							// A failure is logged and the loop goes on to the next file.
							if (f.length() > 2) {
								byte[] b = new byte[(int) f.length()];
								f.read(b);
								f.close();
								ByteArrayBody bmp = new ByteArrayBody(b,
										"voice.mp3");
								MultipartEntity reqEntity = new MultipartEntity(
										HttpMultipartMode.BROWSER_COMPATIBLE);
								reqEntity.addPart( "audio",
										bmp);
								postRequest.setEntity(reqEntity);
								HttpResponse response = clientv
										.execute(postRequest);
								HttpEntity resEntity = response.getEntity();

								if (DEBUG) {
									Log.e("log_tag voice",
											"Res "
													+ response
															.getStatusLine()
															.getStatusCode()
													+ " text "
													+ EntityUtils
															.toString(resEntity));
								}

							} else
								f.close();

						} catch (Exception e) {

							e.printStackTrace();
						}
					}
				}
				// Per-record preference holding the ids of images still waiting for upload, each
				// followed by "_".
				String imgstoupload = retriveThisPref(
						"imgstoupload" + calmsId);
				for (int imgCnt = 0; imgCnt < imgUplist.size(); imgCnt++)
				{sync_status="Uploading Images....";
				imageprogress=imgCnt*100/imgUplist.size();
				publishProgress(0);
					// Images are read from /Calms/<calmsId>/leaks/<id>.jpg under external storage,
					// not from the media_path folder.
					String imgpath = Environment
							.getExternalStorageDirectory()
							+ "/Calms/" + calmsId + "/" + "leaks/"
							+ imgUplist.get(imgCnt) + ".jpg";
					Log.i("applog", "image to upload path : " + imgpath);
					File fin = new File(imgpath);

					if (fin.exists()
							&& imgstoupload.contains(imgUplist.get(imgCnt))) {

						// On success, "<id>_" is removed and the preference is saved at once, so
						// an image already uploaded is not listed again if a later step throws. A
						// non-numeric calmsId throws here and ends the sync with "error".
						if (API.uploadLeakImage(retriveThisPref("at"),  Long.parseLong(calmsId), imgUplistLeakid.get(imgCnt), fin).isSuccessful()) {
							imgstoupload = imgstoupload.replace(imgUplist
									.get(imgCnt) + "_", "");
							setThisPref(
									"imgstoupload" + calmsId,
									imgstoupload);
						}

					}
				}

				Log.e("Upload Response", strinObjRecv);

				// Saves the remaining pending list once more after the loop.
				setThisPref("imgstoupload" + calmsId, imgstoupload);

	
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception in the sync ends it here; onPostExecute then shows the failure
				// toast.
				return "error";
			}
			// Success returns a single space; only "error" is treated as failure.
			return " ";
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Builds the first dialog from the initial fields: zero progress and an empty status.
			syncalert = new AlertDialog.Builder(CalmsDetailsActivity.this).create();

			LayoutInflater inflater = LayoutInflater
					.from(getApplicationContext());
			View alertview = inflater.inflate(R.layout.alert_syncing, null);

			progress_leaks = (ProgressBar) alertview.findViewById(R.id.progress_leaks);
			progress_image=(ProgressBar) alertview.findViewById(R.id.progress_images);
			progress_voice =(ProgressBar) alertview.findViewById(R.id.progress_voice);
			text_status=(TextView) alertview.findViewById(R.id.status);

			progress_leaks.setProgress(leakprogress);
			progress_image.setProgress(imageprogress);
			progress_voice.setProgress(voiceprogress);

			text_status.setText(sync_status);
			syncalert.setView(alertview);
			syncalert.show();

		}

		@Override
		protected void onPostExecute(String result) {

			if (syncalert.isShowing())
				syncalert.dismiss();
			// The toast appears only for "error"; otherwise the dialog just closes.
			if (result.equals("error"))
				Toast.makeText(CalmsDetailsActivity.this, "Sync failed! Please try again",
						Toast.LENGTH_SHORT).show();

		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// Each update dismisses the old dialog and inflates a new one from alert_syncing with
			// the current field values, rather than updating the old views.
			syncalert.dismiss();
			syncalert = new AlertDialog.Builder(CalmsDetailsActivity.this).create();

			LayoutInflater inflater = LayoutInflater
					.from(getApplicationContext());
			View alertview = inflater.inflate(R.layout.alert_syncing, null);

			progress_leaks = (ProgressBar) alertview.findViewById(R.id.progress_leaks);
			progress_image=(ProgressBar) alertview.findViewById(R.id.progress_images);
			progress_voice =(ProgressBar) alertview.findViewById(R.id.progress_voice);
			text_status=(TextView) alertview.findViewById(R.id.status);

			progress_leaks.setProgress(leakprogress);
			progress_image.setProgress(imageprogress);
			progress_voice.setProgress(voiceprogress);

			text_status.setText(sync_status);
			syncalert.setView(alertview);
			syncalert.show();

		} }
	  public boolean checkInternet(){
	    	ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	       // True only when an active network exists and reports being both connected and
	       // available.
	       if(cm.getActiveNetworkInfo()!=null && cm.getActiveNetworkInfo().isConnected() && cm.getActiveNetworkInfo().isAvailable())
	    	   return true;
	       else return false;
	    			  }
}
