package com.evberia.app.Support;

import android.graphics.BitmapFactory;
import android.widget.ImageView;

/**
 * Shows a JPEG from external storage in an ImageView, decoded no larger than the view needs.
 */
public class SDImageLoader {

	public void load(String path, ImageView view) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// The view's fixed size from its layout; 0 or less (wrap or match) keeps the full size.
		int size = Math.max(view.getLayoutParams().width, view.getLayoutParams().height);
		options.inSampleSize = 1;
		while (size > 0 && options.outWidth / (options.inSampleSize * 2) >= size
				&& options.outHeight / (options.inSampleSize * 2) >= size) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		view.setImageBitmap(BitmapFactory.decodeFile(path, options));
	}
}
