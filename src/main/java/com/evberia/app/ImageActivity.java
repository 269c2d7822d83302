/*
 * Shows the images of one leak. The "imgs" extra is an underscore-separated list of names. Each
 * name becomes a .jpg path in the shared media directory or in this calms entry's leaks directory,
 * or stays a bare name when neither file exists. Entries that contain "/" are decoded from disk,
 * and bare names show a placeholder. Tapping a bare name starts ImageDownloadingTask with the
 * name, the calms id, the leak id and the saved token. refreshImageList rebuilds the list and the
 * adapter, and the adapter reads the shared imagepathlist field directly.
 */
package com.evberia.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.evberia.app.helper.API;
import com.evberia.app.helper.ImageDownloadingTask;
import com.evberia.app.views.HorizontalListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pl.polidea.view.ZoomView;

public class ImageActivity extends Activity {
	/**
	 * Each entry is either a full path or a bare name. The contains("/") checks throughout tell
	 * the two apart.
	 */
	ArrayList<String> imagepathlist=new ArrayList<String>();
	HorizontalListView myGallery;
	
	File photoDirectory;
	
	ImageView view;
	ImageDownloadingTask imdtask;
	LinearLayout imageholder;
	
	String LeakId="";
	boolean DEBUG=true;
	String calmsIdS,imgs;
  @Override
  protected void onCreate(Bundle savedInstanceState) {
	  
	  super.onCreate(savedInstanceState);
	  setContentView(R.layout.activity_image);

	  myGallery = (HorizontalListView) findViewById(R.id.gallery1);
	  imageholder = (LinearLayout) findViewById(R.id.imageholder);
		
	  // The shown image sits inside a ZoomView, so the user can zoom it.
	  view=new ImageView(this); 
	  ZoomView zoomView=new ZoomView(this);
		zoomView.addView(view);
		imageholder.addView(zoomView);
		
		firstRunPreferences();
		
		
		 calmsIdS=getIntent().getStringExtra("calmsIdS");
		 
		 // Resolves to <external storage>/Calms/<calmsIdS>/leaks, created if missing. It is the
		 // second place createimagelist looks for a file.
		 String path=Environment.getExternalStorageDirectory()+"/Calms/"+calmsIdS+"/leaks";
			 
		 photoDirectory = new File(path);
		 if (!photoDirectory.exists())
		 {
			photoDirectory.mkdirs();
		 }
			 
		LeakId=getIntent().getStringExtra("lid");
		 
		setTitle("Images "+LeakId);
		 
		 imgs=getIntent().getStringExtra("imgs");
		
		 if(DEBUG) Log.i("applog", "image strings : "+imgs);
		
		// Needs imgs and photoDirectory to be set first. A null imgs extra makes the split throw.
		createimagelist();
		
		if (imagepathlist.size()>0) {
			
			myGallery.setAdapter(new ImageAdapter(this,
					R.layout.item_image_list,
					imagepathlist));
			
			if (imagepathlist.get(0).contains("/"))
				view.setImageBitmap(BitmapFactory.decodeFile(imagepathlist.get(0)));
			else
				view.setImageResource(R.drawable.no_image);
			
		}
		else
		{
			Toast.makeText(this, "No images found", Toast.LENGTH_SHORT).show();
			// finish only schedules the close. The click listener below is still attached.
			finish();
		}
		
		myGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				
				if (imagepathlist.get(position).contains("/"))
				{
					 view.setImageBitmap(BitmapFactory.decodeFile(imagepathlist.get(position)));
				}
				else
					{
					// A new task is created for each tap, since an AsyncTask can run only once.
					imdtask=new ImageDownloadingTask(ImageActivity.this);
				
					imdtask.execute(new String[]
							{
							imagepathlist.get(position),calmsIdS,LeakId,retriveThisPref("at")
							});
					}
			}
		});
		
		
	}//onCreate
  
  /**
   * For example, imgs "_a_b" splits to "", "a" and "b", and the empty token is skipped. "a" found
   * in the media directory becomes its full path. "b" found in neither directory stays "b". A new
   * list object replaces the old one on each call.
   */
  public void createimagelist()
  {
	  
  	String [] splittedImg=imgs.split("_");
  	imagepathlist=new ArrayList<String>();
  	for (int i = 0; i < splittedImg.length; i++) {
  		
		// Tokens that are blank after trimming are skipped. An exception while building a path
		// drops that token without notice.
		if(!splittedImg[i].trim().equals(""))
  		try{
  		
  		String path1=API.SDCARD+this.getResources().getString(R.string.media_path)+"/"+splittedImg[i]+".jpg";
  		File imfile=new File(path1);
  		if(imfile.exists())	imagepathlist.add(path1);
  		else
  		{
  		String path=photoDirectory.getAbsolutePath()+"/"+splittedImg[i]+".jpg";
  		File imfile1=new File(path);
  		if(imfile1.exists()) imagepathlist.add(path);
  		else imagepathlist.add(splittedImg[i]);
  	  	}
  		
  		}
  		catch(Exception e){}
	}
  	
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.activity_leak_repair, menu);
		return true;
	}
  
  @Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.menu_back:
			finish();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}
  
	public void firstRunPreferences() {
			appSharPrefs = getApplicationContext().getSharedPreferences("calms",
					Context.MODE_PRIVATE);
		}
	
	public String retriveThisPref(String val) {
			return appSharPrefs.getString(val, "");
		}
	
	/**
	 * Set by firstRunPreferences in onCreate before anything reads it.
	 */
	SharedPreferences appSharPrefs;
	
	/**
	 * Rebuilds the list, sets a new adapter and shows the first image. If the list is empty, the
	 * old adapter stays in place. Any exception is swallowed.
	 */
	public void refreshImageList()
	{
		try {
			createimagelist();
			
			if (imagepathlist.size()>0) {
				
				myGallery.setAdapter(new ImageAdapter(this,
						R.layout.item_image_list,
						imagepathlist));
				
				if (imagepathlist.get(0).contains("/"))
					view.setImageBitmap(BitmapFactory.decodeFile(imagepathlist.get(0)));
				else
					view.setImageResource(R.drawable.no_image);
				
			}
		} catch (Exception e) {}
		
	}
	
	
	public class ImageAdapter extends ArrayAdapter<String> {

		LayoutInflater inflater;
		private Context myContext;

		public ImageAdapter(Context context, int textViewResourceId, List<String> objects) {
			super(context, textViewResourceId, objects);
			this.myContext = context;
			inflater = LayoutInflater.from(context);
		}

		/**
		 * Counts the outer imagepathlist field, not the list given to super, so it follows
		 * whichever list createimagelist assigned last.
		 */
		@Override
		public int getCount() {
			return imagepathlist.size();
		}

		@Override
		public long getItemId(int position) {

			return position;

		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			// A recycled row view is reused, and only its image is replaced.
			if (convertView == null) {
				convertView = inflater
						.inflate(R.layout.item_image_list, parent, false);
			}
			
			ImageView iv = (ImageView) convertView.findViewById(R.id.image_view);
			
			// Full paths are decoded from the file. Bare names, whose images are not on disk, show
			// the no_image placeholder.
			if (imagepathlist.get(position).contains("/"))
				iv.setImageBitmap(BitmapFactory.decodeFile(imagepathlist.get(position)));
			else 
				iv.setImageResource(R.drawable.no_image);
			
						
		
			return convertView;
		}
	}

  
}
