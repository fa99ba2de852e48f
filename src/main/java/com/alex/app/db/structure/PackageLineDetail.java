/*
 * Keeps per-unit detail rows of package lines in the SQLite table package_details, matched in
 * practice by trip, task, package line entry and unit of measure. Incoming JSON is flattened by
 * convertToDB and written with an update that falls back to an insert. Reads turn cursor rows back
 * into JSON in a full, an upload or a stream shape. updateDirtyData flags rows as changed and
 * passes that flag up to PackageLine. calculatePackageDetails nets received against delivered
 * quantities for one line and unit.
 */
package com.alex.app.db.structure;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alex.app.models.Logger;
import com.alex.app.models.SafeJSONArray;
import com.alex.app.models.SafeJSONObject;

public class PackageLineDetail extends Field {

	public static final String TABLE_PACKAGE_DETAILS = "package_details";

	public static final String PACKAGE_LINE_ENTRY_NO = "packageLineEntryNo";
	public static final String PACKAGE_DETAILS_ID = "packageDetailsId";

	public static final String DELIVERED_QUANTITY = "deliveredQuantity";
	public static final String RECEIVED_QUANTITY = "receivedQuantity";

	public static final String REASON_MANDATORY = "reasonMandatory";
	public static final String BALANCE_AFTER = "balanceAfter";

	/**
	 * The table has no primary key or unique constraint, so the one-row-per-key rule depends on
	 * callers going through the update-first logic in addOrUpdate. Quantities and balanceAfter are
	 * stored as TEXT, and only dirty_data is declared INTEGER.
	 */
	public static final String CREATE_TABLE_PACKAGE_DETAILS = "CREATE TABLE " + TABLE_PACKAGE_DETAILS + "("
			+ PACKAGE_DETAILS_ID + " TEXT," + "tripNo" + " TEXT," + "task_id" + " TEXT," + PACKAGE_LINE_ENTRY_NO + " TEXT,"
			+ "unitOfMeasure" + " TEXT," + "translatedCode" + " TEXT," + DELIVERED_QUANTITY + " TEXT,"
			+ RECEIVED_QUANTITY + " TEXT," + REASON_MANDATORY + " TEXT," + BALANCE_AFTER + " TEXT," + "dirty_data"
			+ " INTEGER," + "mobile_update" + " TEXT," + "server_update" + " TEXT," + "created_at" + " TEXT," + "updated_at"
			+ " TEXT" + ")";

	/**
	 * @function === handlePackageLineDetail() call the method addOrUpdate(),
	 *           if the package-detail does not exist -> it will add, if it exists ->
	 *           update =========================
	 */
	public static long handlePackageLineDetail(String tripNo, String taskId, String packageLineEntryNo,
			SafeJSONObject object) {
		/*
		 * Setting the value for add/update
		 */
		object.putString("tripNo", tripNo);
		// This writes into the caller's object, so the caller sees these three keys afterwards.
		// The taskId is stored under task_id.
		object.putString("task_id", taskId);
		object.putString(PACKAGE_LINE_ENTRY_NO, packageLineEntryNo);
		// addOrUpdate reads tripNo, task_id and packageLineEntryNo back from the object for both
		// the values and the where clause, so they must be put before this call.
		long result = addOrUpdate(object);

		Logger.debug("start-units sync: " + result);

		return result;
	}

	/**
	 * @fun addOrUpdate() handle the package_details ----------------------
	 */
	public static long addOrUpdate(SafeJSONObject pack) {
		SQLiteDatabase db = getWritableDatabase();
		// convertToDB supplies the editable columns. The id and timestamps are added here because
		// convertToDB leaves them out. mobile_update copies the incoming updated_at instead of the
		// local clock, unlike the edit methods below, which use getDateTime.
		ContentValues values = convertToDB(pack);
		values.put(PACKAGE_DETAILS_ID, pack.getString(PACKAGE_DETAILS_ID));
		values.put("created_at", pack.getString("created_at"));
		values.put("updated_at", pack.getString("updated_at"));
		values.put("mobile_update", pack.getString("updated_at"));

		// The four-column key used by every single-row update in this class: trip, task, line
		// entry and unit of measure.
		String where = "tripNo" + " =? AND " + "task_id" + " =? AND " + PACKAGE_LINE_ENTRY_NO + " = ? AND "
				+ "unitOfMeasure" + " =?";
		String[] whereArgs = new String[] { pack.getString("tripNo"), pack.getString("task_id"),
				pack.getString(PACKAGE_LINE_ENTRY_NO), pack.getString("unitOfMeasure") };

		// update returns the number of matched rows, and insert returns the new row id or -1. The
		// result is therefore a count when rows existed, for example 1, and a row id after a fresh
		// insert. If duplicates share the key, all of them are overwritten.
		long result = db.update(TABLE_PACKAGE_DETAILS, values, where, whereArgs);
		if (result == 0)
			result = db.insert(TABLE_PACKAGE_DETAILS, null, values);

		return result;
	}

	/**
	 * @fun updatePackageDetail() update the package_details ----------------------
	 */
	public static int updatePackageDetail(SafeJSONObject pack) {
		// This does the same keyed overwrite as addOrUpdate but never inserts, so it returns 0
		// when no row matches. It leaves the id, created_at and updated_at untouched.
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = convertToDB(pack);
		values.put("mobile_update", getDateTime());

		String where = "tripNo" + " =? AND " + "task_id" + " =? AND " + PACKAGE_LINE_ENTRY_NO + " =? AND " + "unitOfMeasure"
				+ " =?";
		String[] whereArgs = new String[] { pack.getString("tripNo"), pack.getString("task_id"),
				pack.getString(PACKAGE_LINE_ENTRY_NO), pack.getString("unitOfMeasure") };
		return db.update(TABLE_PACKAGE_DETAILS, values, where, whereArgs);
	}

	/**
	 * @fun updateEditableFields() update the delivered, received, reason,
	 *      balance_after fields of package_line_entry =============================
	 */
	public static int updateEditableFields(String tripNo, String taskId, String packageLineEntryNo, // where
																									// clause
			SafeJSONObject packdetail) {
		// Only the five editable columns plus mobile_update are written. unitOfMeasure is also
		// part of the where clause, so it can only be rewritten to the value it already has.
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("unitOfMeasure", packdetail.getString("unitOfMeasure"));
		values.put(DELIVERED_QUANTITY, packdetail.getString(DELIVERED_QUANTITY));
		values.put(RECEIVED_QUANTITY, packdetail.getString(RECEIVED_QUANTITY));
		values.put(REASON_MANDATORY, packdetail.getString(REASON_MANDATORY));
		values.put(BALANCE_AFTER, packdetail.getString(BALANCE_AFTER));

		values.put("mobile_update", getDateTime());

		String where = "tripNo" + " =? AND " + "task_id" + " =? AND " + PACKAGE_LINE_ENTRY_NO + " =? AND " + "unitOfMeasure"
				+ " = ?";
		String[] whereArgs = new String[] { tripNo, taskId, packageLineEntryNo, packdetail.getString("unitOfMeasure") };

		int updated = db.update(TABLE_PACKAGE_DETAILS, values, where, whereArgs);
		// When no row matches, the full insert path runs through handlePackageLineDetail. That
		// call also puts the trip, task and entry keys into packdetail. The method still returns 0
		// in that case, so callers cannot tell an insert from a miss.
		if (updated == 0) {
			handlePackageLineDetail(tripNo, taskId, packageLineEntryNo, packdetail);
		}

		return updated;

	}

	/**
	 * @function === updateDirtyData() update the dirty-data value ===============
	 */
	public static int updateDirtyData(String tripNo, String taskId, String packageLineEntryNo, String unitOfMeasure,
			String value) {
		int updated = 0;

		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		// The flag arrives as a string and is stored in the INTEGER column, where SQLite type
		// affinity applies. A null value makes the equals call below throw, but only when a row
		// was matched.
		values.put("dirty_data", value);
		values.put("mobile_update", getDateTime());

		String where = "tripNo" + " =? AND " + "task_id" + " =? AND " + PACKAGE_LINE_ENTRY_NO + " =? AND " + "unitOfMeasure"
				+ " = ?";
		String[] params = new String[] { tripNo, taskId, packageLineEntryNo, unitOfMeasure };
		updated = db.update(TABLE_PACKAGE_DETAILS, values, where, params);
		
		Logger.debug("dirty-data: pkg-detail selection= "+where);
		Logger.debug("dirty-data: pkg-detail "+updated);

		// mark table, package line entry, as change
		if (updated > 0 && value.equals("1")) {
			PackageLine.updateDirtyField(tripNo, taskId, packageLineEntryNo, value);
		}

		return updated;
	}

	/**
	 * @function deletePackageDetail() delete all the package-details of a trip
	 *           =============================
	 */
	public static void deletePackageDetail(String tripNo) {
		SQLiteDatabase db = getWritableDatabase();

		// This removes every detail row of the trip, across all tasks and lines.
		String where = "tripNo" + " =? ";
		String[] whereArgs = new String[] { tripNo };
		int deleted = db.delete(TABLE_PACKAGE_DETAILS, where, whereArgs);

		Logger.debug("deletePackageDetail== " + deleted);
	}

	public static void deletePackageDetail(String where, String[] whereArgs) {
		SQLiteDatabase db = getReadableDatabase();
		// where and whereArgs come straight from the caller. With a null where clause,
		// SQLiteDatabase.delete removes every row in the table.
		int deleted = db.delete(TABLE_PACKAGE_DETAILS, where, whereArgs);

		Logger.debug("deleteGoods== " + deleted);
	}

	public static int deletePackageDetail(String tripNo, String taskId, String packageLineEntryNo) {
		SQLiteDatabase db = getWritableDatabase();

		// Unit of measure is not part of this filter, so every unit row of the line within the
		// task is deleted. The method returns the number of rows removed.
		String where = "tripNo" + " =? AND " + "task_id" + " =? AND " + PACKAGE_LINE_ENTRY_NO + " = ?";
		String[] whereargs = new String[] { tripNo, taskId, packageLineEntryNo };
		return db.delete(TABLE_PACKAGE_DETAILS, where, whereargs);
	}

	public static int deletePackageDetail(String tripNo, String taskId, String packageLineEntryNo,
			String unitOfMeasure) {
		SQLiteDatabase db = getWritableDatabase();

		// This removes only the one unit row matching the full four-column key.
		String where = "tripNo" + " =? AND " + "task_id" + " =? AND " + PACKAGE_LINE_ENTRY_NO + " = ? AND " + "unitOfMeasure"
				+ " =? ";
		String[] whereargs = new String[] { tripNo, taskId, packageLineEntryNo, unitOfMeasure };
		return db.delete(TABLE_PACKAGE_DETAILS, where, whereargs);
	}

	/**
	 * Calculate balance of good-line
	 */
	public static int calculatePackageDetails(String tripNo, String packageLineEntryNo, String unitOfMeasure) {
		int total = 0;
		SQLiteDatabase db = getReadableDatabase();
		String SUM_RECEIVED = "SUM(" + PackageLineDetail.RECEIVED_QUANTITY + ")";
		String SUM_DELIVERED = "SUM(" + PackageLineDetail.DELIVERED_QUANTITY + ")";
		String[] column = new String[] { SUM_RECEIVED, SUM_DELIVERED };
		String groupBy = "tripNo" + ", " + PACKAGE_LINE_ENTRY_NO + ", " + "unitOfMeasure";
		// task_id is not filtered, so the sums cover every task of the trip. Grouping on the same
		// three columns that are filtered yields at most one result row.
		String selection = "tripNo" + " = ? AND " + PACKAGE_LINE_ENTRY_NO + " = ? AND " + "unitOfMeasure" + " = ? ";
		String[] whereArgs = new String[] { tripNo, packageLineEntryNo, unitOfMeasure };

		// The projection puts the received sum at index 0 and the delivered sum at index 1, which
		// is the order the parsing below relies on.
		Cursor c = db.query(TABLE_PACKAGE_DETAILS, column, selection, whereArgs, groupBy, null, null, null);

		Logger.debug("calculate-balance, calcu: length = " + c.getCount());

		if (c.moveToFirst()) {

			// 1
			int unload = Integer.parseInt(c.getString(1));

			// 0
			int load = Integer.parseInt(c.getString(0));

			// The balance is received minus delivered. For example, received values 10 and 5
			// against a delivered 4 give 15 - 4 = 11. When no rows match, the initial 0 is
			// returned.
			total = load - unload;

			Logger.debug("calculate-balance, calcu: load = " + load);
			Logger.debug("calculate-balance, calcu: unload = " + unload);
			Logger.debug("calculate-balance, calcu: total = " + total);
		}
		c.close();

		return total;
	}

	/**
	 * @function getInitialPackageDetail()
	 */
	public static SafeJSONArray getInitialPackageDetail(String tripNo, String packageLineEntryNo) {
		SQLiteDatabase db = getReadableDatabase();
		String where = "tripNo" + " =? AND " + PACKAGE_LINE_ENTRY_NO + " = ?";
		String[] whereArgs = new String[] { tripNo, packageLineEntryNo };
		// The query matches rows from every task of the trip for this line and returns all columns
		// through convertToJson.
		Cursor c = db.query(TABLE_PACKAGE_DETAILS, null, where, whereArgs, null, null, null, null);
		if (c.moveToFirst()) {
			SafeJSONArray array = new SafeJSONArray();
			do {
				SafeJSONObject object = convertToJson(c);
				array.addJSONObject(object);
			} while (c.moveToNext());
			c.close();
			return array;
		}
		c.close();
		// With no matching rows, this method and the other getters return null, not an empty
		// array, so callers must check for null.
		return null;
	}

	/**
	 * @function getPackageDetail() get all the package-details of a
	 *           package-line, who have passed in. =========================
	 */
	public static SafeJSONArray getPackageDetail(String packageLineEntryNo) {
		SQLiteDatabase db = getReadableDatabase();
		// Only the line entry is filtered, so rows from every trip and task that share this entry
		// number are returned.
		String selection = PACKAGE_LINE_ENTRY_NO + " = ?";
		String[] selectionArgs = new String[] { packageLineEntryNo };

		Cursor c = db.query(TABLE_PACKAGE_DETAILS, null, selection, selectionArgs, null, null, null, null);
		if (c.moveToFirst()) {
			SafeJSONArray array = new SafeJSONArray();
			do {
				SafeJSONObject object = convertToJson(c);
				array.addJSONObject(object);
			} while (c.moveToNext());
			c.close();
			return array;
		}
		c.close();
		return null;
	}

	public static SafeJSONArray getPackageDetailForUpload(String packageLineEntryNo) {
		SQLiteDatabase db = getReadableDatabase();
		String where = PACKAGE_LINE_ENTRY_NO + " =? ";
		String[] whereArgs = new String[] { packageLineEntryNo };
		// The upload shape leaves out the id, reason, balance, dirty flag and timestamps.
		Cursor c = db.query(TABLE_PACKAGE_DETAILS, null, where, whereArgs, null, null, null, null);
		if (c.moveToFirst()) {
			SafeJSONArray array = new SafeJSONArray();
			do {
				SafeJSONObject object = convertToJsonForUpload(c);
				array.addJSONObject(object);
			} while (c.moveToNext());
			c.close();
			return array;
		}
		c.close();
		return null;
	}

	public static SafeJSONArray getPackageDetailForStream(String packageLineEntryNo) {
		SQLiteDatabase db = getReadableDatabase();
		String where = PACKAGE_LINE_ENTRY_NO + " =? ";
		String[] whereArgs = new String[] { packageLineEntryNo };
		// The stream shape is narrower still: it also drops the trip and the task and keeps only
		// the line, unit, code and quantities.
		Cursor c = db.query(TABLE_PACKAGE_DETAILS, null, where, whereArgs, null, null, null, null);
		if (c.moveToFirst()) {
			SafeJSONArray array = new SafeJSONArray();
			do {
				SafeJSONObject object = convertToJsonForStream(c);
				array.addJSONObject(object);
			} while (c.moveToNext());
			c.close();
			return array;
		}
		c.close();
		return null;
	}

	/**
	 * @function getPackageDetail() get all the package-details who in
	 *           `package_details` =========================
	 */
	public static SafeJSONArray getPackageDetail() {
		SQLiteDatabase db = getReadableDatabase();
		// This reads every row of the table with no filter, in full shape.
		Cursor c = db.query(TABLE_PACKAGE_DETAILS, null, null, null, null, null, null, null);
		if (c.moveToFirst()) {
			SafeJSONArray array = new SafeJSONArray();
			do {
				SafeJSONObject object = convertToJson(c);
				array.addJSONObject(object);
			} while (c.moveToNext());
			c.close();
			return array;
		}
		c.close();
		return null;
	}

	/**
	 * @fun convertToDB() Remember: That's have only call inside this class
	 *      ========================================
	 */
	private static ContentValues convertToDB(SafeJSONObject json) {
		// Used by addOrUpdate and updatePackageDetail, each of which then adds its own timestamp
		// columns.
		ContentValues values = new ContentValues();
		values.put("tripNo", json.getString("tripNo"));
		values.put("task_id", json.getString("task_id"));
		values.put(PACKAGE_LINE_ENTRY_NO, json.getString(PACKAGE_LINE_ENTRY_NO));
		values.put("unitOfMeasure", json.getString("unitOfMeasure"));
		values.put("translatedCode", json.getString("translatedCode"));
		values.put(DELIVERED_QUANTITY, json.getString(DELIVERED_QUANTITY));
		values.put(RECEIVED_QUANTITY, json.getString(RECEIVED_QUANTITY));
		values.put(REASON_MANDATORY, json.getString(REASON_MANDATORY));
		// balanceAfter is read as an int and turned back into text, so it is stored as integer
		// digits, while the other fields are copied as given.
		values.put(BALANCE_AFTER, json.getInt(BALANCE_AFTER) + "");
		return values;
	}

	/**
	 * @fun convertToJson() Remember: That's have only call inside this class
	 *      ========================================
	 */
	private static SafeJSONObject convertToJson(Cursor cursor) {
		// Every caller queries with a null projection, so each getColumnIndex lookup finds its
		// column. dirty_data is the one stored column not copied into the JSON.
		SafeJSONObject json = new SafeJSONObject();
		json.putString(PACKAGE_DETAILS_ID, cursor.getString(cursor.getColumnIndex(PACKAGE_DETAILS_ID)));
		json.putString("tripNo", cursor.getString(cursor.getColumnIndex("tripNo")));
		json.putString("task_id", cursor.getString(cursor.getColumnIndex("task_id")));
		json.putString(PACKAGE_LINE_ENTRY_NO, cursor.getString(cursor.getColumnIndex(PACKAGE_LINE_ENTRY_NO)));
		json.putString("unitOfMeasure", cursor.getString(cursor.getColumnIndex("unitOfMeasure")));
		json.putString("translatedCode", cursor.getString(cursor.getColumnIndex("translatedCode")));

		json.putString(DELIVERED_QUANTITY, cursor.getString(cursor.getColumnIndex(DELIVERED_QUANTITY)));
		json.putString(RECEIVED_QUANTITY, cursor.getString(cursor.getColumnIndex(RECEIVED_QUANTITY)));

		json.putString(REASON_MANDATORY, cursor.getString(cursor.getColumnIndex(REASON_MANDATORY)));
		json.putString(BALANCE_AFTER, cursor.getString(cursor.getColumnIndex(BALANCE_AFTER)));

		json.putString("created_at", cursor.getString(cursor.getColumnIndex("created_at")));
		json.putString("updated_at", cursor.getString(cursor.getColumnIndex("updated_at")));
		json.putString("mobile_update", cursor.getString(cursor.getColumnIndex("mobile_update")));
		json.putString("server_update", cursor.getString(cursor.getColumnIndex("server_update")));

		return json;
	}

	private static SafeJSONObject convertToJsonForUpload(Cursor cursor) {
		SafeJSONObject json = new SafeJSONObject();
		// Values are copied as strings in cursor column order, and the upload payload is built
		// from these seven keys.
		json.putString("tripNo", cursor.getString(cursor.getColumnIndex("tripNo")));
		json.putString("task_id", cursor.getString(cursor.getColumnIndex("task_id")));
		json.putString(PACKAGE_LINE_ENTRY_NO, cursor.getString(cursor.getColumnIndex(PACKAGE_LINE_ENTRY_NO)));
		json.putString("unitOfMeasure", cursor.getString(cursor.getColumnIndex("unitOfMeasure")));
		json.putString("translatedCode", cursor.getString(cursor.getColumnIndex("translatedCode")));

		json.putString(DELIVERED_QUANTITY, cursor.getString(cursor.getColumnIndex(DELIVERED_QUANTITY)));
		json.putString(RECEIVED_QUANTITY, cursor.getString(cursor.getColumnIndex(RECEIVED_QUANTITY)));

		return json;
	}

	private static SafeJSONObject convertToJsonForStream(Cursor cursor) {
		SafeJSONObject json = new SafeJSONObject();
		// Only the five keys needed for streaming are copied: line entry, unit, translated code
		// and the two quantities.
		json.putString(PACKAGE_LINE_ENTRY_NO, cursor.getString(cursor.getColumnIndex(PACKAGE_LINE_ENTRY_NO)));
		json.putString("unitOfMeasure", cursor.getString(cursor.getColumnIndex("unitOfMeasure")));
		json.putString("translatedCode", cursor.getString(cursor.getColumnIndex("translatedCode")));

		json.putString(DELIVERED_QUANTITY, cursor.getString(cursor.getColumnIndex(DELIVERED_QUANTITY)));
		json.putString(RECEIVED_QUANTITY, cursor.getString(cursor.getColumnIndex(RECEIVED_QUANTITY)));

		return json;
	}
}
