/*
 * Shows the help text in the same text layout that the about screen uses.
 */
package com.evberia.app;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class HelpActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_text);
		setTitle("HELP");
		((TextView) findViewById(R.id.textViewText)).setText(R.string.help_text);
	}
}
