/*
 * Queues outgoing trip, task and location events in a local SQLite table and hands them out as
 * JSON for sending. The insert overloads stamp each row with a new id, the current position and
 * timestamps through convertToDB. getLiveStream reads rows whose confirmed id is null, empty or
 * "0", oldest first, and converts each with convertToJson. updateLiveStreamConfirmId copies a
 * row's own id into its confirmed column, which removes it from both the pending count and the
 * pending query. Rows are deleted per trip, or per trip and task.
 */
package com.alex.app.db.structure;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.alex.app.MyApplication;
import com.alex.app.backgroundservices.mypositions.MyPositionService;
import com.alex.app.models.Logger;
import com.alex.app.models.SafeJSONArray;
import com.alex.app.models.SafeJSONObject;
import com.alex.app.utilities.UIUtils;

/**
 * Table definition and static data-access helpers for the live stream queue; the database handles,
 * ids and timestamps come from Field.
 */
public class LiveStream extends Field {
    public static final String TRIP_STATUS_UPDATE = "trip_status_update";
    public static final String TASK_STATUS_UPDATE = "task_status_update";
    public static final String LOCATION_UPDATE = "location_update";
    public static final String LEAVE_BALANCE_ON_TRAILER = "leave_balance_on_trailer";
    public static final String TASK_ADD_MANUAL = "task_add_manual";
    public static final String TASK_DELETE_MANUAL = "task_delete_manual";

    public static final String TABLE_LIVE_STREAM = "livestream";
    public static final String LIVE_ID = "live_id";
    public static final String STREAM_TYPE = "stream_type";
    public static final String LIVE_ID_CONFIRMED = "live_id_confirmed";
    public static final String STREAM_DATA = "stream_data";

    /**
     * sequence and live_id_confirmed are never set on insert, so new rows start with both null and
     * therefore count as pending. status is put as a String, and the INTEGER column's affinity
     * stores numeric text as an integer.
     */
    public static final String CREATE_TABLE_LIVE_STREAM = "CREATE TABLE " + TABLE_LIVE_STREAM + "("
            + LIVE_ID + " TEXT,"
            + LIVE_ID_CONFIRMED + " TEXT,"
            + "sequence" + " TEXT,"
            + "status" + " INTEGER,"
            + "driverId" + " TEXT,"
            + "tripNo" + " TEXT,"
            + "task_id" + " TEXT,"
            + "lat" + " TEXT,"
            + "lon" + " TEXT,"
            + STREAM_TYPE + " TEXT,"
            + STREAM_DATA + " TEXT,"
            + "created_at" + " TEXT,"
            + "updated_at" + " TEXT"
            + ")";

    private static ContentValues convertToDB(String driverId, String tripNo, String taskNo, String status, String stream_type, String stream_data) {
        // Position defaults to "0" when no accurate fix is available
        String lat = "0";
        String lon = "0";
        // Both coordinates stay "0" on devices below Lollipop or while the service has no accurate
        // fix, so a row never holds a half-filled position.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && MyPositionService.accurateLocation != null) {
            lat = String.valueOf(MyPositionService.accurateLocation.getLatitude());
            lon = String.valueOf(MyPositionService.accurateLocation.getLongitude());
        }
        Logger.debug("latlon: " + lat + ", " + lon);
        ContentValues values = new ContentValues();
        values.put(LIVE_ID, getNewIdentifier());
        values.put("driverId", driverId);
        values.put("tripNo", tripNo);
        values.put("task_id", taskNo);
        values.put("status", status);
        values.put("lat", lat);
        values.put("lon", lon);
        values.put(STREAM_DATA, stream_data);
        // created_at and updated_at share one timestamp; created_at is the column the read queries
        // sort by.
        String timestamp = getDateTime();
        values.put(STREAM_TYPE, stream_type);
        values.put("created_at", timestamp);
        values.put("updated_at", timestamp);

        return values;
    }

    private static SafeJSONObject convertToJson(Cursor cursor) {
        SafeJSONObject result = new SafeJSONObject();
        result.putString(LIVE_ID, cursor.getString((cursor.getColumnIndex(LIVE_ID))));
        result.putString(LIVE_ID_CONFIRMED, cursor.getString((cursor.getColumnIndex(LIVE_ID_CONFIRMED))));
        result.putString("sequence", cursor.getString((cursor.getColumnIndex("sequence"))));
        result.putString("status", cursor.getString((cursor.getColumnIndex("status"))));
        result.putString("lat", cursor.getString((cursor.getColumnIndex("lat"))));
        result.putString("lon", cursor.getString((cursor.getColumnIndex("lon"))));
        result.putString("driverId", cursor.getString((cursor.getColumnIndex("driverId"))));
        result.putString("tripNo", cursor.getString((cursor.getColumnIndex("tripNo"))));
        result.putString("task_id", cursor.getString((cursor.getColumnIndex("task_id"))));
        result.putString(STREAM_TYPE, cursor.getString((cursor.getColumnIndex(STREAM_TYPE))));

        // Every outgoing object carries the fixed source "mobile"; created_at and updated_at are
        // not copied into the JSON.
        result.putString("source", "mobile");
        // The stored driver id is replaced by the currently signed-in user number
        result.putString("driverId", UIUtils.getSharedPreferencesString(MyApplication.getAppContext(), "userNo"));
        
        String data = cursor.getString((cursor.getColumnIndex(STREAM_DATA)));
        if (data != null) {
            // leave_balance_on_trailer rows were written by the SafeJSONArray overload, so their
            // text is parsed back as an array; every other type is parsed as an object.
            if (result.getString(STREAM_TYPE).equalsIgnoreCase(LEAVE_BALANCE_ON_TRAILER)) {
                result.putSafeJSONArray(STREAM_DATA, new SafeJSONArray(data).getJSONArrayObject());
            } else {
                result.putSafeJSONObject(STREAM_DATA, new SafeJSONObject(data));
            }
        }

        return result;
    }

    public static long insert(String driverId, String tripNo, String taskNo, String status, String stream_type, SafeJSONObject stream_data) {
        SQLiteDatabase db = getWritableDatabase();
        // A null object payload is stored as an empty string, which is not null on read, so
        // convertToJson still passes it to the object parser.
        String data = "";
        if (stream_data != null) {
            data = stream_data.toString();
            Logger.debug("data: " + data);
        }
        return db.insert(TABLE_LIVE_STREAM, null, convertToDB(driverId, tripNo, taskNo, status,stream_type, data));
    }

    public static long insert(String driverId, String tripNo, String taskNo, String status, String stream_type, SafeJSONArray stream_data) {

        SQLiteDatabase db = getWritableDatabase();
        // A null array payload is stored as "[]", so leave_balance_on_trailer rows always read
        // back as an array.
        String data = "[]";
        if (stream_data != null) {
            data = stream_data.toString();
            Logger.debug("data: " + data);
        } else Logger.debug("data: " + data);
        return db.insert(TABLE_LIVE_STREAM, null, convertToDB(driverId, tripNo, taskNo, status, stream_type,data));
    }

    public static int updateLiveStreamConfirmId(String liveStreamNo) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(LIVE_ID_CONFIRMED, liveStreamNo);
        // Marks one row as sent by setting live_id_confirmed to the row's own live_id. Returns the
        // number of rows changed, 0 if no row has that id.
        return db.update(TABLE_LIVE_STREAM, contentValues, LIVE_ID + " =? ", new String[]{liveStreamNo});
    }

    public static long getLiveStreamCount() {
        SQLiteDatabase db = getReadableDatabase();
        // Uses the same pending condition as getLiveStream, so this count matches the rows that
        // query would return with no limit.
        String selection = LIVE_ID_CONFIRMED + " IS NULL OR " + LIVE_ID_CONFIRMED + " =? OR " + LIVE_ID_CONFIRMED + " =? ";
        return DatabaseUtils.queryNumEntries(db, TABLE_LIVE_STREAM, selection, new String[]{"", "0"});
    }

    /**
     * Returns the confirmed id of the row with the given live_id, or null when no row matches. A
     * row that is still unconfirmed also gives null or its empty or "0" marker.
     */
    public static String getLiveStreamById(String liveStreamNo) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(TABLE_LIVE_STREAM, new String[]{LIVE_ID_CONFIRMED},
                LIVE_ID + " =? ", new String[]{liveStreamNo}, null, null, "created_at", null);
        if (cursor.moveToFirst()) {
            String live_id_confirmed = cursor.getString(cursor.getColumnIndex(LIVE_ID_CONFIRMED));
            cursor.close();
            return live_id_confirmed;
        }
        cursor.close();
        return null;
    }

    /**
     * limit is passed as the SQL LIMIT clause, so with "20" only the 20 oldest pending rows are
     * read, and with null every pending row is read. When nothing is pending the method returns
     * null, not an empty array, so callers must check for it.
     */
    public static SafeJSONArray getLiveStream(String limit) {
        SQLiteDatabase db = getReadableDatabase();
        SafeJSONArray streams = null;
        Cursor cursor = db.query(TABLE_LIVE_STREAM, null, LIVE_ID_CONFIRMED + " IS NULL OR " + LIVE_ID_CONFIRMED + " =? OR " + LIVE_ID_CONFIRMED + " =? ",
                new String[]{"", "0"}, null, null, "created_at", limit);
        if (cursor.moveToFirst()) {
            streams = new SafeJSONArray();
            do {
                streams.addJSONObject(convertToJson(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();

        return streams;
    }

    public static void deleteLiveStream(String tripNo) {
        SQLiteDatabase db = getWritableDatabase();
        // Removes every row of the trip, whether or not it has been confirmed.
        int rowDeleted = db.delete(TABLE_LIVE_STREAM, "tripNo" + " =? ", new String[]{tripNo});
        Logger.debug("deleteLiveStream== " + rowDeleted);
    }

    public static void deleteLiveStream(String tripNo, String taskNo) {
        SQLiteDatabase db = getWritableDatabase();
        // Removes only the trip's rows for that task, again ignoring confirmation state.
        int rowDeleted = db.delete(TABLE_LIVE_STREAM, "tripNo" + " =? AND " + "task_id" + " =? ", new String[]{tripNo, taskNo});
        Logger.debug("deleteLiveStream== " + rowDeleted);
    }
    
}
