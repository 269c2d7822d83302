/*
 * A home screen that logs in with the username and password saved in the "calms" preferences and
 * shows the user's first calms entry. onCreate opens the preferences and starts DataTask. DataTask
 * posts the credentials and stores the returned token under "at". With that token it fetches the
 * user details and the calms list, and keeps fields of the first list entry in activity fields.
 * onPostExecute fills the text views, and the Continue button passes those same fields as extras
 * to CalmsDetailsActivity. Logout and onResume share the application's close flag: logout sets it,
 * and a resume that sees it clears the stored credentials and token, resets the flag and finishes.
 */
package com.evberia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.evberia.app.helper.API;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends Activity implements View.OnClickListener {
	Button buttonSelectCalms,buttonLogin,buttonContinue;
	TextView textViewUsername,textViewLocation,textViewCompany,textViewClams;
	/**
	 * Stays null until firstRunPreferences runs, so retriveThisPref and setThisPref throw a
	 * NullPointerException if called before it.
	 */
	SharedPreferences appSharPrefs;
	JSONObject json=null;
	JSONObject clams=null;
	ProgressDialog progressdialog;
	/**
	 * DataTask fills these on its background thread. If it has not finished, or it failed part
	 * way, Continue passes the ones not yet set as null extras.
	 */
	String profileUserText,catS,titleS,idS,preS,companyS,locationS;
	
	@Override
	protected void onResume() {
		super.onResume();
		((CApplication) getApplication()).account=false;
		// The logout dialog sets close. Any HomeActivity that resumes while the flag is set clears
		// the same three keys and closes itself.
		if(((CApplication) getApplication()).close)
		{
			setThisPref("username", "");
			setThisPref("password", "");
			setThisPref("at", "");
			((CApplication) getApplication()).close=false;
			finish();
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		// This must run before DataTask starts, because doInBackground reads the username,
		// password and token from these preferences.
		firstRunPreferences();
		textViewUsername=(TextView) findViewById(R.id.textViewUsername);
		textViewLocation=(TextView) findViewById(R.id.textViewLocationname);
		textViewCompany=(TextView) findViewById(R.id.textViewCompanyname);
		textViewClams=(TextView) findViewById(R.id.textViewCalmstitle);
		buttonSelectCalms=(Button) findViewById(R.id.buttonSelectCalms);
		buttonLogin=(Button) findViewById(R.id.buttonLogin);
		buttonContinue=(Button) findViewById(R.id.buttonContinue);
		buttonSelectCalms.setOnClickListener(this);
		buttonLogin.setOnClickListener(this);
		buttonContinue.setOnClickListener(this);
		DataTask task=new DataTask();
		task.execute();
	}
	
	/**
	 * Performs a GET with 15-second connect and read timeouts and returns the body text. If there
	 * is no entity or any exception is thrown, it returns "error", which makes the JSON parsing in
	 * DataTask throw JSONException.
	 */
	public static String connect(String url){
	    String resp="error";
	    HttpParams httpParams = new BasicHttpParams();
	    HttpConnectionParams.setConnectionTimeout(httpParams, 15000);
	    HttpConnectionParams.setSoTimeout(httpParams, 15000);
		HttpClient httpclient = new DefaultHttpClient(httpParams);
		HttpGet httpget = new HttpGet(url); 
		// Execute HTTP Get Request
		HttpResponse response;
		try {
			response = httpclient.execute(httpget);
			Log.i("applog",response.getStatusLine().toString());
			Log.e("applog", ""+response);
			HttpEntity entity = response.getEntity();
		      if (entity != null) {

		          InputStream instream = entity.getContent();
		          resp = convertStreamToString(instream);
		          Log.e("applog", resp);

		          // Closing the input stream will trigger connection release
		          instream.close();
		      }
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs on both the success and failure paths, so every call releases its client's
		// connections.
		httpclient.getConnectionManager().shutdown();
		return resp;
	}
	
	   /**
	    * Reads the stream line by line and appends "\n" after each line, so "a\r\nb" comes back as
	    * "a\nb\n". On an IOException it returns what it had read so far. The stream is closed in
	    * finally.
	    */
	   private static String convertStreamToString(InputStream is)
		{    
		    BufferedReader reader = new BufferedReader(new InputStreamReader(
		            is));
		    StringBuilder sb = new StringBuilder();

		    String line = null;
		    try
		    {
		        while ((line = reader.readLine()) != null)
		        {
		            sb.append(line + "\n");
		        }
		    }
		    catch (IOException e)
		    {
		        e.printStackTrace();
		    }
		    finally
		    {
		        try
		        {
		            is.close();
		        }
		        catch (IOException e)
		        {
		            e.printStackTrace();
		        }

		    }

		    return sb.toString();

		}
		
		public void firstRunPreferences(){
				appSharPrefs =	getApplicationContext().getSharedPreferences("calms",
						Context.MODE_PRIVATE);
				
		}
		
		/**
		 * A missing key gives "", so an empty username, password or token looks the same as one
		 * that was never saved.
		 */
		public String retriveThisPref(String val){
			
			return appSharPrefs.getString(val, "");
		
		}
		
		public void setThisPref(String key,String value) {// saves value under key
			SharedPreferences.Editor e = appSharPrefs.edit();
			e.putString(key, value);
			// commit writes to storage synchronously before returning, on whichever thread calls
			// it, including DataTask's background thread.
			e.commit();
		}
		
		
		

		@Override
		public void onClick(View arg0) {
			switch (arg0.getId()) {
			case R.id.buttonLogin:
				Toast.makeText(this, "Please Login", Toast.LENGTH_SHORT).show();
				
				// The token is cleared before LoginActivity opens. This activity then finishes, so
				// Back does not return to it.
				setThisPref("at", "");
				
				Intent loginPage=new Intent(this,LoginActivity.class);
				startActivity(loginPage);
				finish();
				break;
				
			case R.id.buttonSelectCalms:
				
				Intent calmsPage=new Intent(this,SelectCalmsActivity.class);
				startActivity(calmsPage);
				break;
				
			case R.id.buttonContinue:
				
				// The extras come from the fields DataTask set. The username is read fresh from
				// preferences.
				Intent calmsDetails=new Intent(this,CalmsDetailsActivity.class);
				calmsDetails.putExtra("com", companyS);
				calmsDetails.putExtra("loc", locationS);
				calmsDetails.putExtra("cal", titleS);
				calmsDetails.putExtra("pof", profileUserText);
				calmsDetails.putExtra("id", idS);
				calmsDetails.putExtra("cat", catS);
				calmsDetails.putExtra("pre", preS);
				calmsDetails.putExtra("un", retriveThisPref("username"));
				
				startActivity(calmsDetails);
				break;

			default:
				break;
			}
			
		}

	/**
	 * Runs the whole load in order: login, then user details, then the calms list. Each later
	 * request needs the "at" token that the login step saved.
	 */
	private class DataTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			
			// "error500" is the only value onPostExecute treats as failure. The method returns it
			// whenever JSON parsing fails.
			String respose="error500";
			
			HttpParams httpParams = new BasicHttpParams();
		    HttpConnectionParams.setConnectionTimeout(httpParams, 15000);
		    HttpConnectionParams.setSoTimeout(httpParams, 15000);
			HttpClient httpclient = new DefaultHttpClient(httpParams);   
			HttpPost httppost = new HttpPost("https://www.service.example/api/login");
			// Add your data
			List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("username", retriveThisPref("username")));
			nameValuePairs.add(new BasicNameValuePair("password", retriveThisPref("password")));
		
			try {
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				// Execute HTTP Post Request
				HttpResponse response = httpclient.execute(httppost);
				Log.i("applog","login response : "+respose);
				// The body is saved as the token only on HTTP 200. Any other status, or an
				// exception, leaves the earlier "at" value in place, and the later requests still
				// go out with it.
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					respose=EntityUtils.toString(response.getEntity());
					setThisPref("at", respose);
				}
			} catch (Exception e) {
			    e.printStackTrace();
			}
			httpclient.getConnectionManager().shutdown();
			
			try {
				// The URL is base_url + user_detail + token, joined with no separator added. If
				// connect returned "error", the JSONObject constructor throws and the catch below
				// returns "error500".
				json = new JSONObject(connect(getResources().getString
						(R.string.base_url)+getResources().getString
								(R.string.user_detail)+retriveThisPref("at")));
				Log.i("applog","userdetail : "+json);
			
				// Joins four unit fields with ", ", for example "A, B, C, D". The result goes to
				// CalmsDetailsActivity as "pof".
				profileUserText=json.getString("unitPressure")+", "+
						json.getString("unitFlow")+", "
				+json.getString("unitPricePerVolume")+", "
				+json.getString("currency");
				
				setThisPref("unitPressure", json.getString("unitPressure"));
				setThisPref("lastname", json.getString("lastName"));
				
				preS=json.getString("unitPressure");
				
				// The list URL is built the same way as the detail URL, with calms_list in place
				// of user_detail.
				JSONArray clamsA=new JSONArray(connect(getResources().getString
						(R.string.base_url)+getResources().getString
								(R.string.calms_list)+
								retriveThisPref("at")));
				Log.i("applog","calms_list : "+clamsA);
				
				
				
				// Only index 0 is used. An empty array throws JSONException here, which ends the
				// task as "error500".
				clams=clamsA.getJSONObject(0);
				
				
				
				JSONObject company =clams.getJSONObject("company");
				idS=clams.getString("id");
				companyS=company.getString("name");
				locationS=clams.getString("location");
				titleS=clams.getString("title");
				catS=clams.getString("category");
				  
				respose="ok";
				
				} catch (JSONException e) {
											e.printStackTrace();
											Log.e("JSON Parser", "Error parsing data " + e.toString());
											respose="error500";
										}
			
			return respose;
		}
		
		@Override
	    protected void onPreExecute() {
			
	        // An indeterminate dialog shows on the UI thread before the background work starts,
	        // and it is dismissed in onPostExecute.
	        progressdialog = ProgressDialog.show(HomeActivity.this, "", "Getting Data", true);
	    }
		
		@Override
		protected void onPostExecute(String respose) {
			
			
			if(progressdialog.isShowing())
				progressdialog.dismiss();
			
	   	   	// When the task returns, the result is either "ok" or "error500". Any value other than
	   	   	// "error500" fills the views.
	   	   	if(respose.equals("error500"))
	   	   	{
	   	   		Toast.makeText(HomeActivity.this,"Some error occured", Toast.LENGTH_SHORT).show();
	   	   		
	   	   	}
	   	   	else
	   	   	{
	   	   		try {
						
	   	   		textViewUsername.setText("Username : "+retriveThisPref("username"));
	   	   		
	   	   	    // The company object is read from clams again because its address was not copied
	   	   	    // into a field.
	   	   	    JSONObject company =clams.getJSONObject("company");
	   	   		
	   	   		// Html.fromHtml makes the label bold. The text reads "COMPANY: name, address".
	   	   		textViewCompany.setText(Html.fromHtml("<b>COMPANY:</b> "+
	   	   				company.getString("name")+", "
	   	   				+ company.getString("address")
						));
	   	   		textViewLocation.setText(Html.fromHtml("<b>LOCATION:</b> "+ 
	   	   				 clams.getString("location")
						));
	   	   		// The ID line shows the entry's title, not its id field.
	   	   		textViewClams.setText(Html.fromHtml("<b>ID:</b> "+
	   	   				clams.getString("title") 
						));
	   	   		
	   	   	} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(HomeActivity.this, "Some error occured ", Toast.LENGTH_SHORT).show();
			}
	   	   	
	   	   	}
			
		}
	    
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

				break;

			case R.id.menu_about:

				Intent aboutIntent = new Intent(this, AboutActivity.class);
				startActivity(aboutIntent);

				break;

			case R.id.menu_help:

				Intent helpIntent = new Intent(this, HelpActivity.class);
				startActivity(helpIntent);

				break;
			
			// After a Yes, every entry directly inside API.SDCARD plus media_path is deleted. One
			// failed delete makes the message "Delete failed", even when the other files were
			// removed. If the path is not a directory, the loop is skipped and "Deleted" is shown.
			case R.id.menu_delete_images:
				AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
				builder1.setTitle("Delete all images and voice");
				builder1.setMessage("Are you sure to delete all images and voice records?");
				builder1.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								boolean deleted = true;
								try {
									File myDirectory = new File(
											API.SDCARD
													+ getResources()
															.getString(
																	R.string.media_path));
									if (myDirectory.isDirectory()) {
										String[] myFiles = myDirectory.list();
										for (int i = 0; i < myFiles.length; i++) {
											try {
												File myFile = new File(
														myDirectory,
														myFiles[i]);
												// The &= keeps deleted false once any delete has
												// failed. A non-empty subdirectory cannot be
												// deleted, so it makes the result false.
												deleted &= myFile.delete();
												
											} catch (Exception e) {
												deleted = false;
											}
										}

									}
								} catch (Exception e) {
									// Exceptions outside the loop, such as list() returning null,
									// also end as "Delete failed".
									deleted = false;
								}
								
								Toast.makeText(HomeActivity.this, deleted ? "Deleted" : "Delete failed", Toast.LENGTH_SHORT).show();
								

							}
						});
				builder1.setNegativeButton("No",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});

				AlertDialog alert11 = builder1.create();
				alert11.show();
				

				break;

			// Does nothing, but still returns true, so the event counts as handled.
			case R.id.menu_account:
				
				
				break;
			case R.id.menu_logout:
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Logout and Exit");
				builder.setMessage("Are you sure to logout and exit with out synchronization?");
				builder.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								((CApplication) getApplication()).close=true;
								setThisPref("username", "");
								setThisPref("password", "");
								setThisPref("at", "");
								finish();
							}
						});
				builder.setNegativeButton("No",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});

				AlertDialog alert = builder.create();
				alert.show();
				
				break;

			default:
				// Items not handled here go to the superclass, which decides the return value.
				return super.onOptionsItemSelected(item);
			}

			return true;
		}
}
