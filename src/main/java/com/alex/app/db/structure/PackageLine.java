/*
 * Stores package lines of trips and tasks in a SQLite table and converts them between JSON and
 * database rows. Server JSON comes in through handlePackageLine or updateEditableFields. Each
 * writes the line through convertToDB and an update-then-insert, passes every nested detail to
 * PackageLineDetail and upserts the settlement address through Address. Local edits go through
 * updateField, which marks the row dirty and pushes that flag up to the owning trip or task.
 * Readers turn cursor rows back into JSON in three shapes: full rows, upload payloads and stream
 * payloads, the last two with their details nested; every update and single-row lookup keys a line
 * by tripNo, task_id and entryNo together.
 */
package com.alex.app.db.structure;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alex.app.MyApplication;
import com.alex.app.models.Logger;
import com.alex.app.models.SafeJSONArray;
import com.alex.app.models.SafeJSONObject;
import com.alex.app.utilities.UIUtils;

/**
 * Holds only static members; getWritableDatabase, getReadableDatabase and getDateTime are called
 * unqualified and come from the superclass Field, and each method fetches its database handle per
 * call.
 */
public class PackageLine extends Field {

    public static final String TABLE_PACKAGE_LINES = "package_lines";

    public static final String PACKAGE_LINES_ID = "packageLinesId";
    public static final String LOAD_LIST = "loadList";

    public static final String ENTRY_NO = "entryNo";
    public static final String SERIAL_NO = "serial_no";
    public static final String RECEIPT_NO = "receiptNo";
    public static final String EXTERNAL = "external";

    public static final String SIGNATURE = "signature";
    public static final String ATTACHMENTS = "attachments";
    public static final String SIGN_REASON = "sign_reason";
    public static final String LOAD_REASON = "load_reason";
    public static final String LOAD_REASON_POSITION = "load_reason_position";
    public static final String IS_RECEIPT_FILLED = "is_receipt_filled";
    /**
     * The table has no primary key or unique constraint, so a line is identified only by the
     * tripNo, task_id and entryNo triple; addOrUpdate's update-then-insert is the one insert path
     * here and is what keeps that triple from being duplicated.
     */
    public static final String CREATE_TABLE_PACKAGE_LINES = "CREATE TABLE "
            + TABLE_PACKAGE_LINES + "("
            + PACKAGE_LINES_ID + " TEXT,"
            + ENTRY_NO + " TEXT,"
            + RECEIPT_NO + " TEXT,"
            + "tripNo TEXT,"
            + "task_id TEXT,"
            + SERIAL_NO + " TEXT,"
            + EXTERNAL + " INTEGER,"
            + "settlementAddress TEXT,"
            + "comment TEXT,"
            + SIGNATURE + " TEXT,"
            + ATTACHMENTS + " TEXT,"
            + SIGN_REASON + " TEXT,"
            + LOAD_REASON + " TEXT,"
            + LOAD_REASON_POSITION + " TEXT,"
            + "dirty_data INTEGER,"
            + IS_RECEIPT_FILLED + " INTEGER,"
            + "mobile_update TEXT,"
            + "server_update TEXT,"
            + "created_at TEXT,"
            + "updated_at TEXT)";

    /**
     * Writes one server package line and its details, returning the last detail's result, or
     * addOrUpdate's result (a count of updated rows or a new row id) when the line has no details.
     */
    public static long handlePackageLine(String tripNo, String taskId,
                                         SafeJSONObject packageLine) {

        String receiptNo = packageLine.getString(RECEIPT_NO);
        String entryNo = packageLine.getString(ENTRY_NO);
        // The flag is read as an int and normalised to "1" or "0": for example 1 yields "1", while
        // 0 or 2 yield "0".
        String external = String.valueOf(packageLine.getInt(EXTERNAL));
        external = external.equalsIgnoreCase("1") || external
                .equalsIgnoreCase("true") ? "1" : "0";

        // Only the columns copied below reach convertToDB, so columns it guards with isNull, such
        // as packageLinesId, created_at or is_receipt_filled, are skipped and keep their stored
        // values when an existing row is updated.
        SafeJSONObject packageLineInfo = new SafeJSONObject();

        packageLineInfo.putString("tripNo", tripNo);
        packageLineInfo.putString("task_id", taskId);
        packageLineInfo.putString(ENTRY_NO, entryNo);
        packageLineInfo.putString(RECEIPT_NO, receiptNo);
        packageLineInfo.putString(EXTERNAL, external);
        packageLineInfo.putString(SIGNATURE, packageLine.getString(SIGNATURE));
        packageLineInfo.putString(ATTACHMENTS, packageLine.getString(ATTACHMENTS));
        packageLineInfo.putString("comment", packageLine.getString("comment"));
        packageLineInfo.putString(SIGN_REASON, packageLine.getString(SIGN_REASON));
        packageLineInfo.putString(LOAD_REASON, packageLine.getString(LOAD_REASON));
        packageLineInfo.putString(LOAD_REASON_POSITION, packageLine.getString(LOAD_REASON_POSITION));

        // Only the addressCode is kept on the line row; the full address object is upserted
        // separately through Address.handleAddress.
        if (packageLine.getObject().isNull("settlementAddress") == false) {
            SafeJSONObject addressObj = packageLine.getJSONObject("settlementAddress");
            packageLineInfo.putString("settlementAddress", addressObj.getString
                    ("addressCode"));
            Address.handleAddress(addressObj);
        }

        long result = addOrUpdate(packageLineInfo);

        Logger.debug("start-pkg sync: " + result + ", "
                + tripNo + ", " + taskId + " entryNo: " + entryNo);

        SafeJSONArray packageLineDetails;
        // Accepts the detail list under either "details" or "detail"; "details" wins whenever it
        // is present and non-null.
        if (packageLine.getObject().isNull("details"))
            packageLineDetails = packageLine.getJSONArray("detail");
        else
            packageLineDetails = packageLine.getJSONArray("details");

        // Each detail is keyed by trip, task and this line's entryNo; result is overwritten on
        // every pass, so only the last detail's outcome is returned.
        for (int j = 0; j < packageLineDetails.length(); j++) {
            SafeJSONObject packageLineDetail = packageLineDetails.getJSONObject(j);
            result = PackageLineDetail.handlePackageLineDetail(tripNo, taskId,
                    entryNo, packageLineDetail);
        }

        return result;
    }

    /**
     * Rewrites the row matching the object's trip, task and entry number with every column
     * convertToDB produces. Unlike updateField it leaves dirty_data unchanged, and unlike
     * addOrUpdate it never inserts, returning 0 when no row matches.
     */
    public static int updatePackageLines(SafeJSONObject packageLineConfig) {

        SQLiteDatabase sqLiteDatabase = getWritableDatabase();

        ContentValues values = convertToDB(packageLineConfig);

        // Put after convertToDB so the current time replaces any mobile_update the input object
        // carried.
        values.put("mobile_update", getDateTime());
        return sqLiteDatabase.update(TABLE_PACKAGE_LINES, values,
                "tripNo =? AND task_id =? AND " + ENTRY_NO + " = ?",
                new String[]{packageLineConfig.getString("tripNo"),
                        packageLineConfig.getString("task_id"),
                        packageLineConfig.getString(ENTRY_NO)});

    }

    /**
     * Upsert keyed by the trip/task/entry triple. The return value has two meanings: the number of
     * rows updated when the line existed, otherwise the row id from insert, which
     * SQLiteDatabase.insert reports as -1 on failure.
     */
    public static long addOrUpdate(SafeJSONObject packageLineInfo) {
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();

        ContentValues values = convertToDB(packageLineInfo);

        long result = sqLiteDatabase.update(TABLE_PACKAGE_LINES,
                values, "tripNo =? AND task_id =? AND " + ENTRY_NO + " = ?",
                new String[]{packageLineInfo.getString("tripNo"),
                        packageLineInfo.getString("task_id"),
                        packageLineInfo.getString(ENTRY_NO)});

        // If several rows already share the triple, all of them are updated and the count returned
        // can exceed 1.
        if (result == 0)
            result = sqLiteDatabase.insert(TABLE_PACKAGE_LINES, null, values);

        return result;
    }

    /**
     * Sets one column, named by key, on a single line and, when a row changed, flags that line
     * dirty; key must be an existing column name, since SQLite rejects an update naming an unknown
     * column.
     */
    public static int updateField(String tripNo, String taskId, String entryNo,
                               String key, String value) {
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put(key, value);

        int row = sqLiteDatabase.update(TABLE_PACKAGE_LINES, values, "tripNo =? AND " +
                "task_id =? AND " + ENTRY_NO + " = ?", new String[]{tripNo, taskId, entryNo});
        if (row > 0) {
            // Run only after a row actually changed, so a missing line never marks its trip or
            // task dirty.
            updateDirtyField(tripNo, taskId, entryNo, "1");
        }
        return row;
    }

    /**
     * Applies a server copy of a line to the stored row, overwriting only external (when
     * non-empty), the settlement address code, the comment and created_at, while signature,
     * attachments and the reasons stay as stored. If no row matches, the whole line is stored
     * through handlePackageLine instead and 0 is returned. When the line exists its details are
     * synced, and the return value is the last detail update's count, or the line update count
     * when no server details came.
     */
    public static int updateEditableFields(String tripNo, String taskId,
                                           SafeJSONObject packageLine) {

        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        ContentValues values = new ContentValues();

        Logger.debug("updateEditableFields PackageLine: " +
                "tripNo= " + tripNo + ", taskId= " + taskId +
                ", entry= " + packageLine.getString(ENTRY_NO));

        // An empty external string leaves the stored flag as it is.
        if (packageLine.getString(EXTERNAL).length() > 0)
            values.put(EXTERNAL, packageLine.getString(EXTERNAL));

        if (packageLine.getObject().isNull("settlementAddress") == false)
            values.put("settlementAddress",
                    packageLine.getJSONObject("settlementAddress").getString("addressCode"));

        if (packageLine.getObject().isNull("comment") == false)
            values.put("comment", packageLine.getString("comment"));

        // Written unconditionally, unlike the guarded columns above, so created_at always takes
        // the input's value.
        values.put("created_at", packageLine.getString("created_at"));

        int row = sqLiteDatabase.update(TABLE_PACKAGE_LINES, values, "tripNo =? AND " +
                "task_id =? AND " + ENTRY_NO + " = ?", new
                String[]{tripNo, taskId, packageLine.getString(ENTRY_NO)});


        // Details are synced here only for a line that already existed; a new line gets its
        // details from handlePackageLine in the else branch.
        if (row > 0) {
            String entryNo = packageLine.getString(ENTRY_NO);
            if (packageLine.getObject().isNull("settlementAddress") == false)
                Address.handleAddress(packageLine.getJSONObject("settlementAddress"));

            SafeJSONArray serverDetails;
            if (packageLine.getObject().isNull("details"))
                serverDetails = packageLine.getJSONArray("detail");
            else
                serverDetails = packageLine.getJSONArray("details");

            // A draft of driver inputs kept in shared preferences under a key built from entryNo
            // alone gets its details replaced by the server's list, so a later read of that draft
            // sees the server's details; nothing is written when no draft exists.
            String unSaveData = UIUtils.getSharedPreferencesString(MyApplication
                            .getAppContext(),
                    "unsave_driver_inputs_"+entryNo, null);
            if(unSaveData != null) {
                SafeJSONObject unsavedInputs = new SafeJSONObject(unSaveData);
                unsavedInputs.putSafeJSONArray("details",serverDetails.getJSONArrayObject());
                UIUtils.setSharedPreferencesString(MyApplication
                                .getAppContext(),
                        "unsave_driver_inputs_"+entryNo, unsavedInputs.toString());
            }

            // Units of measure serve as the detail key: each server detail is applied in place,
            // then a single delete clears the rest, and with no server details every local detail
            // of the line is deleted.
            if (serverDetails != null && serverDetails.length() > 0) {
                // Remove local details whose unit of measure is no longer sent by the server
                String whereClause = "tripNo =? AND " +
                        "task_id =? AND " +
                        "packageLineEntryNo =? AND "
                        + "unitOfMeasure" + " NOT IN (";
                // Three fixed arguments for trip, task and entry, then one unit of measure per
                // server detail, matching the placeholders appended below.
                String[] whereArgs = new String[3 + serverDetails.length()];
                whereArgs[0] = tripNo;
                whereArgs[1] = taskId;
                whereArgs[2] = entryNo;
                // The first placeholder is "?", every later one ", ?"; for two details with units
                // A and B the clause ends "unitOfMeasure NOT IN (?, ?)" and the arguments are
                // {tripNo, taskId, entryNo, A, B}.
                String delim = "?";
                for (int j = 0; j < serverDetails.length(); j++) {
                    SafeJSONObject detailObj = serverDetails.getJSONObject(j);
                    // Reassigning row here is what makes the method return the last detail's
                    // update count instead of the line's.
                    row = PackageLineDetail.updateEditableFields(tripNo, taskId,
                            entryNo, detailObj);
                    Logger.debug("task package detail after --- " + row);

                    whereClause += delim;
                    delim = ", ?";
                    whereArgs[3 + j] = detailObj.getString("unitOfMeasure");
                }

                whereClause += ")";

                PackageLineDetail.deletePackageDetail(whereClause, whereArgs);
                Logger.debug("package details deleted --- " + whereClause);
            } else {
                // This overload deletes every detail of the line, keyed by trip, task and entry
                // number.
                PackageLineDetail.deletePackageDetail(tripNo, taskId, entryNo);
                Logger.debug("all package details deleted --- ");
            }

        } else {
            // The line is not stored locally, so it is written in full with its details; that
            // result is discarded and row stays 0.
            handlePackageLine(tripNo, taskId, packageLine);
        }

        return row;
    }


    /**
     * Sets dirty_data to the given flag and stamps mobile_update. Setting "1" on an existing row
     * also marks the parent dirty, the trip when taskId is "0" and otherwise the task; setting "0"
     * leaves the parent untouched.
     */
    public static int updateDirtyField(String tripNo, String taskId, String entryNo,
                                       String dirtyData) {

        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        ContentValues values = new ContentValues();


        // The flag is passed as text; the INTEGER column affinity stores "1" as the integer 1,
        // which is what getInitialPackageLinesForUpload matches with its "1" argument.
        values.put("dirty_data", dirtyData);
        values.put("mobile_update", getDateTime());

        int row = sqLiteDatabase.update(TABLE_PACKAGE_LINES,
                values, "tripNo =? AND task_id =? AND " + ENTRY_NO + " =?",
                new String[]{tripNo, taskId, entryNo});

        Logger.debug("dirty-data: pkg-line " + row);

        if (row > 0 && dirtyData.equals("1")) {
            if (taskId.equalsIgnoreCase("0"))
                Trip.updateDirtyField(tripNo, dirtyData);
            else
                Task.updateDirtyField(tripNo, taskId, dirtyData);
        }


        return row;
    }

    /**
     * Removes every line of a trip across all its tasks; rows in PackageLineDetail are not touched
     * here.
     */
    public static void deletePackageLines(String tripNo) {
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        int deletedRows = sqLiteDatabase.delete(
                TABLE_PACKAGE_LINES,
                "tripNo =? ",
                new String[]{tripNo});
        Logger.debug("deletePackageLines== " + deletedRows);
    }

    /**
     * Deletes with a caller-built clause and arguments; per SQLiteDatabase.delete a null clause
     * deletes every row of the table.
     */
    public static void deletePackageLines(String whereClause, String[] whereArgs) {
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        int deletedRows = sqLiteDatabase.delete(
                TABLE_PACKAGE_LINES,
                whereClause,
                whereArgs);
        Logger.debug("deletePackageLines== " + deletedRows);
    }

    /**
     * Returns the number of lines deleted for one task of the trip.
     */
    public static int deletePackageLines(String tripNo, String taskId) {
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        return sqLiteDatabase.delete(
                TABLE_PACKAGE_LINES,
                "tripNo =? AND task_id =? ",
                new String[]{tripNo, taskId});
    }

    /**
     * Returns the number of rows deleted for the triple, normally 0 or 1.
     */
    public static int deletePackageLines(String tripNo, String taskId, String entryNo) {
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        return sqLiteDatabase.delete(
                TABLE_PACKAGE_LINES,
                "tripNo =? AND task_id =? AND " + ENTRY_NO + " = ?",
                new String[]{tripNo, taskId, entryNo});
    }

    /**
     * Returns the first matching row as full JSON, or null when none matches; the cursor is closed
     * on both paths.
     */
    public static SafeJSONObject getPackageLines(String tripNo, String taskId, String entryNo) {

        SQLiteDatabase sqLiteDatabase = getReadableDatabase();

        Cursor cursor = sqLiteDatabase.query(TABLE_PACKAGE_LINES,
                null,
                "tripNo =? AND task_id =? AND " + ENTRY_NO + " =?",
                new String[]{tripNo, taskId, entryNo},
                null, null, null, null);


        if (cursor.moveToFirst()) {
            SafeJSONObject convertedCursor = convertToJson(cursor);
            cursor.close();
            return convertedCursor;
        }
        cursor.close();
        return null;
    }


    /**
     * Like every list reader below, returns null rather than an empty array when no row matches,
     * so callers must check for null.
     */
    public static SafeJSONArray getPackageLines(String whereClause, String[] whereArgs) {
        SQLiteDatabase sqLiteDatabase = getReadableDatabase();

        Cursor cursor = sqLiteDatabase.query(TABLE_PACKAGE_LINES,
                null,
                whereClause,
                whereArgs,
                null, null, null, null);


        if (cursor.moveToFirst()) {
            SafeJSONArray packageLines = new SafeJSONArray();
            do {
                packageLines.addJSONObject(convertToJson(cursor));
            } while (cursor.moveToNext());
            cursor.close();
            return packageLines;
        }
        cursor.close();
        return null;
    }

    /**
     * Full JSON for every line of one task of the trip.
     */
    public static SafeJSONArray getPackageLines(String tripNo, String taskId) {

        SQLiteDatabase sqLiteDatabase = getReadableDatabase();

        Cursor cursor = sqLiteDatabase.query(TABLE_PACKAGE_LINES,
                null,
                "tripNo =? AND task_id =?",
                new String[]{tripNo, taskId},
                null, null, null, null);


        if (cursor.moveToFirst()) {
            SafeJSONArray packageLines = new SafeJSONArray();
            do {
                packageLines.addJSONObject(convertToJson(cursor));
            } while (cursor.moveToNext());
            cursor.close();
            return packageLines;
        }
        cursor.close();
        return null;
    }

    /**
     * Builds upload payloads for every line of the trip and task, dirty or not, each with its
     * details nested.
     */
    public static SafeJSONArray getPackageLinesForUpload(String tripNo, String taskId) {

        SQLiteDatabase sqLiteDatabase = getReadableDatabase();

        Cursor cursor = sqLiteDatabase.query(TABLE_PACKAGE_LINES,
                null,
                "tripNo =? AND " +
                        "task_id =? ",
                new String[]{tripNo, taskId},
                null, null, null, null);


        if (cursor.moveToFirst()) {
            SafeJSONArray packageLines = new SafeJSONArray();
            do {
                packageLines.addJSONObject(convertToJsonForUpload(cursor));
            } while (cursor.moveToNext());
            cursor.close();
            return packageLines;
        }
        cursor.close();
        return null;
    }

    /**
     * Same rows as getPackageLinesForUpload, but in the stream shape, which also carries external,
     * signature and attachments.
     */
    public static SafeJSONArray getPackageLinesForStream(String tripNo, String taskId) {

        SQLiteDatabase sqLiteDatabase = getReadableDatabase();

        Cursor cursor = sqLiteDatabase.query(TABLE_PACKAGE_LINES,
                null,
                "tripNo =? AND " +
                        "task_id =? ",
                new String[]{tripNo, taskId},
                null, null, null, null);


        if (cursor.moveToFirst()) {
            SafeJSONArray packageLines = new SafeJSONArray();
            do {
                packageLines.addJSONObject(convertToJsonForStream(cursor));
            } while (cursor.moveToNext());
            cursor.close();
            return packageLines;
        }
        cursor.close();
        return null;
    }

    /**
     * Initial lines are those whose receipt number is the literal "START", matched across all
     * tasks of the trip.
     */
    public static SafeJSONArray getInitialPackageLines(String tripNo) {

        SQLiteDatabase sqLiteDatabase = getReadableDatabase();

        Cursor cursor = sqLiteDatabase.query(TABLE_PACKAGE_LINES,
                null,
                "tripNo =? AND " + RECEIPT_NO + " =?",
                new String[]{tripNo, "START"},
                null, null, null, null);


        if (cursor.moveToFirst()) {
            SafeJSONArray packageLines = new SafeJSONArray();
            do {
                packageLines.addJSONObject(convertToJson(cursor));
            } while (cursor.moveToNext());
            cursor.close();
            return packageLines;
        }
        cursor.close();
        return null;
    }

    /**
     * Same as getInitialPackageLines, restricted to rows that updateDirtyField flagged with "1",
     * and in the upload shape.
     */
    public static SafeJSONArray getInitialPackageLinesForUpload(String tripNo) {

        SQLiteDatabase sqLiteDatabase = getReadableDatabase();

        Cursor cursor = sqLiteDatabase.query(TABLE_PACKAGE_LINES,
                null,
                "tripNo =? AND " + RECEIPT_NO + " =? AND dirty_data =?",
                new String[]{tripNo, "START", "1"},
                null, null, null, null);


        if (cursor.moveToFirst()) {
            SafeJSONArray packageLines = new SafeJSONArray();
            do {
                packageLines.addJSONObject(convertToJsonForUpload(cursor));
            } while (cursor.moveToNext());
            cursor.close();
            return packageLines;
        }
        cursor.close();
        return null;
    }

    /**
     * Reads the whole table, across every trip and task.
     */
    public static SafeJSONArray getPackageLines() {

        SQLiteDatabase sqLiteDatabase = getReadableDatabase();

        Cursor cursor = sqLiteDatabase.query(TABLE_PACKAGE_LINES,
                null, null, null,
                null, null, null, null);


        if (cursor.moveToFirst()) {
            SafeJSONArray packageLines = new SafeJSONArray();
            do {
                packageLines.addJSONObject(convertToJson(cursor));
            } while (cursor.moveToNext());
            cursor.close();
            return packageLines;
        }
        cursor.close();
        return null;
    }

    /**
     * Maps a JSON line to columns. The first nine columns are always put, so an update through
     * this overwrites them with whatever getString yields for a missing key; the rest are put only
     * when present and non-null, which leaves their stored values intact on update.
     */
    private static ContentValues convertToDB(SafeJSONObject object) {

        ContentValues values = new ContentValues();

        values.put("tripNo", object.getString("tripNo"));
        values.put("task_id", object.getString("task_id"));
        values.put(ENTRY_NO, object.getString(ENTRY_NO));
        values.put(RECEIPT_NO, object.getString(RECEIPT_NO));
        values.put(SERIAL_NO, object.getString(SERIAL_NO));

        // These two lines only log; the getBoolean result is not used for the stored value.
        Logger.debug("EXTERNAL: "+object);
        Logger.debug("EXTERNAL: "+object.getBoolean(EXTERNAL));
        // Stored from the string form; with INTEGER affinity "1" and "0" become the integers 1 and
        // 0.
        values.put(EXTERNAL, object.getString(EXTERNAL));
        values.put("comment", object.getString("comment"));
        values.put(SIGNATURE, object.getString(SIGNATURE));
        values.put(ATTACHMENTS, object.getString(ATTACHMENTS));

        // is_receipt_filled is the only column written as an int rather than a string.
        if ((object.getObject().isNull(IS_RECEIPT_FILLED) == false))
            values.put(IS_RECEIPT_FILLED, object.getInt(IS_RECEIPT_FILLED));
        if ((object.getObject().isNull("settlementAddress") == false))
            values.put("settlementAddress", object.getString("settlementAddress"));
        if ((object.getObject().isNull(SIGN_REASON) == false))
            values.put(SIGN_REASON, object.getString(SIGN_REASON));
        if ((object.getObject().isNull(LOAD_REASON) == false))
            values.put(LOAD_REASON, object.getString(LOAD_REASON));
        if ((object.getObject().isNull(LOAD_REASON_POSITION) == false))
            values.put(LOAD_REASON_POSITION, object.getString(LOAD_REASON_POSITION));
        if ((object.getObject().isNull(PACKAGE_LINES_ID) == false))
            values.put(PACKAGE_LINES_ID, object.getString(PACKAGE_LINES_ID));
        if ((object.getObject().isNull("created_at") == false))
            values.put("created_at", object.getString("created_at"));
        if ((object.getObject().isNull("updated_at") == false))
            values.put("updated_at", object.getString("updated_at"));
        if ((object.getObject().isNull("mobile_update") == false))
            values.put("mobile_update", object.getString("mobile_update"));

        return values;
    }

    /**
     * Reads every column as a string, so INTEGER columns such as external come back as "1" or "0";
     * serial_no and dirty_data are not included.
     */
    private static SafeJSONObject convertToJson(Cursor cursor) {

        SafeJSONObject object = new SafeJSONObject();

        object.putString(PACKAGE_LINES_ID, cursor.getString(cursor.getColumnIndex(PACKAGE_LINES_ID)));
        object.putString("tripNo", cursor.getString(cursor.getColumnIndex("tripNo")));
        object.putString("task_id", cursor.getString(cursor.getColumnIndex("task_id")));
        object.putString(ENTRY_NO, cursor.getString(cursor.getColumnIndex(ENTRY_NO)));

        object.putString(RECEIPT_NO, cursor.getString(cursor.getColumnIndex(RECEIPT_NO)));
        object.putString(EXTERNAL, cursor.getString(cursor.getColumnIndex(EXTERNAL)));
        object.putString("settlementAddress", cursor.getString(cursor.getColumnIndex
                ("settlementAddress")));
        object.putString("comment", cursor.getString(cursor.getColumnIndex("comment")));
        object.putString(SIGNATURE, cursor.getString(cursor.getColumnIndex(SIGNATURE)));
        object.putString(ATTACHMENTS, cursor.getString(cursor.getColumnIndex(ATTACHMENTS)));

        object.putString(SIGN_REASON, cursor.getString(cursor.getColumnIndex(SIGN_REASON)));
        object.putString(LOAD_REASON, cursor.getString(cursor.getColumnIndex(LOAD_REASON)));
        object.putString(LOAD_REASON_POSITION, cursor.getString(cursor.getColumnIndex(LOAD_REASON_POSITION)));
        object.putString(IS_RECEIPT_FILLED, cursor.getString(cursor.getColumnIndex(IS_RECEIPT_FILLED)));

        object.putString("created_at", cursor.getString(cursor.getColumnIndex("created_at")));
        object.putString("updated_at", cursor.getString(cursor.getColumnIndex("updated_at")));
        object.putString("mobile_update", cursor.getString(cursor.getColumnIndex("mobile_update")));
        object.putString("server_update", cursor.getString(cursor.getColumnIndex("server_update")));

        return object;
    }

    /**
     * The upload shape carries identity, receipt number, comment and the three reasons, but not
     * external, signature, attachments or the settlement address.
     */
    private static SafeJSONObject convertToJsonForUpload(Cursor cursor) {

        SafeJSONObject object = new SafeJSONObject();

        object.putString("tripNo", cursor.getString(cursor.getColumnIndex("tripNo")));
        object.putString("task_id", cursor.getString(cursor.getColumnIndex("task_id")));
        object.putString(ENTRY_NO, cursor.getString(cursor.getColumnIndex(ENTRY_NO)));
        object.putString(RECEIPT_NO, cursor.getString(cursor.getColumnIndex(RECEIPT_NO)));

        object.putString("comment", cursor.getString(cursor.getColumnIndex("comment")));

        object.putString(SIGN_REASON, cursor.getString(cursor.getColumnIndex(SIGN_REASON)));
        object.putString(LOAD_REASON, cursor.getString(cursor.getColumnIndex(LOAD_REASON)));
        object.putString(LOAD_REASON_POSITION,
                cursor.getString(cursor.getColumnIndex(LOAD_REASON_POSITION)));

        Logger.debug("pakline: for upload: " + object);

        // Details are looked up by entry number alone, not by trip and task, and "details" is
        // added only when that lookup returns a list.
        SafeJSONArray packageDetails = PackageLineDetail.getPackageDetailForUpload
                (object.getString(ENTRY_NO));
        if (packageDetails != null)
            object.putSafeJSONArray("details", packageDetails.getJSONArrayObject());

        return object;
    }

    /**
     * The stream shape is the upload shape plus external, signature and attachments, with details
     * taken from the stream variant of the detail lookup.
     */
    private static SafeJSONObject convertToJsonForStream(Cursor cursor) {

        SafeJSONObject object = new SafeJSONObject();

        object.putString("tripNo", cursor.getString(cursor.getColumnIndex("tripNo")));
        object.putString("task_id", cursor.getString(cursor.getColumnIndex("task_id")));
        object.putString(ENTRY_NO, cursor.getString(cursor.getColumnIndex(ENTRY_NO)));

        object.putString(RECEIPT_NO, cursor.getString(cursor.getColumnIndex(RECEIPT_NO)));
        object.putString(EXTERNAL, cursor.getString(cursor.getColumnIndex(EXTERNAL)));
        object.putString("comment", cursor.getString(cursor.getColumnIndex("comment")));
        object.putString(SIGNATURE, cursor.getString(cursor.getColumnIndex(SIGNATURE)));
        object.putString(ATTACHMENTS, cursor.getString(cursor.getColumnIndex(ATTACHMENTS)));

        object.putString(SIGN_REASON, cursor.getString(cursor.getColumnIndex(SIGN_REASON)));
        object.putString(LOAD_REASON, cursor.getString(cursor.getColumnIndex(LOAD_REASON)));
        object.putString(LOAD_REASON_POSITION,
                cursor.getString(cursor.getColumnIndex(LOAD_REASON_POSITION)));

        Logger.debug("pakline: for stream: " + object);

        // As in the upload shape, details are fetched by entry number only, and the key is omitted
        // when the lookup returns null.
        SafeJSONArray packageDetails = PackageLineDetail.getPackageDetailForStream(object.getString(ENTRY_NO));
        if (packageDetails != null)
            object.putSafeJSONArray("details", packageDetails.getJSONArrayObject());

        return object;
    }
}
