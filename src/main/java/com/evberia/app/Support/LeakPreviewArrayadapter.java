/*
 * Builds the list rows that preview the leaks of one CALMS entry. getView fills each row from the
 * ModelLeak at that position: id and text fields, a sound icon shown only if the leak's mp3 exists
 * in the media folder, and a background chosen from the repairable flags. It also loads a preview
 * photo through SDImageLoader, from the media folder or else from the entry's own leaks folder.
 * New rows are inflated; recycled rows are refilled, and only that path falls back to the second
 * image name when the first is blank.
 */
package com.evberia.app.Support;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evberia.app.R;
import com.evberia.app.helper.API;

import java.io.File;
import java.util.List;

public class LeakPreviewArrayadapter extends ArrayAdapter<ModelLeak> {
  private final Context context;
  private List<ModelLeak> values;
  /**
   * Captured once in the constructor and returned by getCount, so later changes to the list do not
   * change the number of rows.
   */
  int count=0;
  String calmsID,photoDirectory;
  /**
   * A single loader shared by every row of this adapter.
   */
  private final SDImageLoader mImageLoader = new SDImageLoader();
  public LeakPreviewArrayadapter(Context context, List<ModelLeak> values,String calmsID ) {
    super(context, R.layout.listleakpreviewitem  ,values);
    this.context = context;
    this.values = values;
    count = values.size();
    this.calmsID = calmsID;
    // Example: calmsID "7" gives <external root>/Calms/7/leaks.
    photoDirectory = Environment.getExternalStorageDirectory()+"/Calms/"+calmsID+"/leaks";
  }
@Override
  public int getCount() {
    return count;
  }
 
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    if (convertView == null) {
      LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      View rowView = inflater.inflate(R.layout.listleakpreviewitem, parent, false);
      // Each row carries its leak id as its tag.
      rowView.setTag(values.get(position).leakId);
      TextView textViewLeakid = (TextView) rowView.findViewById(R.id.textViewLeakId);
      TextView textViewdB = (TextView) rowView.findViewById(R.id.textViewdB);
      TextView textViewMicroLoc = (TextView) rowView.findViewById(R.id.textViewMicLoc);
      TextView textViewLeakDis = (TextView) rowView.findViewById(R.id.textViewLeakDes);
      TextView textViewMatDis = (TextView) rowView.findViewById(R.id.textViewMatDes);

      ImageView imageViewSnd = (ImageView) rowView.findViewById(R.id.imageViewSnd);
      // Hidden first, then shown only when the sound file exists.
      imageViewSnd.setVisibility(View.INVISIBLE);
      ImageView imageViewIcon = (ImageView) rowView.findViewById(R.id.imageViewPreview);
      imageViewIcon.setImageResource(R.drawable.no_image);
      ModelLeak leak = values.get(position);
      // voiceS is trimmed, so " 15 " maps to the media folder's 15.mp3.
      String filename = API.SDCARD+context.getResources().getString(R.string.media_path)+"/"+leak.voiceS.trim()+ ".mp3";
      File f = new File(filename);
      if(f.exists()) {
        imageViewSnd.setVisibility(View.VISIBLE);
      }
      // Defined and repairable gives grey; defined and not repairable gives yellow; undefined
      // gives red whatever repairable holds.
      if(leak.isrepairabledefined){
        if(leak.repairable){
          rowView.setBackgroundResource(R.drawable.preview_gry);
        }else{
          rowView.setBackgroundResource(R.drawable.preview_y);
        }
      }else{
        rowView.setBackgroundResource(R.drawable.preview_r);
      }

      textViewLeakid.setText("Leak ID: "+leak.leakId);
      textViewdB.setText("dB :"+leak.dB);
      textViewLeakDis.setText(""+leak.leakDescription);
      textViewMicroLoc.setText(""+leak.location);
      textViewMatDis.setText(""+leak.materialDescription);


      // imageS is split on underscores and only the first segment is used here. "31_32" loads 31;
      // "_32" gives ["", "32"], so the placeholder stays.
      String[] splittedImg = leak.imageS.split("_");
      if(splittedImg.length > 0) {
        if(!splittedImg[0].trim().equals("")) {
          try {
            String path = API.SDCARD + context.getResources().getString(R.string.media_path) + "/" + splittedImg[0] + ".jpg";
            File tempfile = new File(path);
            // Tries the media folder first, then the leaks folder; if neither file exists the
            // placeholder stays.
            if (tempfile.exists()) {
              mImageLoader.load(API.SDCARD + context.getResources().getString(R.string.media_path) + "/" + splittedImg[0] + ".jpg", imageViewIcon);
            } else {
              String path1 = photoDirectory + "/" + splittedImg[0] + ".jpg";
              File tempfile1 = new File(path1);
              if (tempfile1.exists()) {
                mImageLoader.load(path1, imageViewIcon);
              }
            }
          }catch(Exception ex){

          }
        }
      }
      return rowView;
    }else {
      // A recycled row still shows its previous leak, so every view is reset and refilled.
      View rowView = convertView;
      rowView.setTag(values.get(position).leakId);
      TextView textViewLeakid = (TextView) rowView.findViewById(R.id.textViewLeakId);
      TextView textViewdB = (TextView) rowView.findViewById(R.id.textViewdB);
      TextView textViewMicroLoc = (TextView) rowView.findViewById(R.id.textViewMicLoc);
      TextView textViewLeakDis = (TextView) rowView.findViewById(R.id.textViewLeakDes);
      TextView textViewMatDis = (TextView) rowView.findViewById(R.id.textViewMatDes);

      ImageView imageViewSnd = (ImageView) rowView.findViewById(R.id.imageViewSnd);
      imageViewSnd.setVisibility(View.INVISIBLE);
      ImageView imageViewIcon = (ImageView) rowView.findViewById(R.id.imageViewPreview);
      // Reset to the placeholder so a photo from the previous leak is not left when this leak has
      // none.
      imageViewIcon.setBackgroundResource(R.drawable.no_image);
      imageViewIcon.setImageResource(R.drawable.no_image);
      ModelLeak leak = values.get(position);
      String filename = API.SDCARD + context.getResources().getString(R.string.media_path) + "/" + leak.voiceS.trim() + ".mp3";
      File f = new File(filename);
      if (f.exists()) {
        imageViewSnd.setVisibility(View.VISIBLE);
      }
      textViewLeakid.setText("Leak ID: " + leak.leakId);
      textViewdB.setText("dB :" + leak.dB);
      textViewLeakDis.setText(""+leak.leakDescription);
      textViewMicroLoc.setText(""+leak.location);
      textViewMatDis.setText(""+leak.materialDescription);


      String[] splittedImg = leak.imageS.split("_");
      if(splittedImg.length > 0) {
        if (!splittedImg[0].trim().equals("")) {
          try {
            String path = API.SDCARD + context.getResources().getString(R.string.media_path) + "/" + splittedImg[0] + ".jpg";
            // Unlike the new-row path, the leaks-folder path is passed to the loader without
            // checking that the file exists.
            if (!new File(path).exists()) {
              path = photoDirectory + "/" + splittedImg[0] + ".jpg";
            }
            mImageLoader.load(path, imageViewIcon);
          } catch (Exception ex) {
            ex.printStackTrace();
          }
        }else{
          // A blank first segment falls back to the second: "_32" loads 32.jpg.
          if(splittedImg.length > 1) {
            try {
              String path = API.SDCARD + context.getResources().getString(R.string.media_path) + "/" + splittedImg[1] + ".jpg";
              File tempfile = new File(path);
              if (tempfile.exists()) {
                mImageLoader.load(API.SDCARD + context.getResources().getString(R.string.media_path) + "/" + splittedImg[1] + ".jpg", imageViewIcon);
              } else {
                String path1 = photoDirectory + "/" + splittedImg[1] + ".jpg";
                File tempfile1 = new File(path1);
                if (tempfile1.exists()) {
                  mImageLoader.load(path1, imageViewIcon);
                }
              }
            } catch (Exception ex) {
              ex.printStackTrace();
            }
          }
        }
      }
        // Segment count and leak id are concatenated, so 2 and 15 log as "215".
        Log.e("Img Preview len",""+splittedImg.length+leak.leakId);
        if(leak.isrepairabledefined){
          if(leak.repairable){
            rowView.setBackgroundResource(R.drawable.preview_gry);
          }else{
            rowView.setBackgroundResource(R.drawable.preview_y);
          }
        }else{
          rowView.setBackgroundResource(R.drawable.preview_r);
        }

      return rowView;
    }

  }

 
}
