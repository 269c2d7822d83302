/*
 * Lets a spinner show each item's getLabel text in place of toString. Both the closed spinner and
 * its drop-down rows go through one method.
 */
package com.evberia.app.helper;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Shows each item's label, in the spinner and in its drop-down.
 */
public class SpinAdapter<T extends SpinnerItem> extends ArrayAdapter<T> {

	public SpinAdapter(Context context, int textViewResourceId, T[] values) {
		super(context, textViewResourceId, values);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// ArrayAdapter builds or recycles the row from the resource and fills it from toString.
		// label then overwrites that text.
		return label(super.getView(position, convertView, parent), position);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return label(super.getDropDownView(position, convertView, parent), position);
	}

	/**
	 * The row resource's root must be a TextView, or the cast fails.
	 */
	private View label(View view, int position) {
		((TextView) view).setText(getItem(position).getLabel());
		return view;
	}
}
