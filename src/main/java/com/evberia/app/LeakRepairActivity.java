/*
 * Lets a user step through the leak records stored for one id, record whether each leak was
 * repaired, time the repair, attach one photo, and save the result. onCreate loads the leaks from
 * DatabaseLeaks into leakItems, and loadLeak fills the form for the index in current. Navigation
 * comes from buttons and horizontal flings; next, previous and End share the field time. When time
 * is 0 they move at once; otherwise they validate the form and save it with UpdateLeakTask. The
 * field act tells onPostExecute whether to finish or to move after the save, and photohash keeps
 * each leak's saved photo path by index.
 */
package com.evberia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.evberia.app.Support.ModelLeak;
import com.evberia.app.data.DatabaseLeaks;
import com.evberia.app.helper.API;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class LeakRepairActivity extends Activity implements View.OnClickListener {
	TextView textViewTimer, textViewCom, textViewLoc, textViewCalms,
			textViewLekDis, textViewMatDis, textViewMicLoc, textViewLeakId,
			textViewdb;
	ImageView imageViewImg;
	Button buttonEnd, buttonNxt, buttonPrv,  buttonTakePic,
			buttonBack, buttonVoice, buttonTakePicNo;
	EditText editTextRepairComments, editTextRepirCost, editTextRepairMaterial,
			editTextRepDateYes;
	ToggleButton toggleButtonRepair;
	/**
	 * Seconds counted by the repair timer; 0 means no repair is running, and next, previous and
	 * End use this to decide whether the current leak must be saved before moving on.
	 */
	int time = 0;
	/**
	 * Index into leakItems of the leak shown in the form.
	 */
	int current = 0;
	/**
	 * Last valid index of leakItems, so it is -1 when no leaks were loaded; loadLeak compares
	 * against it to disable the Next button.
	 */
	int maxSize = 0;
	// for swipe
	private GestureDetector gestureDetector;
	// image window
	private static final int CAMERA_PIC_REQUEST = 5345;
	/**
	 * Photo taken for the shown leak. Null means none yet, which allows the camera buttons and
	 * makes validateFields reject a repaired leak.
	 */
	Bitmap image = null;
	// timer
	Handler mHandler = new Handler();
	// layout
	LinearLayout llRepairYes, llRepairNo;
	Button start, stop;
	// leak dta
	List<ModelLeak> leakItems = new ArrayList<ModelLeak>();
	ModelLeak currentLeak = new ModelLeak();
	/**
	 * Chooses what onPostExecute does after a save: 0 finishes the screen, 1 moves to the previous
	 * leak, 2 moves to the next one.
	 */
	int act = 0;
	ProgressDialog progressdialog;
	// File and path
	File photoDirectory, photo;
	/**
	 * Maps "leakid" plus the list index to the saved jpg path, so loadLeak can bring back a photo
	 * when the user returns to a leak.
	 */
	HashMap<String, String> photohash;
	/**
	 * photopath is the jpg written for the shown leak; its file name must stay a number followed
	 * by ".jpg" because UpdateLeakTask parses it.
	 */
	String calmsId, photopath, title = "";
	// saved pref
	SharedPreferences appSharPrefs;

	// On activity result for camera
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
		// Only the camera request is handled; a cancelled capture is not RESULT_OK, so the current
		// photo and file stay as they were.
		switch (requestCode) {
		case CAMERA_PIC_REQUEST:
			if (resultCode == RESULT_OK) {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inSampleSize = 2; // This decreases image size
				opts.inPurgeable = true;
				// With a known output file the full-size capture is decoded from disk; otherwise
				// the small bitmap the camera returns in the "data" extra is used.
				if (photo != null) {
					Matrix matrix = new Matrix();
					try {
						ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
						int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
						// If the EXIF data cannot be read, the matrix stays the identity and the
						// photo is kept unrotated.
						matrix.postRotate(exifOrientationToDegrees(rotation)); // matrix is Matrix	
					} catch (Exception e) {
						e.printStackTrace();
					}// matrix is Matrix
					image = BitmapFactory.decodeFile(photo.getAbsolutePath(),
							opts);
					// getRowBytes times height is the bitmap's memory size. For a 2000x1500
					// capture at inSampleSize 2 in the default 4-byte ARGB_8888 format that is
					// 4000 times 750, or 3,000,000 bytes. This is over 1,048,576, so the file is
					// decoded again at 1/4, giving 500x375 and 750,000 bytes.
					if ((image.getRowBytes() * image.getHeight()) > 1048576) {// if the bitmap is larger than 1 MB decode it again at 1/4 size
					BitmapFactory.Options optsn = new BitmapFactory.Options();
					optsn.inSampleSize = 4; // This decreases image size
					optsn.inPurgeable = true;
					image = BitmapFactory.decodeFile(photo.getAbsolutePath(),optsn);
					}
					if ((image.getRowBytes() * image.getHeight()) > 1048576) {// if still larger than 1 MB decode it again at 1/8 size
					BitmapFactory.Options optsn = new BitmapFactory.Options();
					optsn.inSampleSize = 8; // This decreases image size
					optsn.inPurgeable = true;
					image = BitmapFactory.decodeFile(photo.getAbsolutePath(),optsn);
					}
					// Applies the EXIF rotation to the decoded pixels, so the saved jpg no longer
					// depends on an orientation tag.
					image = Bitmap.createBitmap(image, 0, 0,image.getWidth(), image.getHeight(), matrix, true);
					Log.e("Image Size"," "+( (image.getRowBytes() * image.getHeight())));
				} else {
					image = (Bitmap) imageReturnedIntent.getExtras().get("data");
				}
				//resize to 768 wide, 1024 high
				image = getResizedBitmap(image, 1024, 768);
				if (image != null) {
					imageViewImg.setImageBitmap(image);
				}
				// Deletes the leak's earlier jpg first, so at most one file per leak is left from
				// repeated captures.
				if (photopath != null) {
					File filed = new File(photopath);
					filed.delete();
				}
				// The file name is the current time in milliseconds; UpdateLeakTask turns it back
				// into the numeric image id stored in imageS.
				photopath = photoDirectory.getAbsolutePath() + "/" + System.currentTimeMillis() + ".jpg";
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(photopath);
					// Quality 100 keeps the resized photo at full JPEG quality, so the file size
					// is bounded by the 768x1024 size and not by compression.
					image.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} finally {
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
			break;
		}
	}

	
	//resize bitmap
	public Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {
		// The height argument comes before the width. For a 1000x750 bitmap with newHeight 1024
		// and newWidth 768, scaleWidth is 0.768 and scaleHeight is about 1.365, and createBitmap
		// applies both factors.
		int width = bm.getWidth();
		int height = bm.getHeight();
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		// CREATE A MATRIX FOR THE MANIPULATION
		Matrix matrix = new Matrix();
		// RESIZE THE BIT MAP
		matrix.postScale(scaleWidth, scaleHeight);
		// "RECREATE" THE NEW BITMAP
		Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
		return resizedBitmap;
	}

	
	/**
	 * Only the three plain rotation tags give a nonzero angle; normal, undefined and the mirrored
	 * orientations all give 0.
	 */
	private static float exifOrientationToDegrees(int exifOrientation) {
		if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
			return 90;
		} else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
			return 180;
		} else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
			return 270;
		}
		return 0;
	}

	// getting preferences
	public void firstRunPreferences() {
		// Must run before retriveThisPref or setThisPref use appSharPrefs; onCreate calls it
		// before any save can start.
		appSharPrefs = getApplicationContext().getSharedPreferences("calms",Context.MODE_PRIVATE);
	}

	// get app setting
	public String retriveThisPref(String key) {
		// A missing key returns an empty string, so appending to an unset list starts from
		// nothing.
		return appSharPrefs.getString(key, "");
	}

	// set app setting
	public void setThisPref(String key, String value) {
		SharedPreferences.Editor prefsEditor = appSharPrefs.edit();
		prefsEditor.putString(key, value);
		// commit writes synchronously; UpdateLeakTask calls this from its background thread, so
		// the UI does not wait on it.
		prefsEditor.commit();
	}

	// On create overidden method for activity
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_leak_repair);

		// The "id" extra selects which leaks are loaded and names the folder that photos are saved
		// in.
		calmsId = getIntent().getStringExtra("id");

		// Register for gesture detector
		gestureDetector = new GestureDetector(new SwipeDetector());
		firstRunPreferences();

		photohash = new HashMap<String, String>();
		try {
			// The photo folder is made only when external storage is mounted; otherwise a dialog
			// is shown and photoDirectory stays null.
			String state = Environment.getExternalStorageState();
			if (state.equals(Environment.MEDIA_MOUNTED)) {
				String path = Environment.getExternalStorageDirectory() + "/Calms/"
						+ calmsId + "/leaks";
				photoDirectory = new File(path);
				if (!photoDirectory.exists()) {
					photoDirectory.mkdirs();
				}
			} else {
				new AlertDialog.Builder(this)
				.setMessage(
						"External Storeage (SD Card) is required.\n\nCurrent state: "
								+ state).setCancelable(true).create().show();
			}
		} catch (Exception n) {
			Log.v("Error", "Can't create file to take picture!");
		}

		DatabaseLeaks entry = new DatabaseLeaks(this);
		entry.open();
		leakItems = entry.getAllItemsFromDbForJSON(calmsId);
		entry.close();
		Log.e("leakItems", "size " + leakItems.size());

		// With no leaks this is -1 and loadLeak is never called.
		maxSize = leakItems.size() - 1;
		// textviews on top
		textViewCom = (TextView) findViewById(R.id.textViewCompany);
		textViewLoc = (TextView) findViewById(R.id.textViewLocation);
		textViewCalms = (TextView) findViewById(R.id.textViewCalms);
		textViewLeakId = (TextView) findViewById(R.id.textViewleakID);
		textViewdb = (TextView) findViewById(R.id.textViewdB);
		textViewMicLoc = (TextView) findViewById(R.id.textViewMicrolocation);
		textViewMatDis = (TextView) findViewById(R.id.textViewMaterialdescription);
		textViewLekDis = (TextView) findViewById(R.id.textViewLeakdescription);
		// bottom buttons
		buttonEnd = (Button) findViewById(R.id.buttonEnd);
		buttonNxt = (Button) findViewById(R.id.buttonNextLeak);
		buttonPrv = (Button) findViewById(R.id.buttonPrevLeak);
		buttonBack = (Button) findViewById(R.id.buttonBACK);
		buttonTakePic = (Button) findViewById(R.id.buttonTakePic);
		buttonTakePicNo = (Button) findViewById(R.id.buttonTakePicNO);
		buttonEnd.setOnClickListener(this);
		buttonNxt.setOnClickListener(this);
		buttonPrv.setOnClickListener(this);
		buttonBack.setOnClickListener(this);
		buttonTakePic.setOnClickListener(this);
		buttonTakePicNo.setOnClickListener(this);
		// other items
		title = getIntent().getStringExtra("tit");
		editTextRepirCost = (EditText) findViewById(R.id.editTextRepaircost);
		editTextRepairMaterial = (EditText) findViewById(R.id.editTextRepairmaterial);
		editTextRepDateYes = (EditText) findViewById(R.id.editTextRepairDateYES);
		editTextRepairComments = (EditText) findViewById(R.id.editTextRepairComments);
		// The repair date cannot be typed; it is filled by the Start button or from the stored
		// leak in loadLeak.
		editTextRepDateYes.setEnabled(false);

		imageViewImg = (ImageView) findViewById(R.id.imageViewPhoto);

		textViewTimer = (TextView) findViewById(R.id.textViewRepairtime);
		textViewCalms.setText("" + getIntent().getStringExtra("id"));
		setTitle("LEAK REPAIR   " + title);
		textViewCom.setText("COMPANY: " + getIntent().getStringExtra("com"));
		textViewLoc.setText("LOCATION: " + getIntent().getStringExtra("loc"));

		llRepairYes = (LinearLayout) findViewById(R.id.llrepairYES);
		llRepairNo = (LinearLayout) findViewById(R.id.llrepairNO);
		start = (Button) findViewById(R.id.buttonSartleakRepair);
		stop = (Button) findViewById(R.id.buttonStopleakRepair);

		imageViewImg.setOnClickListener(this);

		// Adds one second and reposts itself after 1000 ms, so it keeps running until
		// removeCallbacks. The display is minutes:seconds without padding; time 65 shows "1:5".
		mUpdateTimeTask = new Runnable() {
			public void run() {
				time++;
				textViewTimer.setText((time / 60) + ":" + (time % 60));
				mHandler.postDelayed(this, 1000);
			}
		};

		toggleButtonRepair = (ToggleButton) findViewById(R.id.toggleButtonRepair);

		// Checked means repaired: the yes panel is shown and the no panel gets height 0. Either
		// change sets time to 0 and stops the timer, so switching discards any repair time already
		// counted.
		toggleButtonRepair.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					llRepairYes.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT));
					llRepairNo.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, 0));
					time = 0;
					mHandler.removeCallbacks(mUpdateTimeTask);
					textViewTimer.setText("Repair time");
					textViewTimer.setVisibility(View.VISIBLE);
				} else {
					llRepairNo.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT));
					llRepairYes.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, 0));
					time = 0;
					mHandler.removeCallbacks(mUpdateTimeTask);
					textViewTimer.setVisibility(View.INVISIBLE);
				}
			}
		});
		// repair timer
		start.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starting works only when time is 0. Removing the task before posting keeps a
				// single chain of updates, and the repair date is set to today as dd/MM/yyyy.
				if (time == 0) {
					mHandler.removeCallbacks(mUpdateTimeTask);
					mHandler.postDelayed(mUpdateTimeTask, 1000);
					Toast.makeText(LeakRepairActivity.this, "Started repair",
							Toast.LENGTH_SHORT).show();
					Calendar c = Calendar.getInstance();
					SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
					String formattedDate = df.format(c.getTime());
					editTextRepDateYes.setText(formattedDate);
				} else {
					Toast.makeText(LeakRepairActivity.this, "All ready started",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		stop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stops the counting but keeps time, so it stays nonzero: the next navigation
				// still saves, and Start then reports the repair as already started.
				mHandler.removeCallbacks(mUpdateTimeTask);

			}
		});
		if (leakItems.size() == 0) {
			Toast.makeText(LeakRepairActivity.this, "No leaks Available!",
					Toast.LENGTH_SHORT).show();
		} else {
			// A "lid" extra picks the starting leak by matching leakId; the last match wins, and
			// with no match current stays 0.
			if (getIntent().getLongExtra("lid", -1) != -1) {
				Long leakId = getIntent().getLongExtra("lid", -1);
				for (int cnt = 0; cnt < leakItems.size(); cnt++) {
					if (leakItems.get(cnt).leakId.equals(leakId)) {
						current = cnt;
					}
				}
				loadLeak(current);
			} else {
				loadLeak(current);
			}
		}
	}// end on create
	
	//inflate the options menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_leak_repair, menu);
		return true;
	}
	//handle menu item selection
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the back item is handled here; it closes the screen without saving, like the Back
		// button.
		switch (item.getItemId()) {
		case R.id.menu_back:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	

	// load the leak at the given index into the views
	private void loadLeak(int cur) {
		// Any running timer is stopped and the photo state is reset, then the photo saved for this
		// index, if any, is decoded again from photohash.
		time = 0;
		mHandler.removeCallbacks(mUpdateTimeTask);
		image = null;
		photopath = null;
		photopath = photohash.get("leakid" + cur);
		if (photopath != null) {
			image = BitmapFactory.decodeFile(photopath);
		}

		buttonTakePic.setBackgroundResource(R.drawable.btn_y);

		buttonTakePicNo.setBackgroundResource(R.drawable.btn_y);

		buttonNxt.setEnabled(true);
		buttonPrv.setEnabled(true);

		// Both checks can apply, so a list with one leak disables both Previous and Next.
		if (cur == 0) {
			buttonPrv.setEnabled(false);
		}
		if (cur == maxSize) {
			buttonNxt.setEnabled(false);
		}
		// assign datas with items
		currentLeak = leakItems.get(cur);
		// textviews
		textViewLeakId.setText("Leak ID: " + currentLeak.leakId);
		textViewdb.setText("dB :" + currentLeak.dB);
		// leak description
		textViewLekDis.setText("" + currentLeak.leakDescription);
		// micro location
		textViewMicLoc.setText("" + currentLeak.location);
		// material description
		textViewMatDis.setText("" + currentLeak.materialDescription);
		// current time of the repair
		try {
			// actualRepairTime is stored in whole minutes, as UpdateLeakTask computes it from time
			// / 60.
			textViewTimer.setText(" Repair Time" + currentLeak.actualRepairTime);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// repair material
		editTextRepairMaterial.setText(currentLeak.repairMaterial);
		// repair date Yes
		editTextRepDateYes.setText(currentLeak.repairedAt);
		// if true the repairability has already been recorded
		if (currentLeak.isrepairabledefined) {
			// if true show the yes layout
			if (currentLeak.repairable) {
				// setChecked runs the toggle listener only when the state changes; the layouts are
				// still set here so the form is right when the toggle was already checked.
				toggleButtonRepair.setChecked(true);
				llRepairYes.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
				llRepairNo.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, 0));
				textViewTimer.setVisibility(View.VISIBLE);
				toggleButtonRepair.setChecked(true);
			} else {// if false show the no layout
				llRepairNo.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
				llRepairYes.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, 0));
				textViewTimer.setVisibility(View.INVISIBLE);
				toggleButtonRepair.setChecked(false);
			}
		} else {// if not defined then show the yes layout
			// A leak whose repairability was never recorded starts as repaired, with the yes panel
			// shown.
			toggleButtonRepair.setChecked(true);
			llRepairYes.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			llRepairNo.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 0));
			textViewTimer.setVisibility(View.VISIBLE);
			toggleButtonRepair.setChecked(true);
		}

		// repair costs
		if (currentLeak.repairCost != null) {
			// A stored cost of 0.0 is shown as an empty field, so validateFields asks for a real
			// cost; a null cost leaves the field's text unchanged.
			editTextRepirCost.setText("" + currentLeak.repairCost);
			if (currentLeak.repairCost.equals(0.0)) {
				editTextRepirCost.setText("");
			}
		}
		// load leak image
		imageViewImg.setImageResource(R.drawable.no_image);
		// imageS holds ids each followed by "_", and only the first id is shown. "1234_5678_"
		// splits into "1234" and "5678", so 1234.jpg is looked up under the media path, then in
		// the local photo folder. An empty imageS splits to one empty string, which the check
		// below skips.
		String[] splittedImg = currentLeak.imageS.split("_");
		if (splittedImg.length > 0) {
			if (!splittedImg[0].trim().equals("")) {
				// decode the image and assign to view
				try {
					File imfile = new File(
							API.SDCARD
									+ getResources().getString(
											R.string.media_path) + "/"
									+ splittedImg[0] + ".jpg");
					Bitmap bmp = null;
					if (imfile.exists()) {
						bmp = BitmapFactory.decodeFile(imfile.getAbsolutePath());
					} else {
						File localFile = new File(photoDirectory, splittedImg[0]
								+ ".jpg");
						if (localFile.exists()) {
							bmp = BitmapFactory.decodeFile(localFile
									.getAbsolutePath());
						}
					}
					if (!bmp.equals(null)) {
						imageViewImg.setImageBitmap(bmp);
					}
				} catch (Exception e) {

				}
			}
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonBACK:
			finish();
			break;
		case R.id.imageViewPhoto:
			Intent imageViewIntent = new Intent(LeakRepairActivity.this,
					ImageActivity.class);
			imageViewIntent.putExtra("lid", "" + currentLeak.leakId);
			imageViewIntent.putExtra("imgs", currentLeak.imageS);
			imageViewIntent.putExtra("calmsIdS", calmsId);
			// The photo goes by its file path: the bitmap itself is too large for an intent.
			if (image != null) {
				// Only the path is sent; ImageActivity must load the photo from the file written
				// in onActivityResult.
				imageViewIntent.putExtra("BitmapImage", photopath);
			}
			startActivity(imageViewIntent);
			break;
		case R.id.buttonTakePic:
			// One photo per leak: the camera opens only while image is null, and loadLeak clears
			// image when moving to a leak without a saved photo.
			if (image == null) {
				Intent cameraIntent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				try {
					photo.delete();
					cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
							Uri.fromFile(photo));
				} catch (Exception e) {
				}
				// If setting EXTRA_OUTPUT fails, the camera is still started without it and
				// onActivityResult falls back to the returned thumbnail when photo is null.
				startActivityForResult(cameraIntent, CAMERA_PIC_REQUEST);
			} else {
				Toast.makeText(LeakRepairActivity.this,
						"Photos allready taken", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.buttonTakePicNO:
			if (image == null) {
				Intent cameraIntentNo = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				// No output file is requested here, so when photo is null the result goes through
				// the thumbnail branch of onActivityResult.
				startActivityForResult(cameraIntentNo, CAMERA_PIC_REQUEST);
			} else {
				Toast.makeText(LeakRepairActivity.this,
						"Photos allready taken", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.buttonPrevLeak:
			previous();
			break;
		case R.id.buttonEnd:
			// With a running repair the form is validated and saved, then the screen finishes.
			// With no timer and repair checked it finishes without saving; a not-repaired leak is
			// saved without a timer.
			if (time != 0) {
				if (validateFields()) {
					mHandler.removeCallbacks(mUpdateTimeTask);
					act = 0;
					new UpdateLeakTask().execute();
				}
			} else {
				if (toggleButtonRepair.isChecked()) {
					finish();
				} else {
					if (validateFields()) {
						mHandler.removeCallbacks(mUpdateTimeTask);
						act = 0;
						new UpdateLeakTask().execute();
					}
				}
			}
			break;
		case R.id.buttonNextLeak:
			next();
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onResume runs after onActivityResult when the camera returns, so the button backgrounds
		// show whether the current leak now has a photo.
		if (image == null) {
			buttonTakePic.setBackgroundResource(R.drawable.btn_y);

			buttonTakePicNo.setBackgroundResource(R.drawable.btn_y);
		} else {
			buttonTakePic.setBackgroundResource(R.drawable.btn_yok);

			buttonTakePicNo.setBackgroundResource(R.drawable.btn_yok);
		}
	}

	// validate fields

	public boolean validateFields() {
		// Checks stop at the first failure, which shows a toast and returns false. A repaired leak
		// needs a started timer, cost, date, material and a photo. An unrepaired leak needs a date
		// and comments.
		boolean result = false;
		// repair done
		if (toggleButtonRepair.isChecked()) {
			if (time == 0) {
				Toast.makeText(LeakRepairActivity.this,
						"Please Start Timer! Data cant save",
						Toast.LENGTH_SHORT).show();
				return result;
			}
			if (editTextRepirCost.getText().toString().trim().equals("")) {
				Toast.makeText(LeakRepairActivity.this, "Enter Repair cost!",
						Toast.LENGTH_SHORT).show();
				return result;
			}
			if (editTextRepDateYes.getText().toString().trim().equals("")) {
				Toast.makeText(LeakRepairActivity.this, "Enter Repair Date!",
						Toast.LENGTH_SHORT).show();
				return result;
			}
			if (editTextRepairMaterial.getText().toString().trim().equals("")) {
				Toast.makeText(LeakRepairActivity.this,
						"Enter Repair Material!", Toast.LENGTH_SHORT).show();
				return result;
			}
			if (image == null) {
				Toast.makeText(LeakRepairActivity.this, "Take One Photo",
						Toast.LENGTH_SHORT).show();
				return result;
			}
		} else {
			if (editTextRepDateYes.getText().toString().trim().equals("")) {
				Toast.makeText(LeakRepairActivity.this, "Enter Repair Date",
						Toast.LENGTH_SHORT).show();
				return result;
			}
			if (editTextRepairComments.getText().toString().trim().equals("")) {
				Toast.makeText(LeakRepairActivity.this,
						"Please Enter Comments", Toast.LENGTH_SHORT).show();
				return result;
			}
		}
		result = true;
		return result;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// A fling the detector reports as handled is not passed to child views, so a swipe over a
		// button does not also click it.
		if (gestureDetector != null) {
			if (gestureDetector.onTouchEvent(ev))
				// If the gestureDetector handles the event, a swipe has been
				// executed and no more needs to be done.
				return true;
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches that reach the activity itself go to the same detector.
		return gestureDetector.onTouchEvent(event);

	}

	private class SwipeDetector extends GestureDetector.SimpleOnGestureListener {

		/**
		 * Distances are in pixels and the velocity in pixels per second, as MotionEvent and
		 * onFling report them.
		 */
		private static final int SWIPE_MIN_DISTANCE = 150;
		private static final int SWIPE_MAX_OFF_PATH = 150;
		private static final int SWIPE_THRESHOLD_VELOCITY = 200;

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {

			boolean result = false;

			// A fling that drifts more than 150 px vertically is treated as a scroll and ignored.
			if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
				return false;
			}

			// A leftward fling moves to the next leak. Starting at x 400 and ending at x 200 gives
			// 200 > 150, and a velocity of -900 has magnitude 900 > 200, so next() runs. The
			// mirror case calls previous().
			if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
					&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				next();

				result = true;
			}

			else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
					&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				previous();

				result = true;
			}
			return result;

		}
	}

	// previous button
	protected void previous() {
		// With no running repair the index moves back, staying at 0 at the start, and the leak is
		// reloaded. Otherwise the move waits for a successful save, and onPostExecute does it.
		if (time == 0) {
			if (current > 0) {
				current--;
			}
			loadLeak(current);
		} else {
			if (validateFields()) {
				mHandler.removeCallbacks(mUpdateTimeTask);
				act = 1;
				new UpdateLeakTask().execute();
			}
		}
	}

	// next button
	protected void next() {
		// The bound uses the current leakItems size; onPostExecute applies the same bound after
		// reloading the list.
		if (time == 0) {
			if (current < (leakItems.size() - 1)) {
				current++;
			}
			loadLeak(current);
		} else {// if a repair is running save it first
			if (validateFields()) {
				mHandler.removeCallbacks(mUpdateTimeTask);
				act = 2;
				new UpdateLeakTask().execute();
			}
		}
	}

	// async task saving the repair data of the current leak
	private class UpdateLeakTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			try {
				// The list entry is changed in place before it is written, so the new values apply
				// to that entry even before the reload in onPostExecute.
				ModelLeak oneitem = leakItems.get(current);
				// The saved "lastname" preference is recorded as the repairer; a missing value
				// gives an empty string.
				oneitem.repairedBy = retriveThisPref("lastname");
				Log.e("image bef", oneitem.imageS);
				if (photopath != null) {
					String[] path = photopath.split("/");
					// The photo file name is the capture time in milliseconds plus ".jpg", so
					// stripping ".jpg" from the last path segment leaves a number; for
					// ".../leaks/1234567.jpg" temp_id is 1234567. Any other name makes parseLong
					// throw, and the catch below then skips the whole save and reports it.
					long temp_id = Long.parseLong(path[path.length - 1]
							.replace(".jpg", ""));
					photohash.put("leakid" + current, photopath);
					// imageS uses the same "id_" format; loadLeak shows only the first id. A leak
					// saved again with the photo restored from photohash holds its id already.
					if (!oneitem.imageS.contains(temp_id + "_")) {
						oneitem.imageS += temp_id + "_";
						Log.e("Repair images", oneitem.imageS);
						// The id is also appended, in the same "id_" format, to a per-id
						// preference list of images to upload, once per id thanks to the contains
						// check.
						String imgstoupload = retriveThisPref("imgstoupload"
								+ calmsId);
						imgstoupload += temp_id + "_";
						setThisPref("imgstoupload" + calmsId, imgstoupload);
					}
				}
				Log.e("image aft", oneitem.imageS);

				if (toggleButtonRepair.isChecked()) {
					oneitem.repairable = true;
					// Integer division stores whole minutes only; 150 seconds gives 2 and 59
					// seconds gives 0.
					oneitem.actualRepairTime = (time / 60);
					// A cost that is not a number throws here, which makes the task return "error"
					// and nothing is written.
					oneitem.repairCost = Double.parseDouble(editTextRepirCost
							.getText().toString().trim());
					oneitem.repairedAt = editTextRepDateYes.getText()
							.toString().trim();
					oneitem.repairMaterial = editTextRepairMaterial.getText()
							.toString().trim();
					DatabaseLeaks entry = new DatabaseLeaks(
							LeakRepairActivity.this);
					entry.open();
					entry.updateLeakRepairYES(oneitem, calmsId,
							leakItems.get(current).leakId);
					entry.close();
				} else {
					oneitem.repairable = false;
					oneitem.repairedAt = editTextRepDateYes.getText()
							.toString().trim();
					// For an unrepaired leak the comments replace the stored leak description.
					oneitem.leakDescription = editTextRepairComments.getText()
							.toString().trim();
					DatabaseLeaks entry = new DatabaseLeaks(
							LeakRepairActivity.this);
					entry.open();
					entry.updateLeakRepairNO(oneitem, calmsId,
							leakItems.get(current).leakId);
					entry.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				return "error";
			}
			// Any result other than "error" counts as success in onPostExecute.
			return " ";
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressdialog = ProgressDialog.show(LeakRepairActivity.this, "",
					"Updating Data", true);
		}

		@Override
		protected void onPostExecute(String result) {
			progressdialog.dismiss();

			// The list is reloaded from the database even after an error, so leakItems matches
			// what is stored; current keeps its index.
			DatabaseLeaks entry = new DatabaseLeaks(LeakRepairActivity.this);
			entry.open();
			leakItems = entry.getAllItemsFromDbForJSON(calmsId);
			entry.close();
			if (result.equals("error")) {
				Toast.makeText(LeakRepairActivity.this, "Not saved!",
						Toast.LENGTH_SHORT).show();
				return;
			}
			if (act == 0) {
				Toast.makeText(LeakRepairActivity.this, "Saved",
						Toast.LENGTH_SHORT).show();
				// The screen finishes, and the checks for 1 and 2 that follow cannot match because
				// act is 0.
				finish();
			}
			if (act == 1) {// previous
				// The form is cleared and reset to the repaired layout before the move; loadLeak
				// then fills it for the new leak.
				time = 0;
				textViewTimer.setText("0:0");
				editTextRepairComments.setText("");
				editTextRepairMaterial.setText("");
				editTextRepDateYes.setText("");
				editTextRepirCost.setText("");
				toggleButtonRepair.setChecked(true);
				llRepairYes.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
				llRepairNo.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, 0));
				textViewTimer.setText("Repair time");
				if (current > 0) {
					current--;
				}
				loadLeak(current);
			}
			// Same reset as the previous case, then one step forward, staying at the last leak
			// when already there.
			if (act == 2) {// next
				time = 0;
				textViewTimer.setText("0:0");
				editTextRepairComments.setText("");
				editTextRepairMaterial.setText("");
				editTextRepDateYes.setText("");
				editTextRepirCost.setText("");
				toggleButtonRepair.setChecked(true);
				llRepairYes.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
				llRepairNo.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, 0));
				textViewTimer.setText("Repair time");
				if (current < (leakItems.size() - 1)) {
					current++;
				}
				loadLeak(current);
			}
		}
	}

	// TIMER
	Runnable mUpdateTimeTask;

	@Override
	protected void onDestroy() {
		// a running repair timer would go on posting itself to the finished screen
		mHandler.removeCallbacks(mUpdateTimeTask);
		super.onDestroy();
	}
}// end of act
