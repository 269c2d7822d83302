/*
 * Records one voice note from the microphone to a file named after the leak id it gets in the
 * start intent. Record builds, prepares and starts a MediaRecorder kept in a field. Stop finishes
 * it, stores the leak id under "voice" in the "calms" preferences, and closes the screen. The
 * recorder field is non-null only while a recording runs, and both buttons branch on it.
 */
package com.evberia.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.evberia.app.helper.API;

import java.io.IOException;

public class RecordSoundActivity extends Activity implements View.OnClickListener {

	Button buttonRecord, buttonStop;
	MediaRecorder recorder;
	SharedPreferences appSharPrefs;
	String lid, filename;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record_sound);
		firstRunPreferences();
		// The id that names both the output file and the title, so the note is found again by this
		// id.
		lid = getIntent().getStringExtra("lid");
		// The path the preview list, its voice player and the sync read back.
		filename = API.SDCARD + getString(R.string.media_path) + "/" + lid + ".mp3";
		setTitle("VOICE NOTE " + lid);
		buttonRecord = (Button) findViewById(R.id.buttonRecord);
		buttonStop = (Button) findViewById(R.id.buttonStop);
		buttonRecord.setOnClickListener(this);
		buttonStop.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonRecord:
			// A second Record tap while recording does nothing, so one screen never opens two
			// recorders on the same file.
			if (recorder == null) {
				recorder = new MediaRecorder();
				recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
				recorder.setOutputFile(filename);
				try {
					recorder.prepare();
					recorder.start();
					Toast.makeText(this, "Recording...", Toast.LENGTH_SHORT).show();
				} catch (IOException e) {
					// Released and cleared on failure, so the next Record starts afresh and Stop
					// reports "Nothing recorded".
					recorder.release();
					recorder = null;
					Toast.makeText(this, "Recording failed", Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case R.id.buttonStop:
			if (recorder == null) {
				Toast.makeText(this, "Nothing recorded", Toast.LENGTH_SHORT).show();
			} else {
				// Stop, release, then clear, so the file is complete before the id is stored and
				// the screen closes.
				recorder.stop();
				recorder.release();
				recorder = null;
				// The survey screen reads "voice" back from these preferences; it stays unset when
				// nothing was recorded.
				setThisPref("voice", lid);
				Toast.makeText(this, "Voice saved", Toast.LENGTH_SHORT).show();
				finish();
			}
			break;
		}
	}

	/**
	 * Must run before setThisPref; onCreate calls it first.
	 */
	public void firstRunPreferences() {
		appSharPrefs = getApplicationContext().getSharedPreferences("calms",
				Context.MODE_PRIVATE);
	}

	public void setThisPref(String n, String v) {
		SharedPreferences.Editor edit = appSharPrefs.edit();
		edit.putString(n, v);
		// commit writes synchronously, so the value is stored before finish returns to the caller.
		edit.commit();
	}
}
