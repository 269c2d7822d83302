/*
 * Shows the user's list of CALMS entries fetched from a web service, and opens a detail screen for
 * the entry the user taps. onCreate opens the "calms" preferences and then starts DataTask. On a
 * background thread, DataTask calls connect twice with the access token stored under "at": first
 * for the user profile, then for the entries array, filling six parallel lists that share one
 * index per entry. onPostExecute binds the display list to the ListView; a tap passes that entry's
 * fields, the profile units and the stored username to CalmsDetailsActivity. The menu and onResume
 * coordinate with other screens through the close and account flags on CApplication.
 */
package com.evberia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.evberia.app.Support.InteractiveArrayAdapter;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectCalmsActivity extends Activity {

    /**
     * json holds the parsed user profile; clams is reused on each loop pass and ends up holding
     * the last entry parsed.
     */
    JSONObject json = null;
    JSONObject clams = null;
    /**
     * All six lists are appended in the same loop pass, so index i in each refers to the same
     * entry; the click handler relies on list positions matching row positions.
     */
    List<String> listCalms = new ArrayList<String>();
    List<String> listCalmsId = new ArrayList<String>();
    List<String> listCalmsCompany = new ArrayList<String>();
    List<String> listCalmsTitle = new ArrayList<String>();
    List<String> listCalmsLocation = new ArrayList<String>();
    List<String> listCalmsCategory = new ArrayList<String>();
    SharedPreferences appSharPrefs;
    ProgressDialog progressdialog;
    ListView listView;
    /**
     * Set in doInBackground and read later by the click listener, so these stay null if the
     * profile request fails.
     */
    String profileUserText;
    String preS;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_calms);
        // Must run before the task starts, because retriveThisPref reads appSharPrefs and would
        // throw while it is still null.
        firstRunPreferences();
        listView=(ListView)findViewById(R.id.listCalms);
        // The fetch runs once per onCreate, so a recreated activity fetches the data again.
        DataTask task = new DataTask ();
        task.execute();

    }
    @Override
    protected void onResume() {
        super.onResume();
        // Either flag set by another screen, or by this screen's own menu, makes this screen
        // finish as soon as it is shown again.
        if(((CApplication) getApplication()).close){
            finish();
        }
        if(((CApplication) getApplication()).account){

            finish();
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_activity_home, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_back:
                finish();
                return true;
            case R.id.menu_help:
                Intent hIntent = new Intent(SelectCalmsActivity.this,HelpActivity.class);
                startActivity(hIntent);
                return true;
            case R.id.menu_about:
                Intent nIntent = new Intent(SelectCalmsActivity.this,AboutActivity.class);
                startActivity(nIntent);
                return true;
            case R.id.menu_account :
                ((CApplication) getApplication()).account = true;
                finish();
                return true;
            case R.id.menu_delete_images :
                AlertDialog.Builder deletebuilder = new AlertDialog.Builder(this);
                deletebuilder.setTitle("Delete all images and voice");
                deletebuilder.setMessage("Are you sure to delete all images and voice records?");
                deletebuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // deleted starts true and is ANDed with each delete result, so a single
                        // failure reports "Delete failed". A missing or empty folder still reports
                        // "Deleted". Only direct children are removed, and a non-empty subfolder
                        // fails to delete.
                        boolean deleted = true;
                        try {
                            File myFile;
                            // External storage root plus the data_path string resource.
                            String datafolderpath = Environment.getExternalStorageDirectory().getAbsolutePath() + getResources().getString(R.string.data_path);
                            File folder = new File(datafolderpath);
                            if (folder.isDirectory()) {
                                String[] children = folder.list();
                                for (int i = 0; i < children.length; i++) {
                                    try {
                                        myFile = new File(folder, children[i]);
                                        deleted &= myFile.delete();
                                    }
                                    catch (Exception e) {
                                        deleted = false;
                                    }
                                }
                            }
                        }
                        catch (Exception e) {
                            deleted = false;
                        }
                        Toast.makeText(SelectCalmsActivity.this,deleted ? "Deleted" : "Delete failed",Toast.LENGTH_SHORT).show();
                    }
                });
                deletebuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                AlertDialog deletDialogueBox = deletebuilder.create();
                deletDialogueBox.show();
                return true;
            case R.id.menu_logout :
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Logout and Exit");
                builder.setMessage("Are you sure to logout and exit with out synchronization?");
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        ((CApplication) getApplication()).close = true;
                        finish();
                    }
                });
                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                AlertDialog dialogueBox = builder.create();
                dialogueBox.show();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    /**
     * Returns "ok" or "error500". Entries parsed before a failure stay in the lists and are still
     * shown.
     */
    private class DataTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... args) {
            String respose;
            try {
                // connect returns "error" on a network failure or an empty body; "error" is not
                // valid JSON, so this constructor throws JSONException and the task returns
                // "error500".
                json = new JSONObject(connect("https://www.service.example/api/user?accesstoken="+retriveThisPref("at")));
                // Example: the values "bar", "l/min", "EUR/m3" and "EUR" give "bar, l/min, EUR/m3,
                // EUR".
                profileUserText = json.getString("unitPressure")+", "+json.getString("unitFlow")+", "+json.getString("unitPricePerVolume")+", "+json.getString("currency");
                preS = json.getString("unitPressure");
                JSONArray clamsA = new JSONArray(connect("https://www.service.example/api/calms?accesstoken="+retriveThisPref("at")));
                // looping through all CALMS entries
                for (int i=0; i<clamsA.length(); i++) {
                    clams = clamsA.getJSONObject(i);
                    JSONObject company = clams.getJSONObject("company");
                    // Example: title "A12", company name "North Plant" and location "Hall 3" give
                    // the three-line row text "ID: A12\nNorth Plant\nHall 3".
                    String temp = "ID: " + clams.getString("title") + "\n" +company.getString("name") + "\n" + clams.getString("location");
                    listCalms.add(temp);
                    listCalmsId.add(clams.getString("id"));
                    listCalmsCompany.add(company.getString("name"));
                    listCalmsLocation.add(clams.getString("location"));
                    listCalmsTitle.add(clams.getString("title"));
                    listCalmsCategory.add(clams.getString("category"));
                }
                respose = "ok";
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("JSON Parser", "Error parsing data " + e.toString());
                respose = "error500";
            }
            return respose;
        }
        @Override
        protected void onPreExecute() {
            // Indeterminate, non-cancelable dialog shown on the UI thread before the fetch; it is
            // dismissed in onPostExecute.
            progressdialog = ProgressDialog.show( SelectCalmsActivity.this , "","Updating CALMS", true );
        }
        @Override
        protected void onPostExecute(String result) {
            progressdialog.dismiss();
            // On error the toast appears, but the list is still bound to whatever entries were
            // parsed, possibly none.
            if (result.equals("error500"))
                Toast.makeText(SelectCalmsActivity.this, "Some error occured", Toast.LENGTH_SHORT).show();
            ArrayAdapter<String> adapterDefault;
            adapterDefault = new InteractiveArrayAdapter(SelectCalmsActivity.this, listCalms);
            listView.setAdapter(adapterDefault);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                // pos indexes the parallel lists filled in doInBackground.
                public void onItemClick(AdapterView<?> parent, final View view, int pos, long id) {
                    Intent intent = new Intent(SelectCalmsActivity.this,CalmsDetailsActivity.class);
                    intent.putExtra("com",listCalmsCompany.get(pos));
                    intent.putExtra("loc",listCalmsLocation.get(pos));
                    intent.putExtra("cal",listCalmsTitle.get(pos));
                    intent.putExtra("cat",listCalmsCategory.get(pos));
                    // Both "cal" and "tit" carry the entry title.
                    intent.putExtra("tit",listCalmsTitle.get(pos));
                    intent.putExtra("pof",profileUserText);
                    intent.putExtra("id", listCalmsId.get(pos));
                    intent.putExtra("pre", preS);
                    // The username is read from preferences at tap time, not when the list is
                    // loaded.
                    intent.putExtra("un", retriveThisPref("username"));
                    startActivity(intent);
                }
            });
        }
    }
    public void firstRunPreferences() {
        appSharPrefs = getApplicationContext().getSharedPreferences("calms", Activity.MODE_PRIVATE);
    }
    public String retriveThisPref(String key) {
        // A missing key yields an empty string, so a missing token still sends a request with an
        // empty accesstoken value.
        return appSharPrefs.getString(key, "");
    }
    public void setThisPref(String key, String value) {
        SharedPreferences.Editor editor = appSharPrefs.edit();
        editor.putString(key, value);
        // commit writes synchronously; its success result is not checked.
        editor.commit();
    }
    /**
     * Blocking GET that returns the response body, or "error" if the request throws or has no
     * body. It has to run off the main thread, as DataTask does.
     */
    public static String connect(String url)
    {
        String resp = "error";
        HttpClient httpclient = new DefaultHttpClient();
        HttpGet httpget = new HttpGet(url);
        HttpResponse response;
        try {
            response = httpclient.execute(httpget);
            // The body is returned whatever the status code, so an error page reaches the JSON
            // parser and fails there.
            Log.i("connect",response.getStatusLine().toString());
            HttpEntity entity = response.getEntity();
            if (entity != null)
            {
                InputStream instream = entity.getContent();
                resp = convertStreamToString(instream);
                Log.i("connect",resp);
                // Closing the input stream will trigger connection release
                instream.close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Runs after both success and failure, because the catch above swallows every exception.
        httpclient.getConnectionManager().shutdown();
        return resp;
    }
    /**
     * Appends "\n" after every line, so "a\r\nb" becomes "a\nb\n". On an IOException it returns
     * the text read up to that point.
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
}
