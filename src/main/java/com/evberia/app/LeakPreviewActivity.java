/*
 * Shows the leaks stored for one record ID passed in the launching intent, and lets the user open
 * a survey, a repair screen, a voice note or images for a tapped leak. onResume loads the rows
 * from DatabaseLeaks once, and the click listener and both sort actions share the items field, so
 * a row's position always indexes the list the adapter currently shows. The options menu can
 * reorder that list by leak ID or by dB value, and each sort replaces both the adapter and items
 * together.
 */
package com.evberia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evberia.app.Support.LeakPreviewArrayadapter;
import com.evberia.app.Support.ModelLeak;
import com.evberia.app.data.DatabaseLeaks;
import com.evberia.app.helper.API;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LeakPreviewActivity extends Activity {

	TextView textViewCalms, textViewCom;

	MediaPlayer mMediaPlayer;

	ListView listViewLeaks;
	/**
	 * Rows backing the current adapter; the click handler reads from this list by position, so it
	 * must always be the same list the adapter was built from.
	 */
	List<ModelLeak> items = new ArrayList<ModelLeak>();
	List<ModelLeak> itemsSorted = new ArrayList<ModelLeak>();
	LeakPreviewArrayadapter lAdapter;

	/**
	 * Position of the last tapped row, stored so the dialog callback can look up the leak after
	 * the item click has returned.
	 */
	int selectedPos;

	String title = "";

	String calmsIdS;

	boolean DEBUG = true;
	
	/**
	 * Starts true and is cleared on the first load, so the list is built on the first onResume
	 * only; returning from a launched screen keeps the current list and any sort order the user
	 * chose.
	 */
	boolean isRefresh = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_leak_preview);

		// The player is only created here and released in onDestroy.
		mMediaPlayer = new MediaPlayer();

		title = getIntent().getStringExtra("tit");

		textViewCalms = (TextView) findViewById(R.id.textViewCalms);
		// Kept in a field because the adapter and the image screen both receive it.
		calmsIdS = getIntent().getStringExtra("id");
		textViewCalms.setText("CALMS ID: "
				+ getIntent().getStringExtra("id"));
		setTitle("LEAK PREVIEW  " + title);

		listViewLeaks = (ListView) findViewById(R.id.listViewLeaks);

	}

	@Override
	protected void onDestroy() {
		// Releases the player before the superclass tears down the activity.
		mMediaPlayer.release();
		super.onDestroy();
	}

	private String getAudioFilename() {
		String file_path = Environment.getExternalStorageDirectory().getPath();
		File dir = new File(file_path, "CALMS");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir.getAbsolutePath() + "/audio.mp3";
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (isRefresh) {
			isRefresh = false;
			DatabaseLeaks dBase = new DatabaseLeaks(LeakPreviewActivity.this);
			dBase.open();
			// The "id" extra selects which record's leaks are read; open and close bracket this
			// single query.
			items = dBase.getAllItemsFromDbForJSON(getIntent().getStringExtra(
					"id"));
			dBase.close();

			lAdapter = new LeakPreviewArrayadapter(LeakPreviewActivity.this,
					items, calmsIdS);
			listViewLeaks.setAdapter(lAdapter);

			listViewLeaks.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						final int pos, long id) {

					selectedPos = pos;

					// Indexes 0 to 3 of this array are the which values handled in the switch
					// below.
					CharSequence options[] = new CharSequence[] {
							"Leak Survey", "Leak Repair", "Voice Record",
							"Preview Images" };

					AlertDialog.Builder builder = new AlertDialog.Builder(
							LeakPreviewActivity.this);

					builder.setTitle("Selected Leak ID: "
							+ items.get(pos).leakId);

					builder.setItems(options,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									switch (which) {
									case 0: {
										// Forwards the id, com, loc, adv and pre extras this
										// screen was started with, plus the tapped leak's ID as
										// "lid"; only this branch adds "prv" set to true.
										Intent leakSurveyIntent = new Intent(
												LeakPreviewActivity.this,
												LeakSurveyActivity.class);
										leakSurveyIntent.putExtra("id",
												getIntent()
														.getStringExtra("id"));
										leakSurveyIntent.putExtra("com",
												getIntent()
														.getStringExtra("com"));
										leakSurveyIntent.putExtra("loc",
												getIntent()
														.getStringExtra("loc"));
										leakSurveyIntent.putExtra("adv",
												getIntent().getBooleanExtra(
														"adv", false));
										leakSurveyIntent.putExtra("pre",
												getIntent()
														.getStringExtra("pre"));
										leakSurveyIntent.putExtra(
												"lid",
												items.get(selectedPos).leakId);
										leakSurveyIntent.putExtra("tit", title);
										leakSurveyIntent.putExtra("prv", true);
										startActivity(leakSurveyIntent);

										dialog.dismiss();
										break;
									}
									case 1: {
										// Same forwarded extras as the survey branch, but without
										// the "prv" flag.
										Intent leakRepairIntent = new Intent(
												LeakPreviewActivity.this,
												LeakRepairActivity.class);
										leakRepairIntent.putExtra("id",
												getIntent()
														.getStringExtra("id"));
										leakRepairIntent.putExtra("com",
												getIntent()
														.getStringExtra("com"));
										leakRepairIntent.putExtra("loc",
												getIntent()
														.getStringExtra("loc"));
										leakRepairIntent.putExtra("adv",
												getIntent().getBooleanExtra(
														"adv", false));
										leakRepairIntent.putExtra("pre",
												getIntent()
														.getStringExtra("pre"));
										leakRepairIntent
												.putExtra(
														"lid",
														items.get(selectedPos).leakId);
										leakRepairIntent
												.putExtra("tit", title);
										startActivity(leakRepairIntent);

										dialog.dismiss();
										break;
									}
									case 2: {
										// A blank (after trimming) voice name means the leak has
										// no recording, so only a toast is shown.
										if (items.get(selectedPos).voiceS
												.trim().equals("")) {
											Toast.makeText(
													LeakPreviewActivity.this,
													"No Voice available",
													Toast.LENGTH_SHORT).show();
										} else {
											// The file is expected at SDCARD/<media_path
											// string>/<voice name>.mp3, for example a voice name
											// "v12" gives .../v12.mp3 under that folder.
											String filename = API.SDCARD
													+ "/"
													+ getResources()
															.getString(
																	R.string.media_path)
													+ "/"
													+ items.get(selectedPos).voiceS
															.trim() + ".mp3";

											File f = new File(filename);

											// The viewer is launched only when the file exists;
											// the dismiss call is reached in this branch alone.
											if (f.exists() == true) {

												try {
													Intent intent = new Intent(
															Intent.ACTION_VIEW);
													Uri data = Uri
															.parse("file://"
																	+ filename);
													intent.setDataAndType(data,
															"audio/mp3");
													startActivity(intent);
												} catch (Exception e) {
													Toast.makeText(
															getApplicationContext(),
															"Install an mp3 player",
															Toast.LENGTH_SHORT)
															.show();
												}
												dialog.dismiss();
											} else {
												Toast.makeText(
														LeakPreviewActivity.this,
														"Voice file not available",
														Toast.LENGTH_SHORT)
														.show();
											}
										}
										break;
									}
									case 3: {
										Intent imageViewIntent = new Intent(
												LeakPreviewActivity.this,
												ImageActivity.class);
										// The leak ID is passed as a String through the ""
										// concatenation, unlike the other screens.
										imageViewIntent
												.putExtra(
														"lid",
														""
																+ items.get(selectedPos).leakId);
										imageViewIntent
												.putExtra("imgs",
														items.get(selectedPos).imageS);
										imageViewIntent.putExtra("calmsIdS",
												calmsIdS);
										startActivity(imageViewIntent);

										dialog.dismiss();
										break;
									}
									default:
										break;

									}
								}
							});

					builder.show();

				}
			});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.menu_leak_preview, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.menu_back:
			finish();
			return true;

		case R.id.menu_sortaz: {
			// Sorts by collecting every leak ID, sorting the IDs ascending, then moving each
			// matching leak into the new list in that order. For example IDs 5, 2, 9 sort to 2, 5,
			// 9, and the leaks are placed in that order.
			List<Integer> locarray = new ArrayList<Integer>();
			for (int i = 0; i < items.size(); i++) {
				locarray.add(items.get(i).leakId.intValue());
			}
			Collections.sort(locarray, new Comparator<Integer>() {
				@Override
				public int compare(Integer o1, Integer o2) {
					// Null values sort last by mapping them to positive infinity; values taken
					// from intValue are never null, so this path is not reached here.
					Double d1 = o1 == null ? Double.POSITIVE_INFINITY : o1.doubleValue();
					Double d2 = o2 != null ? o2.doubleValue() : Double.POSITIVE_INFINITY;
					return d1.compareTo(d2);
				}
			});
			// A copy is searched so matched leaks can be removed; removal makes leaks with equal
			// IDs each get their own slot rather than the first match being reused.
			List<ModelLeak> itemsdup = new ArrayList<ModelLeak>();
			itemsSorted = new ArrayList<ModelLeak>();
			for (int i = 0; i < items.size(); i++) {
				itemsdup.add(items.get(i));
			}
			Log.e("itemsdup sz", "" + itemsdup.size());
			// Rebuild the list in the order of the sorted ids
			for (int i = 0; i < items.size(); i++) {
				Log.e("sort at i", "" + i);
				for (int j = 0; j < itemsdup.size(); j++) {
					Log.e("sort at j", "" + j);
					if (itemsdup.get(j).leakId.longValue() == locarray.get(i).intValue()) {
						// Index i always equals the current size, because one leak is added per
						// outer pass, so this appends.
						itemsSorted.add(i, itemsdup.get(j));
						itemsdup.remove(j);
						Log.e("sort at", "" + i);
						break;
					}
				}
			}
			Log.e("itemsSorted sz", "" + itemsSorted.size());

			lAdapter = new LeakPreviewArrayadapter(LeakPreviewActivity.this,
					itemsSorted, calmsIdS);
			listViewLeaks.setAdapter(lAdapter);
			// Reassigned after the adapter change so later taps and the next sort read the sorted
			// order.
			items = itemsSorted;

			return true;
		}
		case R.id.menu_sortdB: {
			List<Integer> loc = new ArrayList<Integer>();
			for (int i = 0; i < items.size(); i++) {
				// Same scheme as the ID sort, keyed on each leak's dB value; leaks with equal dB
				// keep their relative order from the copy.
				loc.add(Integer.valueOf(items.get(i).dB));
			}
			Log.e("items sz", "" + items.size());
			Log.e("locarray sz ", "" + loc.size());
			Collections.sort(loc, new Comparator<Integer>() {
				@Override
				public int compare(Integer o1, Integer o2) {
					Double d1 = o1 == null ? Double.POSITIVE_INFINITY : o1.doubleValue();
					Double d2 = o2 != null ? o2.doubleValue() : Double.POSITIVE_INFINITY;
					return d1.compareTo(d2);
				}
			});
			List<ModelLeak> itemsdup = new ArrayList<ModelLeak>();
			itemsSorted = new ArrayList<ModelLeak>();
			for (int i = 0; i < items.size(); i++) {
				itemsdup.add(items.get(i));
			}
			Log.e("itemsdup sz", "" + itemsdup.size());
			// Rebuild the list in the order of the sorted dB values
			for (int i = 0; i < items.size(); i++) {
				Log.e("sort at i", "" + i);
				for (int j = 0; j < itemsdup.size(); j++) {
					Log.e("sort at j", "" + j);
					// Takes the first remaining leak with this dB value, so two leaks at 40 dB
					// fill the two slots for 40 in list order.
					if (itemsdup.get(j).dB == loc.get(i).intValue()) {
						itemsSorted.add(i, itemsdup.get(j));
						itemsdup.remove(j);
						Log.e("sort at", "" + i);
						break;
					}
				}
			}
			Log.e("itemsSorted sz", "" + itemsSorted.size());

			lAdapter = new LeakPreviewArrayadapter(LeakPreviewActivity.this,
					itemsSorted, calmsIdS);
			listViewLeaks.setAdapter(lAdapter);
			// Keeps the click handler and the adapter reading the same sorted list.
			items = itemsSorted;

			return true;
		}

		default:
			return super.onOptionsItemSelected(item);
		}

	}

}
