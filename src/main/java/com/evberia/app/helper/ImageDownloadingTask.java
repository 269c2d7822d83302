/*
 * Downloads one leak image on a background thread, decodes it to a bitmap and writes it back out
 * as a JPEG under external storage. On success it asks the owning ImageActivity to refresh its
 * list. onPreExecute fetches the notification manager on the UI thread. doInBackground reports
 * "success" or "failed", and onPostExecute checks that string.
 */
package com.evberia.app.helper;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.evberia.app.ImageActivity;
import com.evberia.app.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageDownloadingTask extends AsyncTask<String, Integer, String> {

	Context context;
	NotificationManager nm;
	String imagename, imagepath;
	ImageActivity im;

	public ImageDownloadingTask(Context context) {
		this.context = context;
		// The cast throws ClassCastException unless the context is an ImageActivity.
		im = (ImageActivity)context;
		
	}

	protected void onPreExecute() {
		super.onPreExecute();
		nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	protected String doInBackground(String... arg0) {
		// INFO arg0[0] : image name
		// INFO arg0[1] : inspection id
		// INFO arg0[2] : leak id
		// INFO arg0[3] : access token

		FileOutputStream fos = null;
		imagename = arg0[0];
		try {
			// For name "a", inspection 5, leak 7 and token t, this is the base plus
			// "calms/5/leaks/7/image/a?accesstoken=t".
			URL myFileUrl = new URL(API.URL + "calms/" + arg0[1] + "/leaks/"
					+ arg0[2] + "/image/" + imagename + "?" + "accesstoken="
					+ arg0[3]);
			HttpURLConnection conn = (HttpURLConnection) myFileUrl
					.openConnection();
			conn.setDoInput(true);
			conn.connect();
			InputStream is = conn.getInputStream();
			// The whole image is decoded into memory before the stream is closed.
			Bitmap bm = BitmapFactory.decodeStream(is);
			is.close();
			conn.disconnect();
			// data that is no image decodes to null: nothing is written
			if (bm == null)
				return "failed";
			// ".jpg" is always appended, and the media_path resource sits between the storage root
			// and the file name.
			imagepath = Environment.getExternalStorageDirectory()//we will write on the external sd card
					+ context.getResources().getString(R.string.media_path)//path name
					+ "/" + imagename + ".jpg";
			Log.i("imgdl", "img path :"+imagepath);
			fos = new FileOutputStream(imagepath);
			// Quality 100 re-encodes with the least compression.
			bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			return "success";
		} catch (IOException e) {
			e.printStackTrace();
			return "failed";
		} finally {
			// Runs on both success and exception, so the output file is closed either way.
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);

		// Only the exact string "success" triggers a refresh.
		if (result.equals("success")) {
			if (im != null) {
				// Refresh the image list
				im.refreshImageList();
			}
		}
	}
}
