/*
 * Caches JSON strings keyed by URL in one SQLite table, and each row also stores when it was
 * saved, for how long, and when it expires. Public methods open the writable database lazily
 * through checkIfOpenOrOpen, and most of them close it again through closeIfOpen before returning,
 * so each call stands on its own. getJson returns a cached value only while its expiry, counted in
 * epoch seconds, has not passed, and deletes the row once it has. Rows are written through
 * insertJson, updateJson and the removal methods.
 */
package com.sollelio.querydayapp.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MyDbHelper extends SQLiteOpenHelper{
	public static final String TAG="MyDBHelper";
	 public static String DB_NAME = "mcache_db.db";
	 
	 private final Context myContext;
	 
	 public static final String CACHE_ID = "_id";
		public static final String CACHE_URL = "url";
		public static final String CACHE_JSON = "json";
		public static final String CACHE_TIME_SAVED = "time_saved";
		public static final String CACHE_SAVED_FOR = "saved_for";
		public static final String CACHE_EXPIRES_DATE = "expires_date";
		public static final String CACHE_TABLE = "mcache";
		/**
		 * Same order as the table's columns, and every query in this class selects all of them.
		 */
		public static final String[] CACHE_FIELDS = {CACHE_ID, CACHE_URL,CACHE_JSON,CACHE_TIME_SAVED, CACHE_SAVED_FOR,CACHE_EXPIRES_DATE};

 	/**
 	 * CREATE TABLE FOR THE CACHE "mcache"
 	 */
 	private static final String DB_CREATE =			"CREATE TABLE IF NOT EXISTS '" +
 			CACHE_TABLE +
			"' (" +
			CACHE_ID +
			" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
			CACHE_URL +
			" TEXT, " +
			CACHE_JSON +
			" TEXT, " +
			CACHE_TIME_SAVED +
			" LONG, " +
			CACHE_SAVED_FOR +
			" LONG, " +
			CACHE_EXPIRES_DATE +
			" LONG );";
 			

	private static final int DB_VERSION = 1;
	private SQLiteDatabase db;
	
	public MyDbHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		myContext = context;
		// Rewrites the shared static to the absolute database path after super has already
		// received the value it held at that moment.
		DB_NAME=myContext.getDatabasePath(DB_NAME).getAbsolutePath().toString();
	}

	public void create() {
		checkIfOpenOrOpen();	
		db.execSQL(DB_CREATE);		
	}
	
	public void dropTable() {
		checkIfOpenOrOpen();	
		db.execSQL("DROP TABLE IF EXISTS '" + CACHE_TABLE +"'");			
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DB_CREATE);	
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	
	/**
	 * Reopens when the handle was never obtained or was closed by closeIfOpen, so every method can
	 * call this without checking first.
	 */
	private void checkIfOpenOrOpen()
	{
		if(db==null)
			db=getWritableDatabase();
		else if(!db.isOpen())
			db=getWritableDatabase();
	}
	
	public synchronized void closeIfOpen()
	{
		if(db!=null&&db.isOpen())
			db.close();
	}

	
	public List<HashMap<String, Object>> allJsonSaved(){
		checkIfOpenOrOpen();
		// With no selection every row comes back, and each value is read as a string, the numeric
		// columns included.
		Cursor csr=db.query(CACHE_TABLE,CACHE_FIELDS,
				null,null,null,null,null);
		List<HashMap<String, Object>> data=new ArrayList<HashMap<String, Object>>();
		if(csr!=null){
			while(csr.moveToNext()){
				HashMap<String, Object> item=new HashMap<String, Object>();
				item.put(CACHE_ID,csr.getString(csr.getColumnIndex(CACHE_ID)));
				item.put(CACHE_URL,csr.getString(csr.getColumnIndex(CACHE_URL)));
				item.put(CACHE_JSON,csr.getString(csr.getColumnIndex(CACHE_JSON)));
				item.put(CACHE_TIME_SAVED,csr.getString(csr.getColumnIndex(CACHE_TIME_SAVED)));
				item.put(CACHE_SAVED_FOR,csr.getString(csr.getColumnIndex(CACHE_SAVED_FOR)));
				item.put(CACHE_EXPIRES_DATE,csr.getString(csr.getColumnIndex(CACHE_EXPIRES_DATE)));
				data.add(item);
			}
			csr.close();
			return data;
		}
		else
			return data;
	}
	
	public String  getJson(String url){
		String json=null;
		checkIfOpenOrOpen();
		Cursor csr=findJson(url);
		if(csr!=null){
			// Only the first matching row is used; if none match, getCount is 0 and nothing is
			// read.
			csr.moveToNext();
			if(csr.getCount()!=0){
				// Expiry is compared in seconds: with now at 1000 and a stored expires_date of 900
				// the row is removed and null is returned, while a stored value of 1000 or more
				// returns the JSON.
				long dateStampNow=System.currentTimeMillis()/1000;
				long dateStampInDB=csr.getLong(csr.getColumnIndex(CACHE_EXPIRES_DATE));
				if(dateStampNow>dateStampInDB){
					json=null;
					// Passes false because this method still holds its cursor and closes the
					// database itself below.
					removeJson1(url,false);
				}
				else
					json=csr.getString(csr.getColumnIndex(CACHE_JSON));
			}
			csr.close();
		}
		closeIfOpen();
		return json;
	}
	
	private Cursor findJson(String url){
		Cursor csr=db
				.query(CACHE_TABLE,
						CACHE_FIELDS,
						CACHE_URL+"=?",
						new String[]{String.valueOf(url)}, null, null, null);
		return csr;
	}
	
	// arg is a raw SQL condition appended to the url column, e.g. " LIKE '%...%'"
	private Cursor findJson1(String arg){
		Cursor csr=db
				.query(CACHE_TABLE,
						CACHE_FIELDS,
						CACHE_URL+arg,
						null, null, null, null);
		return csr;
	}
	private void removeJson1(String url,boolean close){
		checkIfOpenOrOpen();
		Cursor csr=findJson(url);
		// The delete runs only when at least one row matches the url.
		if(csr!=null&&csr.moveToFirst()){
			csr.moveToFirst();
			db.delete(CACHE_TABLE,CACHE_URL+"=?",new String[]{String.valueOf(url)});
		}
		csr.close();
		if(close)
			closeIfOpen();
	}
	public void  removeJson(String url){
		removeJson1(url, true);
	}
	public void removeJsonContain(String arg){
		checkIfOpenOrOpen();
		Cursor csr=findJson1(arg);
		if(csr!=null&&csr.moveToFirst()){
			csr.moveToFirst();
			// Uses the same appended condition as the lookup, so the rows found are the rows
			// deleted.
			db.delete(CACHE_TABLE,CACHE_URL+arg,null);
		}
		csr.close();
		closeIfOpen();
	}
	public void updateJson(String url, String json) {
		checkIfOpenOrOpen();
		ContentValues data = new ContentValues();

			data.put(CACHE_JSON, json);
		// Only the json column changes; saved time, duration and expiry stay as they were, and
		// every row with this url is updated.
		db.update(CACHE_TABLE, data,
				CACHE_URL+"=?", new String[]{String.valueOf(url)});
		closeIfOpen();
	}
	
	public void  insertJson(String url, String json,Long time_saved,Long saved_for,Long expires){
		checkIfOpenOrOpen();
		ContentValues values = new ContentValues();
		values.put(CACHE_URL, url);
		values.put(CACHE_JSON, json);
		values.put(CACHE_TIME_SAVED, time_saved);
		values.put(CACHE_SAVED_FOR, saved_for);
		values.put(CACHE_EXPIRES_DATE, expires);
		// The url column has no unique constraint, so inserting an existing url adds a second row,
		// and getJson then reads only the first one returned.
		db.insert(CACHE_TABLE, null, values);
		closeIfOpen();
	}
	

}
