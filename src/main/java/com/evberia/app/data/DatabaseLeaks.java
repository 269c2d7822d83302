/*
 * Keeps leak records for surveys in one SQLite table, stored in a database file under the external
 * storage directory, with one row per leak holding measurements, repair details, survey
 * descriptions and references to image and voice media. A caller builds the object with a Context,
 * calls open() to get the writable database that every other method uses, and calls close() when
 * done. Writes turn a ModelLeak into ContentValues and either insert, update, or delete and then
 * insert the row for a leak id and survey id pair. Reads filter by survey id, sort by leak id and
 * copy columns back into new ModelLeak objects, turning integer flags into Booleans with getBool.
 * getLeakIdMax gives the next free leak id within a survey.
 */
package com.evberia.app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import com.evberia.app.Support.ModelLeak;

import java.util.ArrayList;
import java.util.List;

public class DatabaseLeaks {  

	/**
	 * Column names shared by the CREATE TABLE statement, the writers and the readers; a row is
	 * found by leak_id together with calms_id, because the table declares no key of its own.
	 */
	public static final String KEY_LEAK_ID = "leak_id";
	public static final String KEY_CALMS_ID = "calms_id";
	public static final String KEY_db = "db";
	public static final String KEY_pressure = "pressure";
	public static final String KEY_location = "location";
	// advanced 
	public static final String KEY_repairMaterialCost = "repairMaterialCost";
	public static final String KEY_flow = "flow";
	public static final String KEY_monthlyLeakCost = "monthlyLeakCost";
	public static final String KEY_repairable = "repairable";
	public static final String KEY_repairedBy = "repairedBy";
	public static final String KEY_verifiedBy = "verifiedBy";
	public static final String KEY_repairMaterial = "repairMaterial";
	public static final String KEY_repairedAt = "repairedAt";
	public static final String KEY_definedrepairable = "definedrepairable";
	public static final String KEY_repairCost = "repairCost";
	public static final String KEY_actualRepairTime = "actualRepairTime";
	// survey
	public static final String KEY_leakDescription = "leakDescription";
	public static final String KEY_repairDescription = "repairDescription";
	public static final String KEY_materialDescription = "materialDescription";
	public static final String KEY_repairTime = "repairTime";
	// media
	public static final String KEY_images = "images";
	public static final String KEY_voice = "voice";
	public static final String KEY_defined = "defined"; 
	
	/**
	 * Only the file name; DbHelper puts it under the Calms/data folder on external storage.
	 */
	private static final String DATABASE_NAME = "calms.db";
	private static final String TABLE1_NAME = "leak_details";
	/**
	 * Raising this runs onUpgrade, which drops the table and every stored leak with it.
	 */
	private static final int DATABASE_VERSION = 1;

	/**
	 * Both of these stay null until open() runs, so open() must come before any other call.
	 */
	private DbHelper ourHelper;
	private final Context ourContext;
	private SQLiteDatabase ourDatabase;

	private static class DbHelper extends SQLiteOpenHelper{
				
		public DbHelper(Context context){
			// An absolute path as the name makes SQLiteOpenHelper open that file instead of one in
			// the app's private database folder.
			super(context, Environment.getExternalStorageDirectory().getAbsolutePath()+"/Calms/data/"+DATABASE_NAME, null, DATABASE_VERSION);
			
		}
		@Override
		public void onCreate(SQLiteDatabase db) {
			// Flags such as defined, definedrepairable and repairable are INTEGER columns holding
			// 1 or 0, and getBool reads them back.
			db.execSQL("CREATE TABLE "+TABLE1_NAME+"("
					+KEY_LEAK_ID+" INTEGER NOT NULL, "
					+KEY_CALMS_ID+" TEXT, "				
					+KEY_db+" INTEGER, "
					+KEY_pressure+" REAL, "
					+KEY_location+" TEXT, "	
					+KEY_defined+" INTEGER, "
					+KEY_definedrepairable+" INTEGER, "
					+
					// advanced 
					KEY_repairMaterialCost+" REAL, "
					+KEY_flow+" REAL, "
					+KEY_monthlyLeakCost+" REAL, "
					+KEY_repairable+" INTEGER, "
					+KEY_repairedBy+" TEXT, "
					+KEY_verifiedBy+" TEXT, "
					+KEY_repairMaterial+" TEXT, "
					+KEY_repairedAt+" TEXT, "
					+KEY_repairCost+" REAL, "
					+KEY_actualRepairTime+" INTEGER, "
					+
					// survey
					KEY_leakDescription+" TEXT, "
					+KEY_repairDescription+" TEXT, "
					+KEY_materialDescription+" TEXT, "
					+KEY_repairTime+" INTEGER, "
					+
					// voice
					KEY_voice+" TEXT, "+
					
					// media
					KEY_images+" TEXT); "					
			);	}
	    @Override
	    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
	       // No migration: the table is recreated empty with the current schema.
	       sqLiteDatabase.execSQL("DROP TABLE IF EXISTS "+ TABLE1_NAME);
	        onCreate(sqLiteDatabase);
	    }	
	}
	public DatabaseLeaks(Context c){
		ourContext=c;
	}	
	/**
	 * Returns this, so a caller can chain a call right after construction.
	 */
	public DatabaseLeaks open() throws SQLException{
		ourHelper=new DbHelper(ourContext);
		// Creates the database file and runs onCreate on first use.
		ourDatabase=ourHelper.getWritableDatabase();
		return this;		
	}
	/**
	 * Saves the basic and advanced fields of a leak, and always clears the survey descriptions to
	 * empty strings with a repair time of 0. The return value differs by path: the number of rows
	 * changed when the pair already exists, otherwise the new row id from insert, which is -1 on
	 * failure.
	 */
	public long createBasicLeak(ModelLeak leak, String survey_id, String imageS) {
		ContentValues cv = new ContentValues();
		
		cv.put(KEY_CALMS_ID, survey_id);
		cv.put(KEY_LEAK_ID, leak.leakId);
		cv.put(KEY_db, leak.dB);
		cv.put(KEY_pressure, leak.pressure);
		cv.put(KEY_location, leak.location);
		cv.put(KEY_repairMaterialCost, leak.repairMaterialCost);
		cv.put(KEY_flow, leak.flow);
		cv.put(KEY_monthlyLeakCost, leak.monthlyLeakCost);
		cv.put(KEY_repairable, leak.repairable);
		cv.put(KEY_definedrepairable, leak.isrepairabledefined);
		cv.put(KEY_repairedBy, leak.repairedBy);
		cv.put(KEY_verifiedBy, leak.verifiedBy);
		cv.put(KEY_repairMaterial, leak.repairMaterial);
		cv.put(KEY_repairedAt, leak.repairedAt);
		cv.put(KEY_repairCost, leak.repairCost);
		cv.put(KEY_actualRepairTime, leak.actualRepairTime);
		cv.put(KEY_leakDescription, "");
		cv.put(KEY_repairDescription, "");
		cv.put(KEY_materialDescription, "");
		cv.put(KEY_repairTime, 0);		
		cv.put(KEY_images, imageS);
		cv.put(KEY_voice, leak.voiceS);
		cv.put(KEY_defined, leak.defined);
		
		// The existence check and the update below match on leak_id and calms_id, as leak ids start
		// again in every survey.
		String countQuery = "SELECT  * FROM " + TABLE1_NAME + " WHERE "+KEY_LEAK_ID+ " = ? AND "+KEY_CALMS_ID+" = ?";
		Cursor cursor = ourDatabase.rawQuery(countQuery, new String[]{Long.toString(leak.leakId), survey_id});
		// Only the count matters; the selected columns are never read.
		int countes = cursor.getCount();
		cursor.close();
		if (countes > 0) 
			return ourDatabase.update(TABLE1_NAME, cv, KEY_LEAK_ID + " = ? AND " + KEY_CALMS_ID + " = ?", new String[]{Long.toString(leak.leakId), survey_id}); 
		else 
			return ourDatabase.insert(TABLE1_NAME, null, cv);
	}
	/**
	 * Replaces the row for the pair with one built from the survey fields. Any error from the
	 * existence check or the delete is swallowed, so the insert still runs. The repairable column
	 * is left out and so stays NULL in the new row.
	 */
	public long createLeakSurvey(ModelLeak leak, String survey_id, String imageS) {
		try {
			// Deleting first keeps one row per pair, since the insert below doesn't check.
			if(didLeakExist(leak.leakId, survey_id))
				deleteEntryLeak(leak.leakId, survey_id);
		} catch (Exception e) {
		}
		ContentValues cv = new ContentValues();
		
		cv.put(KEY_CALMS_ID, survey_id);
		cv.put(KEY_LEAK_ID, leak.leakId);
		cv.put(KEY_db, leak.dB);
		cv.put(KEY_pressure, leak.pressure);
		cv.put(KEY_location, leak.location);
		cv.put(KEY_leakDescription, leak.leakDescription);
		cv.put(KEY_repairDescription, leak.repairDescription);
		cv.put(KEY_materialDescription, leak.materialDescription);
		cv.put(KEY_repairTime, leak.repairTime);		
		cv.put(KEY_images, imageS);
		cv.put(KEY_defined, leak.defined);
		cv.put(KEY_voice, leak.voiceS);
		// defaults for the fields a survey doesn't set
		cv.put(KEY_definedrepairable, 0);
		cv.put(KEY_repairMaterialCost, 0);
		cv.put(KEY_flow, 0);
		cv.put(KEY_monthlyLeakCost, 0);
		cv.put(KEY_repairedBy, "");
		cv.put(KEY_verifiedBy, "");
		cv.put(KEY_repairMaterial, "");
		cv.put(KEY_repairedAt, "");
		cv.put(KEY_repairCost, 0);
		cv.put(KEY_actualRepairTime, 0);
		return ourDatabase.insert(TABLE1_NAME, null, cv);
	}
	/**
	 * Writes every field of the leak as given. Unlike createBasicLeak it doesn't look for an
	 * existing row with the same pair first; it just returns the insert row id, or -1.
	 */
	public long createAdvancedLeak(ModelLeak leak, String survey_id, String imageS) {
		ContentValues cv = new ContentValues();
		cv.put(KEY_CALMS_ID, survey_id);
		cv.put(KEY_LEAK_ID, leak.leakId);
		cv.put(KEY_db, leak.dB);
		cv.put(KEY_pressure, leak.pressure);
		cv.put(KEY_location, leak.location);
		cv.put(KEY_repairMaterialCost, leak.repairMaterialCost);
		cv.put(KEY_flow, leak.flow);
		cv.put(KEY_monthlyLeakCost, leak.monthlyLeakCost);
		cv.put(KEY_repairable, leak.repairable);
		cv.put(KEY_definedrepairable, leak.isrepairabledefined);
		cv.put(KEY_repairedBy, leak.repairedBy);
		cv.put(KEY_verifiedBy, leak.verifiedBy);
		cv.put(KEY_repairMaterial, leak.repairMaterial);
		cv.put(KEY_repairedAt, leak.repairedAt);
		cv.put(KEY_repairCost, leak.repairCost);
		cv.put(KEY_actualRepairTime, leak.actualRepairTime);
		cv.put(KEY_images, imageS);
		cv.put(KEY_leakDescription, leak.leakDescription);
		cv.put(KEY_repairDescription, leak.repairDescription);
		cv.put(KEY_materialDescription, leak.materialDescription);
		cv.put(KEY_repairTime, leak.repairTime);		
		cv.put(KEY_voice, leak.voiceS);
		cv.put(KEY_defined, leak.defined);
		return ourDatabase.insert(TABLE1_NAME, null, cv);
	}
	/**
	 * Builds full ModelLeak objects for one survey, sorted by leak_id ascending. A survey with no
	 * rows gives an empty list, because isAfterLast is true right after moveToFirst on an empty
	 * cursor.
	 */
	public List<ModelLeak> getAllItemsFromDbForJSON(String survey_id) {
		List<ModelLeak> items = new ArrayList<ModelLeak>();
		String[] columns = new String[]{
				// basic
				KEY_LEAK_ID,
				KEY_db,
				KEY_pressure,
				KEY_location,
				// advanced 
				KEY_repairMaterialCost,
				KEY_flow,
				KEY_monthlyLeakCost,
				KEY_repairable,
				KEY_repairedBy,
				KEY_verifiedBy,
				KEY_repairMaterial,
				KEY_repairedAt,
				KEY_repairCost,
				KEY_actualRepairTime,
				// survey
				KEY_leakDescription,
				KEY_repairDescription,
				KEY_materialDescription,
				KEY_repairTime,
				// media 
				KEY_images,
				// voice
				KEY_voice,
				//defined
				KEY_definedrepairable,
				KEY_defined
		};		
		// The order column is INTEGER, so ids sort by number: 2 comes before 10.
		Cursor cursor = ourDatabase.query(TABLE1_NAME, columns, KEY_CALMS_ID+" = ?", new String[]{String.valueOf(survey_id)}, null, null, KEY_LEAK_ID);
		
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){
			ModelLeak oneitem=new ModelLeak();
			int index;
			index=cursor.getColumnIndex(KEY_LEAK_ID);
			oneitem.leakId=cursor.getLong(index);
			Log.e("one", " "+oneitem.leakId);
			index=cursor.getColumnIndex(KEY_db);
			oneitem.dB=cursor.getInt(index);
			index=cursor.getColumnIndex(KEY_pressure);
			oneitem.pressure=cursor.getDouble(index);
			index=cursor.getColumnIndex(KEY_location);
			oneitem.location=cursor.getString(index);
			index=cursor.getColumnIndex(KEY_repairMaterialCost);
			oneitem.repairMaterialCost=cursor.getDouble(index);			
			index=cursor.getColumnIndex(KEY_flow);
			oneitem.flow=cursor.getDouble(index);
			index=cursor.getColumnIndex(KEY_monthlyLeakCost);
			oneitem.monthlyLeakCost=cursor.getDouble(index);
			index=cursor.getColumnIndex(KEY_repairable);
			// getBool maps 1 to true, 0 to false and any other stored value to null.
			oneitem.repairable=getBool(cursor.getInt(index));	
			index=cursor.getColumnIndex(KEY_repairedBy);
			oneitem.repairedBy=cursor.getString(index);	
			index=cursor.getColumnIndex(KEY_verifiedBy);
			oneitem.verifiedBy=cursor.getString(index);
			index=cursor.getColumnIndex(KEY_repairMaterial);
			oneitem.repairMaterial=cursor.getString(index);
			index=cursor.getColumnIndex(KEY_repairedAt);
			oneitem.repairedAt=cursor.getString(index);
			index=cursor.getColumnIndex(KEY_repairCost);
			oneitem.repairCost=cursor.getDouble(index);
			index=cursor.getColumnIndex(KEY_actualRepairTime);
			oneitem.actualRepairTime=cursor.getInt(index);
			index=cursor.getColumnIndex(KEY_leakDescription);
			oneitem.leakDescription=cursor.getString(index);
			index=cursor.getColumnIndex(KEY_repairDescription);
			oneitem.repairDescription=cursor.getString(index);
			index=cursor.getColumnIndex(KEY_materialDescription);
			oneitem.materialDescription=cursor.getString(index);
			index=cursor.getColumnIndex(KEY_repairTime);
			oneitem.repairTime=cursor.getInt(index);
			index=cursor.getColumnIndex(KEY_images);			
			oneitem.imageS=cursor.getString(index);
			index=cursor.getColumnIndex(KEY_voice);			
			oneitem.voiceS=cursor.getString(index);
			index=cursor.getColumnIndex(KEY_definedrepairable);
			// The stored flag records whether repairability has been set, which is separate from
			// the repairable value itself.
			oneitem.isrepairabledefined=getBool(cursor.getInt(index));	
			index=cursor.getColumnIndex(KEY_defined);			
			oneitem.defined=getBool(cursor.getInt(index));
			items.add(oneitem); 
			cursor.moveToNext();
		}
		cursor.close();
		return items; 
	}
	/**
	 * Lighter read for the same survey filter and order, with seven columns only. Pressure, the
	 * cost fields, repair details and the flags aren't read, so they keep whatever value a new
	 * ModelLeak starts with.
	 */
	public List<ModelLeak> getAllItemsFromDb(String sapno) {
		List<ModelLeak> items = new ArrayList<ModelLeak>();
		String[] columns = new String[]{KEY_LEAK_ID,
				KEY_db,
				KEY_location,
				KEY_leakDescription,
				KEY_materialDescription,
				KEY_images,
				KEY_voice
		};		
		// The survey id is bound as a parameter and compared with the calms_id column.
		Cursor cursor = ourDatabase.query(TABLE1_NAME, columns, KEY_CALMS_ID+" = ?", new String[]{String.valueOf(sapno)}, null, null, KEY_LEAK_ID);
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){
			ModelLeak oneitem=new ModelLeak();
			int index;
			index=cursor.getColumnIndex(KEY_LEAK_ID);
			oneitem.leakId=cursor.getLong(index);
			Log.e("one", " "+oneitem.leakId);
			index=cursor.getColumnIndex(KEY_db);
			oneitem.dB=cursor.getInt(index);
			index=cursor.getColumnIndex(KEY_location);
			oneitem.location=cursor.getString(index);
			index=cursor.getColumnIndex(KEY_leakDescription);
			oneitem.leakDescription=cursor.getString(index);
			index=cursor.getColumnIndex(KEY_materialDescription);
			oneitem.materialDescription=cursor.getString(index);		
			index=cursor.getColumnIndex(KEY_images);			
			oneitem.imageS=cursor.getString(index);
			index=cursor.getColumnIndex(KEY_voice);			
			oneitem.voiceS=cursor.getString(index);
			items.add(oneitem); 
			cursor.moveToNext();
		}
		cursor.close();
		return items; 
	}	
	/**
	 * True when at least one row has both this leak id and survey id. The loop walks every row,
	 * but any row at all gives true.
	 */
	public boolean didLeakExist(Long leak_id, String sapno) {
		String[] columns = new String[]{KEY_CALMS_ID, KEY_LEAK_ID,};		
		// The leak id is put straight into the SQL text, while the survey id is bound as a
		// parameter.
		Cursor cursor = ourDatabase.query(TABLE1_NAME, columns, KEY_LEAK_ID + " = "+ leak_id + " AND " +KEY_CALMS_ID + " = ?", new String[]{String.valueOf(sapno)}, null, null, null);
		boolean exist=false;
		
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){
			exist=true;
			cursor.moveToNext();
		}
		cursor.close();
		return exist;
	}
	
	/**
	 * The count of deleted rows is only logged, not returned; it is 0 when no row matched.
	 */
	public void deleteEntryLeak(long leakId, String calmsId) {

		int i=ourDatabase.delete(TABLE1_NAME, KEY_LEAK_ID + " = "+ leakId + " AND " +KEY_CALMS_ID + " = ?", new String[]{String.valueOf(calmsId)});
		
		Log.v(" Del"," f: " +i);
	}	
	/**
	 * Always stores definedrepairable as 1, while repairable is copied from the leak. Images come
	 * from leak.imageS and not from a separate argument as in the create methods, and the leak id
	 * comes from the leakid argument, not from the object.
	 */
	public long updateLeakRepairYES(ModelLeak leak, String survey_id, Long leakid) {
		// Delete then insert stands in for an update.
		deleteEntryLeak(leakid, survey_id);
		ContentValues cv = new ContentValues();
		cv.put(KEY_images, leak.imageS);
		cv.put(KEY_CALMS_ID, survey_id);
		cv.put(KEY_LEAK_ID, leakid);
		cv.put(KEY_db, leak.dB);
		cv.put(KEY_pressure, leak.pressure);
		cv.put(KEY_location, leak.location);
		cv.put(KEY_repairMaterialCost, leak.repairMaterialCost);
		cv.put(KEY_flow, leak.flow);
		cv.put(KEY_monthlyLeakCost, leak.monthlyLeakCost);
		cv.put(KEY_repairable, leak.repairable);
		cv.put(KEY_definedrepairable, 1);
		cv.put(KEY_repairedBy, leak.repairedBy);
		cv.put(KEY_verifiedBy, leak.verifiedBy);
		cv.put(KEY_repairMaterial, leak.repairMaterial);
		cv.put(KEY_repairedAt, leak.repairedAt);
		cv.put(KEY_repairCost, leak.repairCost);
		cv.put(KEY_actualRepairTime, leak.actualRepairTime);
		cv.put(KEY_leakDescription, leak.leakDescription);
		cv.put(KEY_repairDescription, leak.repairDescription);
		cv.put(KEY_materialDescription, leak.materialDescription);
		cv.put(KEY_repairTime, leak.repairTime);		
		cv.put(KEY_voice, leak.voiceS);
		cv.put(KEY_defined, leak.defined);

		return ourDatabase.insert(TABLE1_NAME, null, cv);
	}	
	/**
	 * Writes exactly the same columns and values as updateLeakRepairYES, including
	 * definedrepairable 1; only the leak's own repairable value tells the two cases apart.
	 */
	public long updateLeakRepairNO(ModelLeak leak, String survey_id, Long leakid) {
		deleteEntryLeak(leakid, survey_id);
		ContentValues cv = new ContentValues();
		cv.put(KEY_images, leak.imageS);
		cv.put(KEY_CALMS_ID, survey_id);
		cv.put(KEY_LEAK_ID, leakid);
		cv.put(KEY_db, leak.dB);
		cv.put(KEY_pressure, leak.pressure);
		cv.put(KEY_location, leak.location);
		cv.put(KEY_repairMaterialCost, leak.repairMaterialCost);
		cv.put(KEY_flow, leak.flow);
		cv.put(KEY_monthlyLeakCost, leak.monthlyLeakCost);
		cv.put(KEY_repairable, leak.repairable);
		cv.put(KEY_definedrepairable, 1);
		cv.put(KEY_repairedBy, leak.repairedBy);
		cv.put(KEY_verifiedBy, leak.verifiedBy);
		cv.put(KEY_repairMaterial, leak.repairMaterial);
		cv.put(KEY_repairedAt, leak.repairedAt);
		cv.put(KEY_repairCost, leak.repairCost);
		cv.put(KEY_actualRepairTime, leak.actualRepairTime);
		cv.put(KEY_leakDescription, leak.leakDescription);
		cv.put(KEY_repairDescription, leak.repairDescription);
		cv.put(KEY_materialDescription, leak.materialDescription);
		cv.put(KEY_repairTime, leak.repairTime);		
		cv.put(KEY_voice, leak.voiceS);
		cv.put(KEY_defined, leak.defined);

		return ourDatabase.insert(TABLE1_NAME, null, cv);
	}		
	/**
	 * Returns one more than the largest leak id in the survey, or 0 when it has none. For stored
	 * ids 1, 2 and 5, the descending sort puts 5 first, so the result is 6.
	 */
	public Long getLeakIdMax(String survey_id) {
		Long max;
		String[] columns = new String[]{KEY_LEAK_ID, KEY_CALMS_ID};		
		Cursor cursor = ourDatabase.query(TABLE1_NAME, columns, KEY_CALMS_ID+" = ?", new String[]{String.valueOf(survey_id)}, null, null, KEY_LEAK_ID+" DESC ");
			max = 0L;
			cursor.moveToFirst();
				while(!cursor.isAfterLast()){
					// Index 0 is leak_id because it comes first in the columns array, and the
					// break stops after the first, largest row.
					max = cursor.getLong(0);
					max++;
					break;
				}
				cursor.close();
		return max; 
	}
	/**
	 * Closes the database opened through the helper; open() must be called again before any
	 * further use.
	 */
	public void close(){
		ourHelper.close();		
	}
	/**
	 * Returns a boxed Boolean so that values other than 0 and 1 can come back as null instead of
	 * being forced to true or false.
	 */
	public Boolean getBool(int i) {
		if(i==1)
			return true;
		else if (i==0)
			return false;
		else 	
			return null;
	}
}
