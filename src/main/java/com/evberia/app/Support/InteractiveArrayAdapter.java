package com.evberia.app.Support;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * One row per CALMS text ("ID: title", company and location on three lines); taps go to the
 * ListView's item listener.
 */
public class InteractiveArrayAdapter extends ArrayAdapter<String> {

	public InteractiveArrayAdapter(Context context, List<String> values) {
		super(context, android.R.layout.simple_list_item_1, values);
	}
}
