/*
 * Login screen that creates the app's external storage folders, then either forwards to
 * HomeActivity when a stored token exists or posts the entered username and password to a login
 * endpoint. Credentials and the server's response body are kept in the "calms" private shared
 * preferences, which the startup check reads on the next launch. firstRunPreferences must run
 * before any preference read or write, and a background LoginTask does the network call and routes
 * the result back to the UI.
 */
package com.evberia.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class LoginActivity extends Activity implements View.OnClickListener {

	EditText edit_username, edit_password;
	Button btn_login;
	ProgressDialog progressdialog;

	SharedPreferences appSharPrefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come first: appSharPrefs is read just below and is null until this runs.
		firstRunPreferences();

		// If storage is not mounted the layout is never set, so the screen only shows the toast.
		if (createAppFolders()) {
			setContentView(R.layout.activity_login);

			edit_username = (EditText) findViewById(R.id.edit_username);
			edit_password = (EditText) findViewById(R.id.edit_password);
			btn_login = (Button) findViewById(R.id.btn_login);

			// A "login" extra prefills the saved credentials instead of auto-forwarding.
			if (getIntent().getBooleanExtra("login", false)) {
				edit_username.setText(retriveThisPref("username"));
				edit_password.setText(retriveThisPref("password"));
			} else {
				// A non-empty stored "at" value skips login unless the caller passed "finish"
				// true.
				if (!getIntent().getBooleanExtra("finish", false)
						&& !retriveThisPref("at").equals("")) {

					Intent mainPage = new Intent(LoginActivity.this,
							HomeActivity.class);
					startActivity(mainPage);
					finish();
				}
			}

			btn_login.setOnClickListener(this);
		} else {

			Toast.makeText(this, "No External Card...", Toast.LENGTH_LONG)
					.show();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating anything, so no menu items are added.
		return true;
	}

	public void firstRunPreferences() {
		appSharPrefs = getApplicationContext().getSharedPreferences("calms",
				Context.MODE_PRIVATE);
	}

	public String retriveThisPref(String n) {
		return appSharPrefs.getString(n, "");
	}

	public void setThisPref(String n, String v) {
		SharedPreferences.Editor edit = appSharPrefs.edit();
		edit.putString(n, v);
		// commit writes synchronously and is called here from the background login thread.
		edit.commit();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_login) {
			// Both fields must be non-empty after trimming, then a connection must be present
			// before the task starts.
			if (!edit_username.getText().toString().trim().equals("")
					&& !edit_password.getText().toString().trim().equals("")) {
				if (checkInternet()) {
					LoginTask task = new LoginTask();
					task.execute();
				} else {
					Toast.makeText(this, "No Internet Connection...",
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, "Enter username & password",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	private boolean createAppFolders() {

		boolean state = false;

		if (isExternalStorageWritable()) {
			// We can read and write the media
			state = true;

			File sdcard = Environment.getExternalStorageDirectory();

			// Creates Calms with data and media subfolders; state is true whenever storage is
			// mounted, even if mkdirs fails.
			File basefolder = new File(sdcard, "/Calms");

			if (!basefolder.exists()) {

				basefolder.mkdirs();
			}

			File dbfolder = new File(basefolder, "/data");
			if (!dbfolder.exists()) {
				dbfolder.mkdirs();
			}

			File mediafolder = new File(basefolder, "/media");
			if (!mediafolder.exists()) {
				mediafolder.mkdirs();
			}
		}

		return state;
	}

	/* Checks if external storage is available for read and write */
	public boolean isExternalStorageWritable() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}

	public boolean checkInternet() {

		ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		// Requires an active network that reports both connected and available.
		if (connectivity.getActiveNetworkInfo() != null
				&& connectivity.getActiveNetworkInfo().isConnected()
				&& connectivity.getActiveNetworkInfo().isAvailable()) {
			return true;
		} else {
			return false;
		}
	}

	private class LoginTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			// Stays "error500" for any non-200 status, which onPostExecute shows as an invalid
			// login.
			String respose = "error500";
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost("https://www.leakservice.example/api/login");

			List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(
					2);
			nameValuePairs.add(new BasicNameValuePair("username", edit_username
					.getText().toString().trim()));
			nameValuePairs.add(new BasicNameValuePair("password", edit_password
					.getText().toString().trim()));
			try {
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				// Execute HTTP Post Request
				HttpResponse response = httpclient.execute(httppost);
				// Only a 200 response stores the credentials and saves the body as "at"; an empty
				// body stores an empty "at", so the next launch still shows this screen.
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					respose = EntityUtils.toString(response.getEntity());

					setThisPref("username", edit_username.getText().toString()
							.trim());
					setThisPref("password", edit_password.getText().toString()
							.trim());
					setThisPref("at", respose);
				}

			} catch (Exception e) {
				e.printStackTrace();
				// Any exception, including one from execute, becomes "error" and is shown as a
				// network error.
				respose = "error";
			}
			// The client's connections are shut down on every path before returning.
			httpclient.getConnectionManager().shutdown();
			return respose;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressdialog = ProgressDialog.show(LoginActivity.this, "",
					"Verifying", true);
		}

		@Override
		protected void onPostExecute(String result) {
			progressdialog.dismiss();
			// Any result other than the two error markers is taken as success and leads to
			// HomeActivity.
			if (result.equals("error500")) {
				Toast.makeText(LoginActivity.this,
						"Invalid Login! Please try again", Toast.LENGTH_SHORT)
						.show();
				edit_password.setText("");
			} else if (result.equals("error")) {
				Toast.makeText(LoginActivity.this,
						"Network error! Please try again", Toast.LENGTH_SHORT)
						.show();
			} else {
				Intent mainPage = new Intent(LoginActivity.this,
						HomeActivity.class);
				startActivity(mainPage);
				finish();
			}
		}
	}

}
