/*
 * Stores trips in a local SQLite table and converts them between server JSON, table rows and
 * upload JSON. handleTrip is the entry point for a trip received as JSON: it normalizes balance,
 * status and package trip number, then upserts the row through convertToDB and addOrUpdate. It
 * then hands plan addresses, the start balance and tasks to Address, PackageLine and Task, and may
 * record a LiveStream entry. Rows with dirty_data 1 are read back by getTripsForUpload with
 * balance and tasks nested, and updateDirtyField clears that flag on the trip and its initial
 * package line. The list and single-row readers return null, not an empty result, when nothing
 * matches.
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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Trip extends Field{

	/**
	 * The column constants below are also the JSON keys used by convertToJson and
	 * convertToJsonForUpload, so renaming one changes both the schema and the JSON shape.
	 */
	public static final String TABLE_TRIP = "trip";

	// TRIP TABLE COLUMNS
	public static final String TRIP_NO = "tripNo";
	public static final String PACKAGE_TRIP_NO = "packageTripNo";
	public static final String VEHICLE_ID = "vehicleId";
	public static final String TRAILER_ID = "trailerId";
	public static final String DRIVER_ID = "driverId";
	public static final String DEPARTMENT_CODE = "departmentCode";
	public static final String PLAN_DEPARTMENT = "planDepartment";
	public static final String DEFAULT_WIG = "defaultWig";
	public static final String START_TIME = "start";
	public static final String START_BALANCE = "balance";
	public static final String END_TIME = "end_trip_time";
	public static final String IS_STARTED = "is_started";

	/**
	 * status, is_started and dirty_data are INTEGER and every other column is TEXT, including
	 * timestamps and the balance entry number. There is no primary key, so one row per tripNo
	 * depends on addOrUpdate trying an update before it inserts.
	 */
	public static final String CREATE_TABLE_TRIP = "CREATE TABLE "
			+ TABLE_TRIP + "(" + TRIP_NO + " TEXT," + PACKAGE_TRIP_NO
			+ " TEXT," + VEHICLE_ID + " TEXT," + TRAILER_ID + " TEXT,"
			+ DRIVER_ID + " TEXT," + START_TIME + " TEXT," + END_TIME
			+ " TEXT," + DEPARTMENT_CODE + " TEXT," + PLAN_DEPARTMENT
			+ " TEXT," + DEFAULT_WIG + " TEXT," + "status" + " INTEGER,"
			+ IS_STARTED + " INTEGER," + "dirty_data" + " INTEGER,"
			+ START_BALANCE + " TEXT," + "mobile_update"
			+ " TEXT," + "server_update" + " TEXT," + "created_at" + " TEXT,"
			+ "updated_at" + " TEXT" + ")";

	// TRIP TABLE METHODS
	public static long handleTrip(Context context, SafeJSONObject object) {
		// The trip row is written before its addresses, balance and tasks are handled, and the
		// LiveStream step reads the row back afterwards. The returned value comes from the last
		// step that ran: addOrUpdate, then each Address.handleAddress, then each Task.handleTask,
		// then LiveStream.insert.
		long result = 0;

		SafeJSONObject startBalance = object.getJSONObject("startBalance");

		String driverId = object.getString("driverId");
		String tripNo = object.getString("tripNo");

		// The nested balance object is reduced to its entryNo under "balance", or an empty string
		// when absent, because convertToDB stores only that text; the full object is still passed
		// to PackageLine below.
		if (startBalance != null) {
			object.putString("balance", startBalance.getString("entryNo"));
		} else {
			object.putString("balance", "");
		}
        boolean canUpdateStatus = false;
		// isNull is true both for a missing key and for JSON null. A missing status, "0" or "20"
		// becomes 22 with dirty_data 1, which queues the trip for upload and enables the
		// LiveStream entry at the end; any other status is stored as received.
		boolean isNull = object.getObject().isNull("status");
		if(isNull || object.getString("status").equals("0") || object.getString("status").equals("20")){
			canUpdateStatus = true;

            SafeJSONObject json_trip = getTripByNo(tripNo);
            if (json_trip != null && json_trip.getInt("status") < 23){
                object.putInt("status", 22);
                object.putInt("dirty_data", 1);
            } else {
                object.putInt("status", 22);
                object.putInt("dirty_data", 1);
            }
		}

		// Derives packageTripNo from the text before the first hyphen, e.g. "T100-2" gives "T100".
		// tripNo needs a hyphen here, since indexOf gives -1 otherwise and substring(0, -1)
		// throws.
		if (!object.getObject().has(PACKAGE_TRIP_NO)
				|| object.getObject().isNull(PACKAGE_TRIP_NO)) {
			object.putString(PACKAGE_TRIP_NO, tripNo.substring(0,
					tripNo.indexOf("-")));
		}

		result = addOrUpdate(object);

		Logger.debug("trip after result ---" +  result );

		// Each plan department entry goes to Address in full, while convertToDB has already put
		// only their addressCode values into the trip row.
		SafeJSONArray planDepartment = object
				.getJSONArray("planDepartment");
		if (planDepartment != null && planDepartment.length() > 0) {
			for (int i = 0; i < planDepartment.length(); i++) {

				SafeJSONObject addressObj = planDepartment.getJSONObject(i);
                result = Address.handleAddress(addressObj);
			}
		}

		if (startBalance != null) {
			// Runs only when the server sent a start balance, passing the whole object so
			// PackageLine can store it for this trip.
			PackageLine.handlePackageLine(tripNo, "0", startBalance);
		}

		SafeJSONArray tasks = object.getJSONArray("tasks");
		if (tasks != null && tasks.length() > 0) {
            // Counts tasks whose status is 25 or higher, e.g. statuses 25, 30 and 22 give 2 of 3,
            // so is_started stays unchanged; only when every task qualifies is is_started set to
            // "2".
            int finishedTaskCount = 0;

			for (int i = 0; i < tasks.length(); i++) {

				SafeJSONObject taskObj = tasks.getJSONObject(i);

                result = Task.handleTask(context, taskObj);

                if (taskObj.getInt("status") >= 25){
                    finishedTaskCount++;
                }
			}

            if (tasks.length() == finishedTaskCount){
                updateField(tripNo, "is_started", "2");
            }
		}
        if(canUpdateStatus){
            // Reads the stored row back so the LiveStream entry carries the values actually
            // written, including the forced status 22.
            SafeJSONObject json_trip = getTripByNo(tripNo);
            if (json_trip != null){
                result = LiveStream.insert(driverId, tripNo, "", "22", "trip_status_update", json_trip);
                Logger.debug("livestream: --- "+ "result="+result+", type=trip_status_update, tripNo="+object.getString("tripNo")+", taskId="+"" +", status="+"22");
            }
        }
		return result;
	}

	/**
	 * Upserts by tripNo and returns the rows updated, or the new row id from insert, which is -1
	 * if the insert fails. mobile_update takes the JSON updated_at when a row is updated, but the
	 * current time when a new row is inserted.
	 */
	private static long addOrUpdate(SafeJSONObject object) {

		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = convertToDB(object);

		values.put("created_at", object.getString("created_at"));
		values.put("updated_at", object.getString("updated_at"));
		values.put("mobile_update", object.getString("updated_at"));

		long result = db.update(TABLE_TRIP, values, TRIP_NO + " = ?", new String[] {object.getString(TRIP_NO)});
		if (result == 0) {
			values.put("mobile_update", getDateTime());
			result = db.insert(TABLE_TRIP, null, values);
		}

		return result;
	}

	/**
	 * Sets one column on every row with this tripNo and returns how many rows changed, 0 for an
	 * unknown tripNo. field is used directly as a column name, so it must match a column of the
	 * trip table.
	 */
	public static int updateField(String tripNo, String field, String fieldValue) {

		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(field, fieldValue);

		return db.update(TABLE_TRIP, values, TRIP_NO + " = ?",
				new String[] { tripNo });
	}

	/**
	 * A null status is ignored. "30" is stored as "25", and reaching "25" also resets is_started
	 * to "0", so isAnyRunningTrip no longer counts the trip.
	 */
	public static void updateTripStatus(String tripNo, String trip_status){
        if(trip_status != null){
            String status = trip_status.replace("30", "25");
            long result = updateField(tripNo, "status", status);
            Logger.debug("trip-status-update " + status + " result " + result);
            if(status.equals("25")){
                updateField(tripNo, "is_started", "0");
            }
        }
    }

	/**
	 * Stamps mobile_update with the current time along with the new dirty_data value and returns
	 * the number of rows changed.
	 */
	public static int updateDirtyField(String tripNo, String field_value) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("dirty_data", field_value);
		values.put("mobile_update", getDateTime());

		int result = db.update(TABLE_TRIP, values,
				TRIP_NO + " =? ",
				new String[]{tripNo });
		Logger.debug("dirty-data: trip "+result);
		return result;
	}

	/**
	 * Expects the upload shape from convertToJsonForUpload, where balance is an object. The trip's
	 * flag is always cleared, but package line flags are cleared only when balance is a JSON
	 * object; a plain string balance, as convertToJson produces, is skipped.
	 */
	public static void updateDirtyField(SafeJSONObject json_trip){
        String tripNo = json_trip.getString("tripNo");
		updateDirtyField(tripNo, "0");
        Logger.debug("dirty-data: trip json "+json_trip);
        if (!json_trip.getObject().isNull("balance")){
            try {
                // get throws JSONException rather than returning null; it is caught below, logged,
                // and the trip flag stays cleared.
                Object jsonobj = json_trip.getObject().get("balance");
                if (jsonobj instanceof JSONObject) {
                    SafeJSONObject json_pack_line = json_trip.getJSONObject("balance");
                    String entryNo = json_pack_line.getString("entryNo");
                    long result = PackageLine.updateDirtyField(tripNo, "0", entryNo, "0");
                    Logger.debug("dirty-data: trip initial pkg-line "+ result);

                    if (!json_pack_line.getObject().isNull("details")){
                        SafeJSONArray json_pack_line_details = json_pack_line.getJSONArray("details");
                        for (int k = 0; k < json_pack_line_details.length(); k++) {
                            SafeJSONObject json_pack_line_detail = json_pack_line_details.getJSONObject(k);
                            // Each detail line of the balance is identified by its unit of measure
                            // together with the trip number and entry number.
                            String uom = json_pack_line_detail.getString("unitOfMeasure");
                            long result_detail = PackageLineDetail.updateDirtyData(tripNo, "0", entryNo, uom, "0");
                            Logger.debug("dirty-data: trip initial pkg-line-detail "+ result_detail);
                        }
                    }
                }
            } catch (JSONException e) {
                Logger.debug("dirty-data: trip balance exception "+e.getMessage());
                e.printStackTrace();
            }
        }
    }

	/**
	 * Sets is_started to "1" and records the start time, returning the rows updated. Only when a
	 * row changed does it take the first task from Task.getTasksByTripNo and move it from status
	 * 22 to 23.
	 */
	public static int startTrip(String driverId, String tripNo) {

		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(IS_STARTED, "1");
		values.put(START_TIME, getDateTime());
		int result = db.update(TABLE_TRIP, values, TRIP_NO + " = ?",
				new String[] { tripNo });
        if (result>0) {
            SafeJSONArray json_tasks = Task.getTasksByTripNo(tripNo, true, "1");
            if (json_tasks != null)
            {
                SafeJSONObject task = json_tasks.getJSONObject(0);
                if (task.getString("status").equalsIgnoreCase("22"))
                {
                    String taskId = task.getString("id");
                    Task.updateTaskStatus(driverId, tripNo, taskId, "23");
                }
            }
        }
		return result;
	}
	
	/**
	 * Clears dependent rows in the related tables by tripNo first, then the trip row, and returns
	 * only the trip rows deleted. The related tables are cleared even when no trip row exists.
	 */
	public static int deleteTrip(String tripNo) {
        SQLiteDatabase db = getWritableDatabase();
        String condition = TRIP_NO + " =?";
        String[] args = new String[]{tripNo };
		InstructionsDetail.deleteInstructionsDetail(tripNo);
		Goods.deleteFreightQuantities(tripNo);
		TaskDetail.deleteTaskDetail(tripNo);
		PackageLineDetail.deletePackageDetail(tripNo);
		Instructions.deleteInstructions(tripNo);
		PackageLine.deletePackageLines(tripNo);
		Task.deleteTask(tripNo);
		LiveStream.deleteLiveStream(tripNo);
		int result = db.delete(TABLE_TRIP, condition, args);
		Logger.debug("trip== " + result);
		return result;
	}

	public static SafeJSONArray getTrips() {
		// Filters by the driver id saved in shared preferences under "userNo"; returns null rather
		// than an empty array when that driver has no trips.
		SQLiteDatabase db = getReadableDatabase();
		Context context = MyApplication.getAppContext();
		String driverId = UIUtils.getSharedPreferencesString(context,
				"userNo");
		Cursor cursor = db.query(TABLE_TRIP, null, DRIVER_ID + " =? ",
				new String[] { driverId }, null, null, null, null);
		if (cursor.moveToFirst()) {
			SafeJSONArray trips = new SafeJSONArray();
			do {
				SafeJSONObject object = convertToJson(cursor);
				trips.addJSONObject(object);
			} while (cursor.moveToNext());
			cursor.close();
			return trips;
		} 
		cursor.close();
		return null;
	}

	/*
	 * Param 
	 * status -- true = get unfinished trips
	 * false = get finished trips
	 * 
	 * */
	public static SafeJSONArray getTrips(boolean status) {
		// true excludes statuses 25 and 30, while false matches only 25, so a trip at 30 appears
		// in neither list. A NULL status matches neither condition in SQL.
		SQLiteDatabase db = getReadableDatabase();
		Context context = MyApplication.getAppContext();
		String driverId = UIUtils.getSharedPreferencesString(context,
				"userNo");
		String condition;
		String[] conditionArg;
		if(status){
			condition  = DRIVER_ID + " =? AND "+"status"+" not in (?, ?) ";
			conditionArg = new String[] { driverId, "25", "30" };
		}else{
			condition = DRIVER_ID + " =? AND "+ "status" +" =? ";
			conditionArg = new String[] { driverId, "25" };
		}
		
		Cursor cursor = db.query(TABLE_TRIP, null,condition,conditionArg, null, null, null, null);
		if (cursor.moveToFirst()) {
			SafeJSONArray trips = new SafeJSONArray();
			do {
				SafeJSONObject object = convertToJson(cursor);
				trips.addJSONObject(object);
			} while (cursor.moveToNext());
			cursor.close();
			return trips;
		} 
		cursor.close();
		return null;
	}

    public static int getTripStatus(String tripNo) {

        // Returns 0 both when no row exists and when the stored text is not a number; a NULL
        // status also gives 0, since Integer.parseInt(null) throws NumberFormatException.
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(TABLE_TRIP, null,
                TRIP_NO + " =?", new String[] {tripNo}, null, null, null, null);

        if (cursor.moveToFirst()) {
            String strStatus = cursor.getString(cursor
                    .getColumnIndex("status"));
            cursor.close();
            int status = 0;
            try {
                status = Integer.parseInt(strStatus);
            }catch (NumberFormatException e){
                e.printStackTrace();
            }
            return status;
        }
        cursor.close();

        return 0;
    }

	public static SafeJSONObject getTripByNo(String tripNo) {

		// Returns the first matching row as JSON, or null; handleTrip uses this both before and
		// after writing the trip.
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(TABLE_TRIP, null,
				TRIP_NO + " =?", new String[] {tripNo}, null, null, null, null);

		if (cursor.moveToFirst()) {
			SafeJSONObject trip = convertToJson(cursor);
			cursor.close();
			return trip;
		}
		cursor.close();

		return null;
	}

	public static List<String> getTripsNo(String packageTripNo) {

		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(TABLE_TRIP, new String[] { TRIP_NO },
				PACKAGE_TRIP_NO + " = ? ",
				new String[] { packageTripNo }, null, null, null, null);

		if (cursor.moveToFirst()) {
			List<String> tripsNo = new ArrayList<String>();
			do {

				tripsNo.add(cursor.getString(cursor.getColumnIndex(TRIP_NO)));

			} while (cursor.moveToNext());
			cursor.close();
			return tripsNo;
		}
		cursor.close();

		return null;
	}
	
	public static boolean isTripFinished(String tripNo) {

		SQLiteDatabase db = getReadableDatabase();
		String[] columns = {"status" };
		String selection = TRIP_NO + " =? ";
		String[] selectionArg = new String[] {tripNo };

		Cursor cursor = db.query(TABLE_TRIP, columns, selection,
				selectionArg, null, null, null, null);
		if (cursor.moveToFirst()) {
			String status = cursor.getString(cursor
					.getColumnIndex("status"));
			if (status.equalsIgnoreCase("25") || status.equalsIgnoreCase("30")) {
				cursor.close();
				return true;
			}
		}
		cursor.close();
		return false;
	}

	public static boolean isAnyRunningTrip() {

		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(TABLE_TRIP, null, IS_STARTED + " =? ",
				new String[] { "1" }, null, null, null, null);

		if (cursor.moveToFirst()) {
			cursor.close();
			return true;
		}
		cursor.close();

		return false;
	}

	public static boolean isAnyOnGoingTrip() {

		// Any row of any driver with a status other than 25 or 30 counts, while a NULL status
		// never matches NOT IN.
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(TABLE_TRIP, null, "status" + " not in (?, ?) ",
				new String[] { "25", "30" }, null, null, null, null);

		if (cursor.moveToFirst()) {
			cursor.close();
			return true;
		}
		cursor.close();

		return false;
	}
	
	public static SafeJSONArray getTripsForUpload() {
		// Builds the upload shape for each row with dirty_data 1, including its balance and tasks;
		// returns null when nothing is pending.
		SQLiteDatabase db = getReadableDatabase();

		Cursor cursor = db.query(TABLE_TRIP, null, "dirty_data" + " =?",
				new String[] { "1" }, null, null, null, null);

		if (cursor.moveToFirst()) {

			SafeJSONArray trips = new SafeJSONArray();

			do {

				SafeJSONObject tripObj = convertToJsonForUpload(cursor);
				trips.addJSONObject(tripObj);

			} while (cursor.moveToNext());

			cursor.close();

			return trips;
		}
		cursor.close();

		return null;
	}

	public static long getTripsForUploadCount() {
		// Uses the same dirty_data filter as getTripsForUpload but only counts rows.
		return DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE_TRIP,
				"dirty_data" + " =?", new String[] { "1" });
	}

	private static SafeJSONObject convertToJson(Cursor cursor) {

		// Every column is read as text, so planDepartment and defaultWig come back as JSON text
		// rather than arrays. Start and end times appear only when the column is non-null, and
		// dirty_data is not included.
		SafeJSONObject tripObj = new SafeJSONObject();
		tripObj.putString(TRIP_NO, cursor.getString(cursor.getColumnIndex(TRIP_NO)));
		tripObj.putString(PACKAGE_TRIP_NO, cursor.getString(cursor.getColumnIndex(PACKAGE_TRIP_NO)));
		tripObj.putString(VEHICLE_ID, cursor.getString(cursor.getColumnIndex(VEHICLE_ID)));
		tripObj.putString(TRAILER_ID, cursor.getString(cursor.getColumnIndex(TRAILER_ID)));
		tripObj.putString(DRIVER_ID, cursor.getString(cursor.getColumnIndex(DRIVER_ID)));
		tripObj.putString(DEPARTMENT_CODE, cursor.getString(cursor.getColumnIndex(DEPARTMENT_CODE)));
		tripObj.putString(PLAN_DEPARTMENT, cursor.getString(cursor.getColumnIndex(PLAN_DEPARTMENT)));
		tripObj.putString(DEFAULT_WIG, cursor.getString(cursor.getColumnIndex(DEFAULT_WIG)));
		tripObj.putString(START_BALANCE, cursor.getString(cursor.getColumnIndex(START_BALANCE)));
		tripObj.putString(IS_STARTED, cursor.getString(cursor.getColumnIndex(IS_STARTED)));
		tripObj.putString("status", cursor.getString(cursor.getColumnIndex("status")));
		tripObj.putString("created_at", cursor.getString(cursor.getColumnIndex("created_at")));
		tripObj.putString("updated_at", cursor.getString(cursor.getColumnIndex("updated_at")));
		tripObj.putString("mobile_update", cursor.getString(cursor.getColumnIndex("mobile_update")));
		tripObj.putString("server_update", cursor.getString(cursor.getColumnIndex("server_update")));

		if(!cursor.isNull(cursor.getColumnIndex(START_TIME))){
			tripObj.putString(START_TIME, cursor.getString(cursor.getColumnIndex(START_TIME)));
		}
		if(!cursor.isNull(cursor.getColumnIndex(END_TIME))){
			tripObj.putString(END_TIME, cursor.getString(cursor.getColumnIndex(END_TIME)));
		}

		return tripObj;

	}

	private static SafeJSONObject convertToJsonForUpload(Cursor cursor) {

		// Builds a smaller object than convertToJson, adding the dirty flag and mobile_update. It
		// adds a balance object, taken from the first initial package line, and a tasks array,
		// each left out when its lookup returns null.
		SafeJSONObject tripObj = new SafeJSONObject();
		tripObj.putString(TRIP_NO, cursor.getString(cursor.getColumnIndex(TRIP_NO)));
		tripObj.putString(VEHICLE_ID, cursor.getString(cursor.getColumnIndex(VEHICLE_ID)));
		tripObj.putString(TRAILER_ID, cursor.getString(cursor.getColumnIndex(TRAILER_ID)));
		tripObj.putString(DRIVER_ID, cursor.getString(cursor.getColumnIndex(DRIVER_ID)));
		tripObj.putString("status", cursor.getString(cursor.getColumnIndex("status")));
		tripObj.putString(START_BALANCE, cursor.getString(cursor.getColumnIndex(START_BALANCE)));
		tripObj.putString("dirty_data", cursor.getString(cursor.getColumnIndex("dirty_data")));
		tripObj.putString("mobile_update", cursor.getString(cursor.getColumnIndex("mobile_update")));

		if(!cursor.isNull(cursor.getColumnIndex(START_TIME))){
			tripObj.putString(START_TIME, cursor.getString(cursor.getColumnIndex(START_TIME)));
		}
		if(!cursor.isNull(cursor.getColumnIndex(END_TIME))){
			tripObj.putString(END_TIME, cursor.getString(cursor.getColumnIndex(END_TIME)));
		}

		SafeJSONArray initial_package_line = PackageLine.getInitialPackageLinesForUpload(tripObj.getString(TRIP_NO));
		if(initial_package_line != null){
			tripObj.putSafeJSONObject("balance", initial_package_line.getJSONObject(0));
		}
		
		SafeJSONArray tasks = Task.getTasksForUpload(tripObj.getString(TRIP_NO));
		if(tasks != null){
			tripObj.putSafeJSONArray("tasks", tasks.getJSONArrayObject());
		}
		return tripObj;
	}

	private static ContentValues convertToDB(SafeJSONObject object) {

		// START_BALANCE is read from "balance", so handleTrip's rewrite of that key must come
		// first. dirty_data is put only when present and not null, so an update without it keeps
		// the row's current flag.
		ContentValues values = new ContentValues();
		values.put(TRIP_NO, object.getString(TRIP_NO));
		values.put(PACKAGE_TRIP_NO, object.getString(PACKAGE_TRIP_NO));
		values.put(START_BALANCE, object.getString("balance"));
		values.put(VEHICLE_ID, object.getString(VEHICLE_ID));
		values.put(TRAILER_ID, object.getString(TRAILER_ID));
		values.put(DRIVER_ID, object.getString("driverId"));		
		values.put(DEPARTMENT_CODE, object.getString(DEPARTMENT_CODE));
		values.put("status", object.getInt("status"));
		values.put(START_TIME, object.getString(START_TIME));
		values.put(END_TIME, object.getString(END_TIME));
		
		Logger.debug("dirty-data: "+object.getString("dirty_data"));
		if(!object.getObject().isNull("dirty_data")){
			Logger.debug("dirty-data:: "+object.getString("dirty_data"));
			values.put("dirty_data", object.getString("dirty_data"));
		}
		SafeJSONArray planDepartment = object
				.getJSONArray("planDepartment");
		// Stores only the address codes as JSON text, e.g.
		// [{"addressCode":"A1"},{"addressCode":"B2"}] becomes ["A1","B2"]. An empty or missing
		// planDepartment, like an empty defaultWig, leaves its column out of the values.
		SafeJSONArray addressCode = new SafeJSONArray();
		if (planDepartment != null && planDepartment.length() > 0) {
		
			for (int i = 0; i < planDepartment.length(); i++) {
				SafeJSONObject addressObj = planDepartment.getJSONObject(i);
				String code = addressObj.getString("addressCode");
				addressCode.put(code);
				Logger.debug("addressCode:: "+code);
			}
			values.put(PLAN_DEPARTMENT,addressCode.toString());
		}
		SafeJSONArray defaultWig = object.getJSONArray("defaultWig");
		if (defaultWig != null && defaultWig.length() > 0) {
			values.put(DEFAULT_WIG, defaultWig.toString());
		
		}
		return values;
	}

}
