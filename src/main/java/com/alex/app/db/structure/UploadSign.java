/*
 * Keeps signature records in a local table, one per combination of trip number, task id and entry
 * number. addOrUpdate writes a record and stamps it with the current time; getUploadSignatures
 * returns every record as JSON with the current driver id added, and delete or deleteRecords
 * removes one record or all of them.
 */
package com.alex.app.db.structure;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.alex.app.MyApplication;
import com.alex.app.models.Logger;
import com.alex.app.models.SafeJSONArray;
import com.alex.app.models.SafeJSONObject;
import com.alex.app.utilities.UIUtils;

public class UploadSign extends Field{

	/**
	 * The table has no key constraint, so keeping a single row per trip, task and entry depends on
	 * addOrUpdate.
	 */
	public static final String TABLE_UPLOAD_SIGNATURES = "upload_signatures";

	// UPLOAD SIGNATURES TABLE COLUMNS
	private static final String ENTRY_NO = "entryNo";
	private static final String SIGNATURE = "signature";
	private static final String ATTACHMENTS = "attachments";
	private static final String DATETIME = "datetime";

	public static final String CREATE_TABLE_UPLOAD_SIGNATURE = "CREATE TABLE "
			+ TABLE_UPLOAD_SIGNATURES + "(" + "tripNo" + " TEXT," + "task_id"
			+ " TEXT," + ENTRY_NO + " TEXT," + SIGNATURE + " TEXT,"
			+ ATTACHMENTS + " TEXT," + DATETIME + " TEXT" + ")";

	/**
	 * Updates the row matching all three identifiers and inserts only when none matched. It
	 * returns the rows updated or the inserted row id, and the datetime column is refreshed on
	 * every call.
	 */
	public static long addOrUpdate(String tripNo, String taskId, String entryNo,
			String signature, String attachments) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();

		values.put("tripNo", tripNo);
		values.put("task_id", taskId);
		values.put(ENTRY_NO, entryNo);
		values.put(SIGNATURE, signature);
		values.put(ATTACHMENTS, attachments);
		values.put(DATETIME, getDateTime());

		// updating row
		long result = db.update(TABLE_UPLOAD_SIGNATURES, values, "tripNo"
				+ " =? AND " + "task_id" + " =? AND " + ENTRY_NO + " = ?",
				new String[] { tripNo, taskId, entryNo });

		if (result == 0) {
			result = db.insert(TABLE_UPLOAD_SIGNATURES, null, values);
		}
		Logger.debug("signature add update: " + result + ", " + signature);
		return result;
	}

	/**
	 * Removes the record matching all three identifiers and returns the number of rows deleted.
	 */
	public static int delete(String tripNo, String taskId, String entryNo) {
		SQLiteDatabase db = getWritableDatabase();
		return db.delete(TABLE_UPLOAD_SIGNATURES, "tripNo" + " =? AND "
				+ "task_id" + " =? AND " + ENTRY_NO + " = ?", new String[] {
				tripNo, taskId, entryNo });
	}

	/**
	 * Empties the whole table and then closes the database handle.
	 */
	public static void deleteRecords() {
		SQLiteDatabase db = getWritableDatabase();
		db.delete(TABLE_UPLOAD_SIGNATURES, null, null);
		db.close();
	}

	/**
	 * Counts every row, with no filter.
	 */
	public static long getUploadSignaturesCount() {
		return DatabaseUtils.queryNumEntries(getReadableDatabase(),
				TABLE_UPLOAD_SIGNATURES, null, null);
	}

	/**
	 * Returns all rows in the order the query gives them, or null when the table is empty.
	 */
	public static SafeJSONArray getUploadSignatures() {
		SQLiteDatabase db = getReadableDatabase();

		Cursor cursor = db.query(TABLE_UPLOAD_SIGNATURES, null, null, null,
				null, null, null, null);

		if (cursor.moveToFirst()) {

			SafeJSONArray signatures = new SafeJSONArray();

			do {

				SafeJSONObject obj = convertToJson(cursor);
				signatures.addJSONObject(obj);

			} while (cursor.moveToNext());

			cursor.close();

			return signatures;
		}
		cursor.close();

		return null;
	}

	/**
	 * The driver id is not a table column; it is read from shared preferences under "userNo" each
	 * time a row is converted.
	 */
	private static SafeJSONObject convertToJson(Cursor cursor) {

		SafeJSONObject obj = new SafeJSONObject();

		obj.putString("tripNo", cursor.getString(cursor.getColumnIndex("tripNo")));
		obj.putString("task_id", cursor.getString(cursor.getColumnIndex("task_id")));
		obj.putString("entryNo", cursor.getString(cursor.getColumnIndex(ENTRY_NO))); 
		obj.putString(SIGNATURE, cursor.getString(cursor.getColumnIndex(SIGNATURE)));
		obj.putString(ATTACHMENTS, cursor.getString(cursor.getColumnIndex(ATTACHMENTS)));
		obj.putString(DATETIME, cursor.getString(cursor.getColumnIndex(DATETIME)));

		Context context = MyApplication.getAppContext();

		String driverId = UIUtils.getSharedPreferencesString(context,
                "userNo");
		obj.putString("driverId", driverId);

		return obj;
	}

}
