/*
 * Stores authenticator key records in a SQLite table named key_information, in a database named
 * "asm" at schema version 1, and converts rows to and from AsmAccount objects. Callers share one
 * helper through getInstance. Each row is identified by authenticator index, app ID and key ID
 * together, and the index is kept as text. insertKey and the three delete methods open a writable
 * database and close it before returning. The two query methods share queryKeys, which turns every
 * result row into an AsmAccount.
 */
package com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.AsmAccount;

import java.util.ArrayList;
import java.util.List;

public class KeyInfoDbHelper extends SQLiteOpenHelper {

	/**
	 * The shared helper, built lazily on the first getInstance call; later calls reuse it and
	 * ignore the context they pass.
	 */
	private static KeyInfoDbHelper instance;
	
	public static KeyInfoDbHelper getInstance(Context context){
		if( null == instance )
			instance = new KeyInfoDbHelper(context);
		return instance;
	}
	
	
	private KeyInfoDbHelper(Context context) {
		// Version 1 is the schema version; raising it makes SQLiteOpenHelper call onUpgrade on an
		// existing database.
		super(context, "asm", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Because of the composite primary key, a second insert with the same index, app ID and
		// key ID is rejected; db.insert then returns -1, which insertKey ignores.
		db.execSQL("CREATE TABLE key_information(" +
				"authenticatoridx TEXT NOT NULL," +
				"appid TEXT NOT NULL," +
				"keyid TEXT NOT NULL," +
				"callerid TEXT," +
				"keyhandle TEXT," +
				"timestamp TEXT," +
				"userName TEXT," +
				" PRIMARY KEY (authenticatoridx, appid, keyid))");
	}


	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade throws away every stored key and recreates an empty table.
		db.execSQL("DROP TABLE IF EXISTS key_information");
		onCreate(db);
	}
	
	public void insertKey(AsmAccount aKey) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		// The index is written as decimal text, for example 1 becomes "1", and queryKeys parses it
		// back with Integer.parseInt.
		values.put("authenticatoridx", Integer.toString(aKey.getAuthenticatorIndex()));
		values.put("appid", aKey.getAppId());
		values.put("keyid", aKey.getKeyId());
		values.put("callerid", aKey.getCallerId());
		values.put("keyhandle", aKey.getKeyHandle());
		values.put("timestamp", aKey.getTimestamp());
		values.put("userName", aKey.getUserName());
		db.insert("key_information", null, values);
		db.close();
	}
	
	/**
	 * SELECT * returns columns in CREATE TABLE order, so positions 0 to 6 are index, appid, keyid,
	 * callerid, keyhandle, timestamp and userName. A query with no rows gives an empty list, and a
	 * non-numeric index text throws NumberFormatException.
	 */
	private List<AsmAccount> queryKeys(String query) {
		SQLiteDatabase db = this.getReadableDatabase();
		List<AsmAccount> keys = new ArrayList<AsmAccount>();
		Cursor cursor = db.rawQuery(query, null);
		
		// moveToFirst is false when the result is empty, which skips the loop.
		if( cursor.moveToFirst() ) {
			do{
				AsmAccount nextKey = new AsmAccount();
				nextKey.setAuthenticatorIndex(Integer.parseInt(cursor.getString(0)));
				nextKey.setAppId(cursor.getString(1));
				nextKey.setKeyId(cursor.getString(2));
				nextKey.setCallerId(cursor.getString(3));
				nextKey.setKeyHandle(cursor.getString(4));
				nextKey.setTimestamp(cursor.getString(5));
				nextKey.setUserName(cursor.getString(6));
				keys.add(nextKey);
			}while(cursor.moveToNext());
		}
		cursor.close();
		return keys;
	}
	
	public List<AsmAccount> getKeysByAuthenticatorIndex(int authenticatorIndex) {
		// The int is appended to the SQL as a bare number and compared with the text column.
		return queryKeys("SELECT * FROM key_information WHERE authenticatoridx = " + authenticatorIndex);
	}
	
	public List<AsmAccount> getAllKeys() {
		return queryKeys("SELECT * FROM key_information");
	}
	
	public boolean deleteByAuthenticatorIndex(int authenticatorIndex) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Here the index is quoted as text, so 0 gives the clause authenticatoridx = '0'. delete
		// returns the number of rows removed.
		int id = db.delete("key_information", "authenticatoridx = '" + authenticatorIndex + "'", null);
		db.close();
		
		// True when at least one row was removed, false when nothing matched.
		return  id > 0;
	}
	
	/**
	 * Removes every key of one user on one authenticator, whatever its app ID or key ID.
	 */
	public boolean deleteByUserName(int authenticatorIndex, String userName) {
		SQLiteDatabase db = this.getWritableDatabase();
		// values are bound as arguments; a null value is compared as the text "null"
		int id = db.delete("key_information", "authenticatoridx = ? AND userName = ?",
				new String[] { Integer.toString(authenticatorIndex), String.valueOf(userName) });
		db.close();
		
		return  id > 0;
	}
	
	/**
	 * A row is removed only if all four values match. A row whose callerid is SQL NULL never
	 * matches, because the bound value is text.
	 */
	public boolean deleteKey(int authenticatorIndex, String appID, String keyID, String callerID) {
		SQLiteDatabase db = this.getWritableDatabase();
		// values are bound as arguments; a null value is compared as the text "null"
		int id = db.delete("key_information", "authenticatoridx = ?" +
				" AND appid = ?" +
				" AND keyid = ?" +
				" AND callerid = ?",
				new String[] { Integer.toString(authenticatorIndex), String.valueOf(appID),
						String.valueOf(keyID), String.valueOf(callerID) });
		db.close();
		
		return  id > 0;
	}
	
	
}
