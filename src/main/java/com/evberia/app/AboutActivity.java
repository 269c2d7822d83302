/*
 * Shows the app's name, its installed version name and the about text, one after the other, in the
 * shared text layout.
 */
package com.evberia.app;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_text);
		setTitle("ABOUT");
		// Stays empty if the package lookup fails, so the text then reads the name, a space, and
		// the about text after two newlines.
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		((TextView) findViewById(R.id.textViewText)).setText(getString(R.string.app_name)
				+ " " + version + "\n\n" + getString(R.string.about_text));
	}
}
