package com.evberia.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * The items of its adapter in one horizontal row; a tap reports its position to the item click
 * listener.
 */
@SuppressWarnings("deprecation")
public class HorizontalListView extends Gallery {

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
