/*
 * Runs a leak survey screen where the leaks of one survey, named by the "id" extra, are viewed,
 * edited and saved one at a time. onCreate loads all stored leaks of that survey into leakItems
 * and shows the leak whose id getLeakIdMax returns, or the one passed as "lid". previous and next,
 * called from buttons or horizontal flings, step the leak id field by one and reload that leak
 * from leakItems. In edit mode, moving or ending first validates the fields and runs
 * InsertDataTask, which writes the leak through DatabaseLeaks, refreshes leakItems and then, by
 * act, finishes or moves. Camera photos go into a per-survey folder, are shrunk when over 1 MB and
 * are tracked in listImages.
 */
package com.evberia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.evberia.app.Support.ModelLeak;
import com.evberia.app.Support.SimpleGestureFilter;
import com.evberia.app.data.DatabaseLeaks;
import com.evberia.app.helper.API;
import com.evberia.app.helper.SpinAdapter;
import com.evberia.app.helper.SpinnerPressureItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LeakSurveyActivity extends Activity implements OnClickListener {
	Button buttonBack, buttonMoreLeakDetails, buttonPhoto, buttonVoice,
			buttonNxt, buttonPrv, buttonEnd, buttonEditLeak, buttonCancel;
	EditText editTextLeakDis, editTextMaterialDis, editTextRepDis,
			editTextRepirTime, editTextLeakId, editTextLocMicro, editTextdB;
	Spinner pressure;
	TextView textViewCom, textViewLoc, textViewCalms, textViewPreUnit;
	ToggleButton toggleButtonDefined;
	SharedPreferences appSharPrefs;

	String calmsIdS;
	LinearLayout llMoreLeakDetails;
	File photo;
	/**
	 * Request code for the camera intent; onActivityResult only handles results that carry this
	 * code.
	 */
	private static final int CAMERA_PIC_REQUEST = 5345;
	private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
	/**
	 * Full paths of the current leak's photos; its size drives the three-photo limit, the file
	 * name of the next photo and the photo button badge, and validateFields needs at least one
	 * entry.
	 */
	ArrayList<String> listImages = new ArrayList<String>();
	List<Long> listLeakId = new ArrayList<Long>();
	ProgressDialog progressdialog;
	boolean isMoreEnabled = false, isSaved = false, isAdvanced = false,
			isEditing = false;
	/**
	 * Position counter moved by previous, next and InsertDataTask; previous only acts while it is
	 * above 0.
	 */
	Long curr = 0l;
	int act = 2;// 0 == save and finish ,1 after previous call ,2 after next
				// call
	File photoDirectory;
	/**
	 * Set by createImageFile before the camera starts and read back in onActivityResult, so it is
	 * also kept in the saved instance state across activity recreation.
	 */
	private String mCurrentPhotoPath;

	private static final int SWIPE_MIN_DISTANCE = 150;
	private static final int SWIPE_MAX_OFF_PATH = 150;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;

	private Uri fileUri;
	private GestureDetector gestureDetector;
	private SimpleGestureFilter detector;

	/**
	 * Key passed to RecordSoundActivity for the current leak's recording; it gets a new timestamp
	 * each time the screen moves to another leak.
	 */
	String voice = "";
	List<ModelLeak> leakItems = new ArrayList<ModelLeak>();
	/**
	 * The pressure spinner's choices; loadLeakofLeakID looks up a stored pressure in this array to
	 * pick the spinner position.
	 */
	SpinnerPressureItem[] items;
	String title = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_leak_survey);

		// The survey id scopes the photo folder, the database queries and the "imgstoupload"
		// preference key.
		calmsIdS = getIntent().getStringExtra("id");

		try {

			String state = Environment.getExternalStorageState();
			// Photos are stored under <external storage>/Calms/<survey id>/leaks; when storage is
			// not mounted only a dialog is shown and photoDirectory stays null.
			if (state.equals(Environment.MEDIA_MOUNTED)) {
				String path = Environment.getExternalStorageDirectory() + "/"
						+ "Calms" + "/" + calmsIdS + "/leaks";

				photoDirectory = new File(path);
				if (!photoDirectory.exists()) {
					photoDirectory.mkdirs();
				}
			} else {

				new AlertDialog.Builder(this)
						.setMessage("External Storeage (SD Card) is required.\n\nCurrent state: "
								+ state)
						.setCancelable(true).create().show();
			}
		} catch (Exception e) {
			if (DEBUG) {
				Log.v("Error", "Can't create file to take picture!");
				e.printStackTrace();
			}
		}

		SharedPreferences sh = getApplicationContext().getSharedPreferences(
				"calms", Context.MODE_PRIVATE);
		// The unit is only a label shown next to each spinner value; the stored pressure is the
		// bare number.
		String unitPressure = sh.getString("unitPressure", "barg");
		textViewPreUnit = (TextView) findViewById(R.id.textViewPressueUnit);

		textViewPreUnit.setText(unitPressure);

		// Seventeen choices from 2.0 to 10.0 in steps of 0.5.
		items = new SpinnerPressureItem[] {
				new SpinnerPressureItem(2.0, "2.0", unitPressure),
				new SpinnerPressureItem(2.5, "2.5", unitPressure),
				new SpinnerPressureItem(3.0, "3.0", unitPressure),
				new SpinnerPressureItem(3.5, "3.5", unitPressure),
				new SpinnerPressureItem(4.0, "4.0", unitPressure),
				new SpinnerPressureItem(4.5, "4.5", unitPressure),
				new SpinnerPressureItem(5.0, "5.0", unitPressure),
				new SpinnerPressureItem(5.5, "5.5", unitPressure),
				new SpinnerPressureItem(6.0, "6.0", unitPressure),
				new SpinnerPressureItem(6.5, "6.5", unitPressure),
				new SpinnerPressureItem(7.0, "7.0", unitPressure),
				new SpinnerPressureItem(7.5, "7.5", unitPressure),
				new SpinnerPressureItem(8.0, "8.0", unitPressure),
				new SpinnerPressureItem(8.5, "8.5", unitPressure),
				new SpinnerPressureItem(9.0, "9.0", unitPressure),
				new SpinnerPressureItem(9.5, "9.5", unitPressure),
				new SpinnerPressureItem(10.0, "10.0", unitPressure)

		};

		final SpinAdapter adapter = new SpinAdapter<SpinnerPressureItem>(this,
				android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		pressure = (Spinner) findViewById(R.id.pressure);
		pressure.setAdapter(adapter);
		// Index 10 in the list above is 7.0, the default pressure before any stored leak is
		// loaded.
		pressure.setSelection(10);
		pressure.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {

				adapter.getItem(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// This listener only logs swipes on llMain; moving between leaks by swipe goes through
		// gestureDetector in dispatchTouchEvent.
		ActivitySwipeDetector activitySwipeDetector = new ActivitySwipeDetector(
				LeakSurveyActivity.this);

		gestureDetector = new GestureDetector(new SwipeDetector());
		LinearLayout llMain = (LinearLayout) findViewById(R.id.llMain);
		llMain.setOnTouchListener(activitySwipeDetector);
		// Must run before setThisPref and retriveThisPref, which use appSharPrefs.
		firstRunPreferences();

		// Clears the voice flag so the voice button badge in onResume starts as not recorded.
		setThisPref("voice", "");

		llMoreLeakDetails = (LinearLayout) findViewById(R.id.llmoreDescription);
		llMoreLeakDetails.setVisibility(LinearLayout.INVISIBLE);

		buttonMoreLeakDetails = (Button) findViewById(R.id.buttonMoreLeakDetails);
		buttonEnd = (Button) findViewById(R.id.buttonEnd);
		buttonNxt = (Button) findViewById(R.id.buttonNextLeak);
		buttonPrv = (Button) findViewById(R.id.buttonPrevLeak);
		buttonPhoto = (Button) findViewById(R.id.buttonTakePhotos);
		buttonVoice = (Button) findViewById(R.id.buttonVoiceRecording);
		buttonBack = (Button) findViewById(R.id.buttonBack);
		buttonEditLeak = (Button) findViewById(R.id.buttonEditLeak);
		buttonCancel = (Button) findViewById(R.id.buttonCancel);

		title = getIntent().getStringExtra("tit");
		buttonMoreLeakDetails.setOnClickListener(this);
		buttonPhoto.setOnClickListener(this);
		buttonPrv.setOnClickListener(this);
		buttonNxt.setOnClickListener(this);
		buttonEnd.setOnClickListener(this);
		buttonVoice.setOnClickListener(this);
		buttonEditLeak.setOnClickListener(this);
		buttonCancel.setOnClickListener(this);
		buttonBack.setOnClickListener(this);

		// The extra-details panel starts collapsed with zero height as well as invisible, so it
		// takes no room in the layout.
		llMoreLeakDetails.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0));

		textViewCom = (TextView) findViewById(R.id.textViewCompany);
		textViewLoc = (TextView) findViewById(R.id.textViewLocation);
		textViewCalms = (TextView) findViewById(R.id.textViewCalms);

		setTitle("LEAK SURVEY " + getIntent().getStringExtra("tit"));
		isAdvanced = getIntent().getBooleanExtra("adv", false);
		isFromPreview = getIntent().getBooleanExtra("prv", false);

		editTextLeakId = (EditText) findViewById(R.id.editTextLeakId);
		editTextdB = (EditText) findViewById(R.id.editTextdB);
		editTextLocMicro = (EditText) findViewById(R.id.editTextMicroLocation);

		editTextMaterialDis = (EditText) findViewById(R.id.editTextMaterialDescription);
		editTextLeakDis = (EditText) findViewById(R.id.editTextLeakDescription);
		editTextRepDis = (EditText) findViewById(R.id.editTextRepairDescription);
		editTextRepirTime = (EditText) findViewById(R.id.editTextRepairTime);
		toggleButtonDefined = (ToggleButton) findViewById(R.id.toggleButtonLeakDefined);

		buttonPrv.setEnabled(true);

		DatabaseLeaks entry = new DatabaseLeaks(this);
		entry.open();
		// curr and the leak id field start from this value; a "lid" extra below replaces curr, and
		// if no stored leak matches, the field keeps this value.
		curr = entry.getLeakIdMax(calmsIdS);

		// leakItems is the in-memory copy that loadLeakofLeakID searches; it is reloaded only here
		// and after each save.
		leakItems = entry.getAllItemsFromDbForJSON(calmsIdS);
		entry.close();

		editTextLeakId.setText("" + curr);
		voice = "" + System.currentTimeMillis();
		if (getIntent().getLongExtra("lid", -1) != -1) {
			curr = getIntent().getLongExtra("lid", -1);
			if (DEBUG) {
				Log.e(" leak", "" + curr);
			}
		}
		// Loading also disables all input fields, so the screen opens read-only until Edit is
		// pressed.
		loadLeakofLeakID(curr);

		editTextdB.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// keep dB within 0..100
				if (!editTextdB.getText().toString().trim().equals("")) {
					// Example: typing 150 makes a = 150 and the text is replaced by "100"; the
					// replacement fires this listener again, and 100 passes unchanged.
					int a = Integer
							.parseInt(editTextdB.getText().toString().trim());

					if (a < 0) {
						editTextdB.setText("0");
					}
					if (a > 100) {
						editTextdB.setText("100");
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_leak_repair, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean b = false;
		switch (item.getItemId()) {
		// The back menu item closes the screen without saving.
		case R.id.menu_back:
			finish();
			b = true;
			break;
		default:
			b = super.onOptionsItemSelected(item);
		}
		return b;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonBack:
			finish();
			break;
		case R.id.buttonEditLeak:
			// Edit mode swaps the Edit button for Cancel and enables the fields; from now on
			// previous, next and End save before acting.
			buttonEditLeak.setVisibility(Button.GONE);
			buttonCancel.setVisibility(Button.VISIBLE);
			isEditing = true;
			setFieldsEditable(true);

			break;

		case R.id.buttonPrevLeak:
			previous();

			break;

		case R.id.buttonEnd:

			// Outside edit mode End just closes; in edit mode it closes only after InsertDataTask
			// succeeds, because act 0 tells onPostExecute to finish.
			if (isEditing) {
				if (validateFields()) {
					act = 0;
					if (DEBUG) {
						Log.e("leakdebug", "in end");
					}
					InsertDataTask task = new InsertDataTask();
					task.execute();
				}
			} else {
				finish();
			}
			break;

		case R.id.buttonNextLeak:

			next();

			break;

		case R.id.buttonCancel:

			AlertDialog alert = new AlertDialog.Builder(LeakSurveyActivity.this)
					.create();
			alert.setTitle("Alert");
			// Yes only leaves edit mode and disables the fields; whatever was typed stays in the
			// views until another leak is loaded.
			alert.setMessage("Are you sure you want to cancel?");
			alert.setCancelable(false);

			alert.setButton(AlertDialog.BUTTON_POSITIVE, "Yes",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int buttonId) {
							buttonEditLeak.setVisibility(Button.VISIBLE);
							buttonCancel.setVisibility(Button.GONE);
							isEditing = false;
							setFieldsEditable(false);
						}
					});
			alert.setButton(AlertDialog.BUTTON_NEGATIVE, "No",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int buttonId) {

						}
					});
			alert.setIcon(android.R.drawable.ic_dialog_alert);
			alert.show();

			break;

		case R.id.buttonMoreLeakDetails:

			// The panel only opens for surveys started with the "adv" extra set to true;
			// collapsing it sets the button badge to btn_yok only when all four extra fields hold
			// text.
			if (!isMoreEnabled) {
				if (isAdvanced) {

					llMoreLeakDetails.setVisibility(LinearLayout.VISIBLE);

					llMoreLeakDetails
							.setLayoutParams(new LinearLayout.LayoutParams(
									ViewGroup.LayoutParams.MATCH_PARENT,
									ViewGroup.LayoutParams.WRAP_CONTENT));
					isMoreEnabled = true;

				} else {
					Toast.makeText(LeakSurveyActivity.this, "NOT ADVANCED",
							Toast.LENGTH_SHORT).show();
				}

			} else {
				llMoreLeakDetails.setVisibility(LinearLayout.INVISIBLE);
				llMoreLeakDetails
						.setLayoutParams(new LinearLayout.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT, 0));

				isMoreEnabled = false;
				if ((editTextLeakDis.getText().toString().trim().equals(""))
						|| (editTextMaterialDis.getText().toString().trim()
								.equals(""))
						|| (editTextRepDis.getText().toString().trim()
								.equals(""))
						|| (editTextRepirTime.getText().toString().trim()
								.equals(""))) {

					buttonMoreLeakDetails.setBackgroundResource(R.drawable.btn_y);

				} else {
					buttonMoreLeakDetails.setBackgroundResource(R.drawable.btn_yok);
				}
			}
			break;

		case R.id.buttonTakePhotos:

			// At most three photos per leak: with sizes 0, 1 and 2 a new photo is allowed, at 3 it
			// is refused.
			if (listImages.size() > 2) {
				Toast.makeText(LeakSurveyActivity.this, "3 photos already taken", Toast.LENGTH_SHORT).show();
			} else {
				try {
					String leakid = editTextLeakId.getText().toString().trim();

					if (leakid.equals("")) {
						Toast.makeText(LeakSurveyActivity.this,
								"Please set leakid first", Toast.LENGTH_SHORT)
								.show();
					} else {

						// The file is named from the leak id and the current photo count, and its
						// path is saved in mCurrentPhotoPath for onActivityResult.
						File photo = createImageFile(calmsIdS, leakid);
						Intent cameraIntent = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);
						cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
								Uri.fromFile(photo));
						startActivityForResult(cameraIntent, CAMERA_PIC_REQUEST);

					}

				} catch (Exception e) {
					Toast.makeText(LeakSurveyActivity.this, "Can't start camera",
							Toast.LENGTH_SHORT).show();
				}

			}
			break;

		case R.id.buttonVoiceRecording:
			Toast.makeText(LeakSurveyActivity.this, "voice", Toast.LENGTH_SHORT)
					.show();

			// The voice key is passed as the "lid" extra; a new timestamp is made only if voice is
			// empty.
			Intent intent = new Intent(this, RecordSoundActivity.class);
			if (voice.equals("")) {
				voice = "" + System.currentTimeMillis();
			}
			intent.putExtra("lid", voice);

			startActivity(intent);

			break;

		}
	}

	private File createImageFile(String calmsid, String leakid)
			throws IOException {

		// Example: leak id "7" with one photo already taken gives "71", so the file is 71.jpg in
		// photoDirectory.
		String filename = leakid + listImages.size();

		File image = new File(photoDirectory, filename + ".jpg");
		mCurrentPhotoPath = image.getAbsolutePath();

		return image;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The photo paths and the path of a photo being taken are saved with a flag. On restore, the
		// list is cleared when the flag says there were none.
		outState.putStringArrayList("listImages", listImages);
		outState.putString("mCurrentPhotoPath", mCurrentPhotoPath);
		if (listImages.size() > 0) {
			outState.putBoolean("hasImage", true);
		} else {
			outState.putBoolean("hasImage", false);
		}

	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState == null) {

		} else {
			// Both values are written in onSaveInstanceState, so they exist whenever this bundle
			// came from this activity.
			listImages = savedInstanceState.getStringArrayList("listImages");
			mCurrentPhotoPath = savedInstanceState.getString("mCurrentPhotoPath");
			if (!savedInstanceState.getBoolean("hasImage")) {
				listImages.clear();
			}

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case CAMERA_PIC_REQUEST:
			// A cancelled capture adds nothing; a successful one always adds mCurrentPhotoPath to
			// listImages, resized or not.
			if (resultCode == Activity.RESULT_OK) {

				int SIZE_LIMIT_1MB = 1048576;

				File mFile = new File(mCurrentPhotoPath);
				// Photos of 1 MB (1048576 bytes) or less are kept as the camera wrote them; larger
				// ones are decoded smaller, rotated upright and written back over the same file.
				if (mFile.length() > SIZE_LIMIT_1MB) {

					Matrix matrix = new Matrix();
					int orientation;
					try {
						ExifInterface exif = new ExifInterface(mCurrentPhotoPath);
						orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
								ExifInterface.ORIENTATION_NORMAL);
						// The EXIF rotation is applied to the pixels, so the re-encoded picture is
						// upright by itself; when the EXIF data can't be read the matrix stays
						// identity.
						matrix.postRotate(exifOrientationToDegrees(orientation));
					} catch (IOException e1) {
						e1.printStackTrace();
					}

					BitmapFactory.Options bounds = new BitmapFactory.Options();
					bounds.inPurgeable = true;
					bounds.inSampleSize = 2;
					bounds.inPreferredConfig = Bitmap.Config.ARGB_8888;

					// downsample more on each pass until the re-encoded photo fits under the limit
					for (int i = 1; i <= 4; i++) {
						FileOutputStream out = null;
						// The factor is multiplied by the loop counter each pass, so the requested
						// sample sizes are 2, 4, 12 and 48.
						bounds.inSampleSize = bounds.inSampleSize * i;
						try {
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							Bitmap bitmap = BitmapFactory.decodeFile(mCurrentPhotoPath, bounds);
							bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
									bitmap.getHeight(), matrix, true);
							bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
							baos.close();

							// The JPEG is first encoded in memory; the file is overwritten only
							// when that encoding is under the limit, and the loop then stops. If
							// no pass fits, the original file stays.
							if (baos.size() < SIZE_LIMIT_1MB) {
								try {
									out = new FileOutputStream(mCurrentPhotoPath);
									bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
									bitmap.recycle();
								} catch (FileNotFoundException e) {
									e.printStackTrace();
								} finally {
									try {
										if (out != null) {
											out.close();
										}
									} catch (IOException ignored) {
									}
								}
								break;
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}

				listImages.add(mCurrentPhotoPath);

			}
			break;

		}

	}

	private static float exifOrientationToDegrees(int exifOrientation) {
		// Only the three plain rotations map to degrees; every other EXIF value, flipped or
		// undefined ones included, gives 0 and leaves the picture unrotated.
		if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
			return 90;
		} else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
			return 180;
		} else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
			return 270;
		}
		return 0;

	}

	public boolean validateFields() {
		boolean b = false;
		// Checks run in order: leak id, dB, micro location, at least one photo; only the first
		// failure is reported and the method returns false unless all pass.
		if (editTextLeakId.getText().toString().trim().equals("")) {
			Toast.makeText(LeakSurveyActivity.this, "Leakid Empty , Can't save!",Toast.LENGTH_SHORT).show();
		} else {
			if (!isFromPreview) {

			}
			if (editTextdB.getText().toString().trim().equals("")) {
				Toast.makeText(LeakSurveyActivity.this, "dB Empty , Can't save!",Toast.LENGTH_SHORT).show();
			}

			else if (editTextLocMicro.getText().toString().trim().equals("")) {
				Toast.makeText(LeakSurveyActivity.this,
						"Micro loation Empty , Can't save!", Toast.LENGTH_SHORT)
						.show();
			}

			else if (listImages.size() < 1) {
				Toast.makeText(LeakSurveyActivity.this, "Take one image!",Toast.LENGTH_SHORT).show();

			} else {
				b = true;
			}
		}

		return b;
	}

	boolean isFromPreview = false;

	@Override
	protected void onResume() {
		super.onResume();

		// The photo badge shows the count, btn_yok1 to btn_yok3 for one to three photos; this runs
		// again when the camera activity returns.
		if (listImages.size() > 0) {
			buttonPhoto.setBackgroundResource(R.drawable.btn_yok);
			if (listImages.size() == 1) {
				buttonPhoto.setBackgroundResource(R.drawable.btn_yok1);
			}
			if (listImages.size() == 2) {
				buttonPhoto.setBackgroundResource(R.drawable.btn_yok2);
			}
			if (listImages.size() == 3) {
				buttonPhoto.setBackgroundResource(R.drawable.btn_yok3);
			}
		} else {
			buttonPhoto.setBackgroundResource(R.drawable.btn_y);
		}
		// The voice badge follows the "voice" preference, which this class clears on load and on
		// every move to another leak.
		if (!retriveThisPref("voice").equals("")) {
			buttonVoice.setBackgroundResource(R.drawable.btn_yok);
		} else {
			buttonVoice.setBackgroundResource(R.drawable.btn_y);
		}
	}

	public void firstRunPreferences() {
		appSharPrefs = getApplicationContext().getSharedPreferences("calms",
				Context.MODE_PRIVATE);
	}

	public String retriveThisPref(String n) {
		// Missing keys read as "", which onResume treats as no recording.
		return appSharPrefs.getString(n, "");
	}

	public void setThisPref(String n, String v) {
		SharedPreferences.Editor prefsPrivateEditor = appSharPrefs.edit();
		prefsPrivateEditor.putString(n, v);
		// commit writes synchronously, so a value set from InsertDataTask's background thread is
		// stored before the task returns.
		prefsPrivateEditor.commit();
	}

	private class SwipeDetector extends SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			boolean result = false;
			// A fling that drifts more than 150 px vertically is ignored; otherwise it needs more
			// than 150 px of horizontal travel and over 200 px/s horizontal speed.
			if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
				return false;
			} else {
				// Example: start x 400, end x 200, vertical drift 30, velocityX -800 is a leftward
				// fling and calls next; the mirror case calls previous.
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					next();
					result = true;
				} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					previous();
					result = true;
				}
			}
			return result;
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch on the screen goes through the gesture detector first; when it reports a
		// handled fling, the views below do not get that event.
		if (gestureDetector != null && gestureDetector.onTouchEvent(ev)) {

			return true;
		} else {
			return super.dispatchTouchEvent(ev);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	private class InsertDataTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... parms) {

			// Any failure while reading fields or writing to the database is logged and returned as
			// "error"; onPostExecute then tells the user and skips the act step.
			try {
				Long leakId;
				int dB;
				Double pressureS;
				String location, mMaterialDescription, mLeakDescription, mRepairDescription;
				int mRepairTime;

				leakId = Long.parseLong(editTextLeakId.getText().toString()
						.trim());
				// Empty dB and repair time are stored as 0; a non-numeric leak id makes parseLong
				// throw, which ends in the "error" result.
				dB = 0;
				pressureS = 0.0;
				if (!editTextdB.getText().toString().trim().equals("")) {
					dB = Integer.parseInt(editTextdB.getText().toString()
							.trim());

				}
				SpinnerPressureItem swi = (SpinnerPressureItem) pressure
						.getSelectedItem();

				pressureS = swi.getValue();
				if (DEBUG) {
					Log.i("leakdebug", "pressure : " + pressureS);
				}

				location = editTextLocMicro.getText().toString().trim();

				mMaterialDescription = editTextMaterialDis.getText().toString()
						.trim();

				mLeakDescription = editTextLeakDis.getText().toString().trim();

				mRepairDescription = editTextRepDis.getText().toString().trim();

				mRepairTime = 0;
				if (!editTextRepirTime.getText().toString().trim().equals("")) {
					mRepairTime = Integer.parseInt(editTextRepirTime.getText()
							.toString().trim());

				}
				String img = "";
				String imgstoupload = retriveThisPref("imgstoupload"
						+ calmsIdS);
				for (int i = 0; i < listImages.size(); i++) {
					String pathname = listImages.get(i);

					// Example: for a path ending in /70.jpg, img_num is "70"; two photos 70 and 71
					// give img "70_71_", the format loadLeakofLeakID splits.
					String[] patharray = pathname.split("/");
					String img_num = patharray[patharray.length - 1].replace(
							".jpg", "");

					if (DEBUG) {
						Log.i("leakdebug", "img_num : " + img_num);
					}

					img = img + img_num + "_";
					// The full file names are appended to the survey's "imgstoupload" preference
					// value, so the value grows with every save of this survey.
					imgstoupload = imgstoupload
							+ patharray[patharray.length - 1] + "_";
				}
				if (DEBUG) {
					Log.i("leakdebug", "imgstouploadstring :" + imgstoupload);
				}
				setThisPref("imgstoupload" + calmsIdS, imgstoupload);

				ModelLeak ml = new ModelLeak();
				ml.leakId = leakId;
				ml.dB = dB;
				ml.pressure = pressureS;
				ml.location = location;
				ml.materialDescription = mMaterialDescription;
				ml.leakDescription = mLeakDescription;
				ml.repairDescription = mRepairDescription;
				ml.repairTime = mRepairTime;
				ml.defined = toggleButtonDefined.isChecked();
				ml.voiceS = voice;

				DatabaseLeaks entry = new DatabaseLeaks(LeakSurveyActivity.this);
				entry.open();

				// Photos are stored by number only through img; loadLeakofLeakID later turns each
				// number back into a path.
				entry.createLeakSurvey(ml, calmsIdS, img);
				if (DEBUG) {
					Log.e("after", "insert into db");
				}
				// The list is refreshed before the screen moves, so loading the neighbouring leak
				// afterwards sees this save.
				leakItems = entry.getAllItemsFromDbForJSON(calmsIdS);
				entry.close();

				listLeakId.add(leakId);

			} catch (Exception e) {
				e.printStackTrace();
				return "error";
			}
			return " ";
		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
			// The dialog is modal while the task runs and is dismissed first thing in
			// onPostExecute, on success or error.
			progressdialog = ProgressDialog.show(LeakSurveyActivity.this, "",
					"Saving", true);
		}

		@Override
		protected void onPostExecute(String result) {
			progressdialog.dismiss();
			if (result.equals("error")) {
				Toast.makeText(LeakSurveyActivity.this, "Data not saved!",Toast.LENGTH_SHORT).show();
				return;
			}

			// act was set just before execute by End (0), previous (1) or next (2).
			if (act == 0) {
				Toast.makeText(LeakSurveyActivity.this, "Data Saved.",Toast.LENGTH_SHORT).show();

				finish();
			} else if (act == 1) {
				// For act 1, curr goes down before the reload, where previous moves it after the
				// reload; the screen then shows leak id field value minus 1, e.g. 5 becomes 4.
				curr--;
				if (curr < 1) {
					buttonPrv.setEnabled(false);
				}
				editTextLeakId.setText(""
						+ ((Integer.parseInt(editTextLeakId.getText()
								.toString().trim()) - 1)));
				editTextdB.setText("");
				editTextLocMicro.setText("");
				editTextMaterialDis.setText("");
				editTextLeakDis.setText("");
				editTextRepDis.setText("");
				editTextRepirTime.setText("");
				toggleButtonDefined.setChecked(false);
				editTextLeakId.requestFocus();
				voice = "" + System.currentTimeMillis();
				isMoreEnabled = false;
				buttonMoreLeakDetails.setBackgroundResource(R.drawable.btn_y);

				setThisPref("voice", "");

				llMoreLeakDetails
						.setLayoutParams(new LinearLayout.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT, 0));
				// A fresh list means the photos just saved are not carried over; loadLeakofLeakID
				// then fills it from the leak being shown.
				listImages = new ArrayList<String>();
				loadLeakofLeakID(Long.parseLong(editTextLeakId.getText()
						.toString().trim()));

			} else if (act == 2) {
				// For act 2, the leak id field goes up by one, e.g. 5 becomes 6, and the fields
				// are cleared so a leak with no record shows empty.
				curr++;
				if (curr > 0) {
					buttonPrv.setEnabled(true);
				}
				editTextLeakId.setText(""
						+ (Integer.parseInt(editTextLeakId.getText()
								.toString().trim()) + 1));
				editTextdB.setText("");
				editTextLocMicro.setText("");
				editTextMaterialDis.setText("");
				editTextLeakDis.setText("");
				editTextRepDis.setText("");
				editTextRepirTime.setText("");
				toggleButtonDefined.setChecked(false);
				editTextLeakId.requestFocus();
				voice = "" + System.currentTimeMillis();
				isMoreEnabled = false;
				buttonMoreLeakDetails.setBackgroundResource(R.drawable.btn_y);

				setThisPref("voice", "");

				llMoreLeakDetails
						.setLayoutParams(new LinearLayout.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT, 0));
				listImages = new ArrayList<String>();
				loadLeakofLeakID(Long.parseLong(editTextLeakId.getText()
						.toString().trim()));

			}

		}
	}

	private File createTemporaryFile(String part, String ext) throws Exception {
		File tempDir = Environment.getExternalStorageDirectory();
		tempDir = new File(tempDir.getAbsolutePath() + "/.temp/");
		if (!tempDir.exists()) {
			tempDir.mkdir();
		}
		return File.createTempFile(part, ext, tempDir);
	}

	protected void previous() {
		// Moving back stops at curr 0; in edit mode the current leak is saved first and
		// InsertDataTask does the move on success.
		if (curr > 0) {
			if (isEditing) {
				if (validateFields()) {
					act = 1;
					InsertDataTask task = new InsertDataTask();
					task.execute();
				}
			} else {
				// Fields are cleared before loading so that a leak id with no stored record shows
				// as empty rather than keeping the previous leak's values.
				editTextLeakId.setText(""
						+ ((Integer.parseInt(editTextLeakId.getText()
								.toString().trim()) - 1)));
				editTextdB.setText("");
				editTextLocMicro.setText("");
				editTextMaterialDis.setText("");
				editTextLeakDis.setText("");
				editTextRepDis.setText("");
				editTextRepirTime.setText("");
				toggleButtonDefined.setChecked(false);
				editTextLeakId.requestFocus();
				voice = "" + System.currentTimeMillis();
				isMoreEnabled = false;
				buttonMoreLeakDetails.setBackgroundResource(R.drawable.btn_y);

				setThisPref("voice", "");

				llMoreLeakDetails
						.setLayoutParams(new LinearLayout.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT, 0));

				loadLeakofLeakID(Long.parseLong(editTextLeakId.getText()
						.toString().trim()));

				curr--;
			}
		}
	}

	protected void next() {
		// Moving forward has no upper bound: leak ids past the stored ones show as empty new
		// leaks.
		if (isEditing) {
			if (validateFields()) {
				act = 2;
				InsertDataTask task = new InsertDataTask();
				task.execute();
			}
		} else {
			editTextLeakId.setText(""
					+ ((Integer.parseInt(editTextLeakId.getText().toString()
							.trim()) + 1)));
			editTextdB.setText("");
			editTextLocMicro.setText("");
			editTextMaterialDis.setText("");
			editTextLeakDis.setText("");
			editTextRepDis.setText("");
			editTextRepirTime.setText("");
			toggleButtonDefined.setChecked(false);
			editTextLeakId.requestFocus();
			voice = "" + System.currentTimeMillis();
			isMoreEnabled = false;
			buttonMoreLeakDetails.setBackgroundResource(R.drawable.btn_y);

			setThisPref("voice", "");

			llMoreLeakDetails
					.setLayoutParams(new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, 0));
			loadLeakofLeakID(Long.parseLong(editTextLeakId.getText().toString()
					.trim()));
			curr++;
		}
	}

	boolean DEBUG = true;

	void loadLeakofLeakID(Long lid) {
		// a leak shows its own photos only, none when it has no record
		listImages = new ArrayList<String>();

		// Previous is disabled at leak id 0 and enabled for any other id.
		if (lid == 0) {
			buttonPrv.setEnabled(false);
		} else {
			buttonPrv.setEnabled(true);
		}

		for (int i = 0; i < leakItems.size(); i++) {

			if (lid.equals(leakItems.get(i).leakId)) {

				double press = leakItems.get(i).pressure;

				for (int j = 0; j < items.length; j++) {
					// The stored pressure must equal one of the spinner values exactly; if none
					// matches, the spinner keeps its current selection.
					if (items[j].getValue() == press) {
						pressure.setSelection(j);
						break;
					}
				}

				editTextLeakId.setText("" + leakItems.get(i).leakId);
				editTextdB.setText("" + leakItems.get(i).dB);
				editTextLocMicro.setText("" + leakItems.get(i).location);

				editTextMaterialDis.setText(""
						+ leakItems.get(i).materialDescription);
				editTextLeakDis.setText("" + leakItems.get(i).leakDescription);
				editTextRepDis
						.setText("" + leakItems.get(i).repairDescription);
				editTextRepirTime.setText("" + leakItems.get(i).repairTime);

				if (leakItems.get(i).defined != null) {
					toggleButtonDefined.setChecked(leakItems.get(i).defined);
				} else {
					toggleButtonDefined.setChecked(false);
				}

				listImages = new ArrayList<String>();

				// split drops trailing empty strings, so "70_71_" gives ["70","71"]. An empty
				// imageS gives [""], which the trim check below treats as no image. Each name is
				// turned into a path.
				String[] splittedImg = leakItems.get(i).imageS.split("_");

				for (int n = 0; n < splittedImg.length; n++) {
					if (splittedImg[n].trim().equals("")) {

					} else {
						try {
							// Each photo is looked up first in the media folder under API.SDCARD,
							// then in this survey's photo folder; a name found in neither is left
							// out.
							String path = API.SDCARD
									+ getResources().getString(
											R.string.media_path) + "/"
									+ splittedImg[n] + ".jpg";

							if (DEBUG) {
								Log.i("imagepath1", path);
							}
							File imfile = new File(path);

							if (imfile.exists()) {

								listImages.add(path);
							} else {
								path = photoDirectory.getAbsolutePath() + "/"
										+ splittedImg[n] + ".jpg";
								if (DEBUG) {
									Log.i("imagepath2", path);
								}
								imfile = new File(path);

								if (imfile.exists()) {

									listImages.add(path);
								}
							}

						} catch (Exception e) {
						}

					}
				}

				// This badge only tells some from none; onResume later sets the count-specific
				// badge.
				if (listImages.size() > 0) {
					buttonPhoto.setBackgroundResource(R.drawable.btn_yok);
				} else {
					buttonPhoto.setBackgroundResource(R.drawable.btn_y);
				}
			}
		}
		// Any load, including the one after a save, ends with the fields disabled.
		setFieldsEditable(false);
	}

	void setFieldsEditable(boolean opt) {

		// Edit and Cancel are not toggled here; onClick and the cancel dialog switch them.
		editTextLeakId.setEnabled(opt);
		editTextdB.setEnabled(opt);
		pressure.setEnabled(opt);
		editTextLocMicro.setEnabled(opt);
		editTextMaterialDis.setEnabled(opt);
		editTextLeakDis.setEnabled(opt);
		editTextRepDis.setEnabled(opt);
		editTextRepirTime.setEnabled(opt);
		buttonMoreLeakDetails.setEnabled(opt);
		buttonVoice.setEnabled(opt);
		buttonPhoto.setEnabled(opt);
		toggleButtonDefined.setEnabled(opt);
	}

	/**
	 * Records where a touch on llMain went down and came up and logs the direction; its four
	 * handlers only write to the log.
	 */
	public class ActivitySwipeDetector implements OnTouchListener {

		private Activity activity;
		static final String logTag = "ActivitySwipeDetector";
		static final int MIN_DISTANCE = 100;
		private float downX, downY, upX, upY;

		public ActivitySwipeDetector(Activity activity) {
			this.activity = activity;
		}

		public void onRightToLeftSwipe() {
			Log.i(logTag, "RightToLeftSwipe!");
		}

		public void onLeftToRightSwipe() {
			Log.i(logTag, "LeftToRightSwipe!");
		}

		public void onTopToBottomSwipe() {
			Log.i(logTag, "onTopToBottomSwipe!");
		}

		public void onBottomToTopSwipe() {
			Log.i(logTag, "onBottomToTopSwipe!");
		}

		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			// Returning true on DOWN makes the view send the matching UP to this listener.
			case MotionEvent.ACTION_DOWN: {
				downX = event.getX();
				downY = event.getY();
				return true;
			}
			case MotionEvent.ACTION_UP: {
				upX = event.getX();
				upY = event.getY();

				float deltaX = downX - upX;
				float deltaY = downY - upY;

				// swipe horizontal?
				if (Math.abs(deltaX) > MIN_DISTANCE) {
					// left or right
					if (deltaX < 0) {
						this.onLeftToRightSwipe();
						return true;
					}
					if (deltaX > 0) {
						this.onRightToLeftSwipe();
						return true;
					}
				} else {
					Log.i(logTag, "Swipe was only " + Math.abs(deltaX)
							+ " long, need at least " + MIN_DISTANCE);
				}

				// swipe vertical?
				if (Math.abs(deltaY) > MIN_DISTANCE) {
					// top or down
					if (deltaY < 0) {
						this.onTopToBottomSwipe();
						return true;
					}
					if (deltaY > 0) {
						this.onBottomToTopSwipe();
						return true;
					}
				} else {
					Log.i(logTag, "Swipe was only " + Math.abs(deltaX)
							+ " long, need at least " + MIN_DISTANCE);
					return true;
				}

				return true;
			}
			}
			return false;
		}

	}

}
