/*
 * Keeps a trip's tasks in the local SQLite "task" table and keeps them in step with server JSON
 * and with local status changes. handleTask and addOrUpdate save a full server task and then pass
 * its address, instructions, task details and package lines to their own tables.
 * updateEditableFields and deleteDataByServer apply partial server edits and prune child rows the
 * server no longer lists. updateTaskStatus writes a new status, marks the task and trip dirty,
 * queues LiveStream entries and derives the trip status from the lowest task status. Reads return
 * SafeJSONObjects in a full, an upload or a stream shape, and most reads hide rows whose
 * is_deleted is set to anything other than null, "" or "0".
 */
package com.alex.app.db.structure;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.alex.app.models.Logger;
import com.alex.app.models.SafeJSONArray;
import com.alex.app.models.SafeJSONObject;
import com.alex.app.utilities.UIUtils;
import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;

import java.io.File;
import java.io.IOException;

/**
 * Only static helpers. getWritableDatabase, getReadableDatabase and getDateTime are not declared
 * here, so they come from Field or one of its superclasses.
 */
public class Task extends Field {


	/**
	 * Table name used by every query in this class.
	 */
	public static final String TABLE_TASK = "task";

	/**
	 * There is no primary key or unique constraint, so one row per task rests only on the
	 * update-then-insert lookup by tripNo and id. Because sequence and status have INTEGER
	 * affinity, numeric strings such as "22" are stored as integers, so MIN, MAX and ORDER BY on
	 * them compare numbers, not text.
	 */
	public static final String CREATE_TABLE_TASK = "CREATE TABLE " + TABLE_TASK + "("
			+ "id TEXT,"
			+ "sequence INTEGER,"
			+ "status INTEGER,"
			+ "actionCode TEXT,"
			+ "tripNo TEXT,"
			+ "vehicleId TEXT,"
			+ "trailerId TEXT,"
			+ "driverId TEXT,"
			+ "lat TEXT,"
			+ "lon TEXT,"
			+ "address TEXT,"
			+ "start TEXT,"
			+ "comment TEXT,"
			+ "dirty_data INTEGER,"
			+ "is_deleted INTEGER,"
			+ "is_new INTEGER,"
			+ "task_file TEXT,"
			+ "notify TEXT,"
			+ "mobile_update TEXT,"
			+ "server_update TEXT,"
			+ "created_at TEXT,"
			+ "updated_at TEXT"
			+ ")";

	/**
	 * Column names, also used as JSON keys when rows are converted.
	 */
	public static final String _ID = "id";
	public static final String SEQUENCE = "sequence";
	public static final String ACTION_CODE = "actionCode";
	public static final String LAT = "lat";
	public static final String LON = "lon";
	public static final String ADDRESS = "address";
	public static final String START = "start";
	public static final String IS_NEW = "is_new";
	public static final String TASK_FILE = "task_file";


	/**
	 * Saves one server task and then its children. The returned value is whatever the last step
	 * assigned, not the row count of the task save. For example, with no address, instructions,
	 * details or packages and status 30, it returns addOrUpdate's result. With status 0 it returns
	 * the LiveStream insert result.
	 */
	public static long handleTask(Context context, SafeJSONObject task){

		long result = 0;

		String tripNo = task.getString("tripNo");
		String driverId = task.getString("driverId");
		String taskId = task.getString("id");

		// if task status is null, 0 or 20
		// convert to 22
		boolean isLiveUpdate = false;
		// A missing or JSON-null status counts as isNull. The status is rewritten on the caller's
		// own object so that convertToDB, reached through addOrUpdate, stores 22. For example,
		// status "20" becomes 22 and the task is queued for a live update.
		if(task.getObject().isNull("status") || (task.getString("status").equals("0") || task.getString("status").equals("20")) ) {
			task.putInt("status", 22);
			isLiveUpdate = true;
		}

		//************** Task
		Logger.debug("task before save --- Id=" + taskId+", No=" + tripNo );


		// Gives the number of rows updated, or the new rowid when it falls back to insert (-1 if
		// the insert fails).
		result  = addOrUpdate(context,task);


		// The trip status is recomputed only when the task row was written, using the numerically
		// lowest status among the trip's non-deleted tasks.
		if(result > 0){
			String lowestTaskStatus = Task.getLowestTaskOfTrip(tripNo);
			Trip.updateTripStatus(tripNo, lowestTaskStatus);
		}


		//************** Address

		if (!task.getObject().isNull("address")) {

			SafeJSONObject address = task.getJSONObject("address");
			// Overwrites the task result. From here on, result only reflects the most recent child
			// write.
			result = Address.handleAddress(address);
		}


		//************** Instructions

		if (!task.getObject().isNull("instructions")) {


			SafeJSONArray instructions = task.getJSONArray("instructions");
			for (int i = 0; i < instructions.length(); i++) {
				// Each instruction is handled on its own, and only the last one's result survives
				// in result.
				result = Instructions.handleInstruction(tripNo, taskId,instructions.getJSONObject(i));
			}
		}


		//************** Task Detail

			SafeJSONArray taskDetails = task.getJSONArray("details");

			// The null check inside the loop condition makes a missing "details" key a no-op.
			for (int i = 0; taskDetails != null && i < taskDetails.length(); i++) {
				Logger.debug("task detail before --- "+ taskDetails.getJSONObject(i));
				result = TaskDetail.handleTaskDetail(tripNo, taskId, taskDetails.getJSONObject(i));
				Logger.debug("task-detail sync: "+ result);
			}

			// Read back only so the log shows the stored state after the sync.
			SafeJSONArray afterDetails = TaskDetail.getTaskDetails(tripNo,taskId);
			Logger.debug("task detail after --- "+  afterDetails);


		//************** Package Lines

			SafeJSONArray taskPackageLines = task.getJSONArray("packages");

			// Same pattern as the details: a missing "packages" key skips the loop.
			for (int i = 0; taskPackageLines != null && i < taskPackageLines.length(); i++) {
				result = PackageLine.handlePackageLine(tripNo, taskId,taskPackageLines.getJSONObject(i));
			}


		//************** Live Send
		if(isLiveUpdate){
			// Built after all child tables are written, so the stream snapshot includes the
			// details and packages saved above.
			SafeJSONObject stream = getTaskForStream(tripNo, taskId);
			// "22" is hard-coded because this branch runs only when the status was forced to 22
			// above.
			result =  LiveStream.insert(driverId, task.getString("tripNo"), task.getString("id"),"22","task_status_update", stream);
			Logger.debug( "livestream: --- result="+ result+", driverId="+ driverId+", type=task_status_update, tripNo="+ task.getString("tripNo")+", taskId="+ task.getString("id")+", status=22");
		}

		return result;
	}

	/**
	 * Upserts a full task row. The update matches on tripNo plus id, and an insert happens only
	 * when no row matched. mobile_update is copied from the server's updated_at. convertToDB may
	 * start a PDF download as a side effect.
	 */
	public static long addOrUpdate(Context context, SafeJSONObject object){

		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = convertToDB(context, object);

		cv.put(_ID, object.getString("id"));
		cv.put("created_at", object.getString("created_at"));
		cv.put("updated_at", object.getString("updated_at"));
		cv.put("mobile_update", object.getString("updated_at"));

		// getString results go through String.valueOf(Object), so a null tripNo or id is bound as
		// the literal text "null" rather than SQL NULL.
		long result = db.update(TABLE_TASK, cv, "tripNo =? AND "+_ID+" =?", new String[]{String.valueOf(object.getString("tripNo")),String.valueOf(object.getString(_ID))});

		// A return of 0 means no existing row had this tripNo and id pair.
		if(result == 0){
			result = db.insert(TABLE_TASK, null, cv);
		}

		return result;
	}

	/**
	 * Unlike addOrUpdate, this matches on id alone, so it updates every row with that id whatever
	 * its trip. It stamps mobile_update with the local time instead of the server's updated_at.
	 */
	public static int updateTask(Context context, SafeJSONObject object){
		SQLiteDatabase db = getWritableDatabase();

		ContentValues cv = convertToDB(context, object);
		cv.put("mobile_update", getDateTime());

		return db.update(TABLE_TASK, cv, _ID +" = ?", new String[]{object.getString(_ID)});

	}

	/**
	 * Removes the local child rows of one task that the server payload no longer contains. The
	 * returned value is the last delete or update count that was assigned.
	 */
	public static int deleteDataByServer(SafeJSONObject object){

		int result = 0;

		String tripNo = object.getString("tripNo");
		String taskId = object.getString(_ID);

		//************** Task Detail

		SafeJSONArray taskDetails = object.getJSONArray("details");
		// A missing or empty details array removes every detail row of the task.
		if( taskDetails == null || taskDetails.length() <= 0){
			result = TaskDetail.deleteTaskDetail(tripNo, taskId);
		}else{

			String whereClause = "tripNo =? AND task_id =? AND shipmentNo NOT IN (" ;
			String delim = "?";
			// The first two slots hold tripNo and taskId, then one slot per shipmentNo. For
			// shipments A and B the clause becomes "... shipmentNo NOT IN (?, ?)" with params
			// [tripNo, taskId, A, B].
			String[] params = new String[taskDetails.length()+2];

			params[0] = tripNo;
			params[1] = taskId;

			for(int i = 0;i<taskDetails.length();i++) {
				SafeJSONObject detail = taskDetails.getJSONObject(i);
				whereClause += delim;
				// The first placeholder has no leading comma, and every later one adds ", ?".
				delim = ", ?";
				params[i+2] = detail.getString("shipmentNo");
			}
			whereClause += ")";


			// The rows about to be deleted are fetched first, so their goods and instruction
			// details can be removed by shipmentNo while those numbers are still known.
			SafeJSONArray deletedetails = TaskDetail.getTaskDetails(whereClause, params);
			Logger.debug("local task detail deleted result --- "+  deletedetails + ",  whereClause= "+ whereClause );

			if(deletedetails !=null){
				for(int i = 0;i<deletedetails.length();i++) {
					SafeJSONObject detail = deletedetails.getJSONObject(i);
					String shipmentNo = detail.getString("shipmentNo");

					// Task Detail  Goods
					int deletedRows = Goods.deleteFreightQuantities(tripNo, taskId, shipmentNo);
					Logger.debug("local task detail goods deleted --- "+  deletedRows );

					// Task Detail Instructions

					deletedRows = InstructionsDetail.deleteInstructionsDetail(tripNo, taskId, shipmentNo);
					Logger.debug("local task detail Instructions deleted --- "+  deletedRows );

				}

				// Deletes the stale detail rows with the same clause and params used to fetch
				// them.
				result = TaskDetail.deleteTaskDetail(whereClause,params );

			}

		}


		//************** Instructions
		if (object.getObject().isNull("instructions")) {

			// A JSON-null or absent instructions key drops all instructions of the task.
			Instructions.deleteInstructions(tripNo, taskId);

		}else{
			SafeJSONArray taskInstructions = object.getJSONArray("instructions");
			// An empty instructions array leaves the stored instructions as they are in this
			// method.
			if(taskInstructions != null && taskInstructions.length() > 0) {

				String whereClause = "tripNo =? AND task_id =? AND lineNo NOT IN (" ;
				String delim = "?";
				String[] params = new String[taskInstructions.length()+2];

				params[0] = tripNo;
				params[1] = taskId;

				for(int i = 0;i<taskInstructions.length();i++) {
					SafeJSONObject instruction = taskInstructions.getJSONObject(i);
					// Existing instructions get their editable fields refreshed before the stale
					// ones are pruned by lineNo.
					result = Instructions.updateEditableFields(tripNo, taskId, instruction);
					Logger.debug("task instruction after --- "+  result );

					whereClause += delim;
					delim = ", ?";
					params[i+2] = instruction.getString("lineNo");
				}

				whereClause += ")";
				// Removes the instructions whose lineNo is not among the ones just listed.
				Instructions.deleteInstructions(whereClause,params );

				Logger.debug("task instructions deleted --- "+  whereClause );

			}

		}


		// Holds the last value assigned above, which can be a detail delete count or an
		// instruction update result.
		return result;
	}

	/**
	 * Applies a partial server edit to an existing task row and then syncs its address, details,
	 * instructions and package lines. It never inserts, so an unknown tripNo and id pair updates 0
	 * rows and all child syncing is skipped.
	 */
	public static int updateEditableFields(SafeJSONObject object){


		Logger.debug("LiveIds: request: tripNo: "+ object.getString("tripNo")+" taskId: "+object.getString("id") + " status: "+object.getString("status") +" bool = " +(object.getString("status").equalsIgnoreCase("30"))  );

		String tripNo = object.getString("tripNo");
		String taskId = object.getString(_ID);

		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		int result = 0;
		boolean isTripStatusUpdate= false;

		// Sequence is always overwritten from the payload.
		cv.put(SEQUENCE, object.getString("sequence"));

		// Only status 30 from the server is written here. Any other status keeps the local value
		// and does not trigger a trip status recalculation.
		if(object.getString("status").equalsIgnoreCase("30")){
			cv.put("status", object.getString("status"));
			isTripStatusUpdate = true;
		}

		if (!object.getObject().isNull("address")) {
			SafeJSONObject address = object.getJSONObject("address");
			// Only the address code is stored on the task row. The full address is saved after the
			// update succeeds.
			cv.put(ADDRESS, address.getString("addressCode"));
		}

		Logger.debug("updatereason: "+  object.has("update_reason") );

		String updateReason = null;
		SafeJSONArray jArray = object.getJSONArray("update_reason");

		// is_new stays untouched only when update_reason is a one-element array whose text
		// contains "sequence is changed". For example, ["sequence is changed"] leaves is_new
		// alone, while ["address changed"], two reasons, an empty array or no array set it to "1".
		if(jArray != null && jArray.length() == 1) {
			// toString gives the array's JSON text, for example ["sequence is changed"], and the
			// contains check runs on that text.
			updateReason = object.getJSONArray("update_reason").toString();

			if (!updateReason.contains("sequence is changed")) {
				cv.put(IS_NEW, "1");
			}
			Logger.debug("updatereason: " + updateReason);

		}else{
			cv.put(IS_NEW, "1");
		}


		// update reason given as array
		if(object.getJSONArray("update_reason") != null){

			// The array form of update_reason is stored in notify as JSON text.
			updateReason = object.getJSONArray("update_reason").toString();
			cv.put("notify", updateReason );
		}

		// update reason given as object
		if(object.getJSONObject("update_reason") != null){

			// The object form is also stored as JSON text in notify, so notify ends up holding
			// whichever form the payload carries.
			updateReason = object.getJSONObject("update_reason").toString();
			cv.put("notify", updateReason );
		}

		// Same tripNo and id match as addOrUpdate, but there is no insert fallback.
		result  = db.update(TABLE_TASK, cv, "tripNo =? AND "+_ID+" =?", new String[]{String.valueOf(object.getString("tripNo")),String.valueOf(object.getString(_ID))});

		Logger.debug("LiveIds: request: update task sql result "+ result);

		// Child tables are touched only when the task row itself existed.
		if(result > 0){

			if(isTripStatusUpdate){
				String lowestTaskStatus = Task.getLowestTaskOfTrip(tripNo);
				Trip.updateTripStatus(tripNo, lowestTaskStatus);
			}

			//************** Address

			if (!object.getObject().isNull("address")) {

				SafeJSONObject address = object.getJSONObject("address");
				Address.handleAddress(address);
			}


			//************** Task Detail

			SafeJSONArray taskDetails = object.getJSONArray("details");
			if( taskDetails == null || taskDetails.length() <= 0){
				result = TaskDetail.deleteTaskDetail(tripNo, taskId);
			}else{

				String whereClause = "tripNo =? AND task_id =? AND shipmentNo NOT IN (" ;
				String delim = "?";
				String[] params = new String[taskDetails.length()+2];

				params[0] = tripNo;
				params[1] = taskId;

				for(int i = 0;i<taskDetails.length();i++) {
					SafeJSONObject detail = taskDetails.getJSONObject(i);
					// The return value of this call is not captured, so the log line prints result
					// from the task update.
					TaskDetail.updateEditableFields(tripNo, taskId, detail);
					Logger.debug("task-detail sync: "+ result);

					whereClause += delim;
					delim = ", ?";
					params[i+2] = detail.getString("shipmentNo");
				}

				whereClause += ")";

				SafeJSONArray deletedetails = TaskDetail.getTaskDetails(whereClause, params);
				Logger.debug("local task detail deleted result --- "+  deletedetails + ",  whereClause= "+ whereClause );

				if(deletedetails !=null){

					for(int i = 0;i<deletedetails.length();i++) {
						SafeJSONObject detail = deletedetails.getJSONObject(i);
						String shipmentNo = detail.getString("shipmentNo");

						// Task Detail  Goods
						int deletedRows = Goods.deleteFreightQuantities(tripNo, taskId, shipmentNo);
						Logger.debug("local task detail goods deleted --- "+  deletedRows );

						// Task Detail Instructions

						deletedRows = InstructionsDetail.deleteInstructionsDetail(tripNo, taskId, shipmentNo);
						Logger.debug("local task detail Instructions deleted --- "+  deletedRows );

					}
					// Removes the stale detail rows after their goods and instruction details are
					// gone.
					result = TaskDetail.deleteTaskDetail(whereClause,params );

				}

			}

			//************** Instructions
			if (object.getObject().isNull("instructions")) {

				Instructions.deleteInstructions(tripNo, taskId);

			}else{

				SafeJSONArray taskInstructions = object.getJSONArray("instructions");
				// Here, unlike in deleteDataByServer, an empty instructions array also removes all
				// stored instructions.
				if(taskInstructions == null || taskInstructions.length() <= 0){
					Instructions.deleteInstructions(tripNo, taskId);
				}else {

					String whereClause = "tripNo =? AND task_id =? AND lineNo NOT IN (" ;
					String delim = "?";
					String[] params = new String[taskInstructions.length()+2];

					params[0] = tripNo;
					params[1] = taskId;

					for(int i = 0;i<taskInstructions.length();i++) {
						SafeJSONObject instruction = taskInstructions.getJSONObject(i);
						result = Instructions.updateEditableFields(tripNo, taskId, instruction);
						Logger.debug("task instruction after --- "+  result );

						whereClause += delim;
						delim = ", ?";
						params[i+2] = instruction.getString("lineNo");
					}

					whereClause += ")";
					Instructions.deleteInstructions(whereClause,params );

					Logger.debug("task instructions deleted --- "+  whereClause );

				}

			}



			//************** PackageLines

			if (object.getObject().isNull("packages")) {

				// JSON-null or absent packages drop every package line of the task.
				PackageLine.deletePackageLines(tripNo, taskId);

			}else{
				SafeJSONArray taskPackageLines = object.getJSONArray("packages");

				if(taskPackageLines == null || taskPackageLines.length() <= 0) {
					PackageLine.deletePackageLines(tripNo, taskId);
				}else{
					// Package lines are matched by entryNo, in the same NOT IN pattern as details
					// and instructions.
					String whereClause = "tripNo =? AND task_id =? AND entryNo NOT IN (" ;
					String delim = "?";
					String[] params = new String[taskPackageLines.length()+2];

					params[0] = tripNo;
					params[1] = taskId;

					for(int i = 0;i<taskPackageLines.length();i++) {
						SafeJSONObject packageLine = taskPackageLines.getJSONObject(i);

						PackageLine.updateEditableFields(tripNo, taskId, packageLine);

						whereClause += delim;
						delim = ", ?";
						params[i+2] = packageLine.getString("entryNo");
					}

					whereClause += ")";

					// Stale lines are listed before deletion so each one's package detail rows can
					// be removed by entryNo first.
					SafeJSONArray deletedLines = PackageLine.getPackageLines(whereClause, params);

					Logger.debug("local task packages deleted result --- "+  deletedLines + ",  whereClause= "+ whereClause );

					if(deletedLines !=null){

						for(int i = 0;i<deletedLines.length();i++) {
							SafeJSONObject line = deletedLines.getJSONObject(i);
							String entryNo = line.getString("entryNo");

							// Package Detail
							result = PackageLineDetail.deletePackageDetail(tripNo, taskId, entryNo);
							Logger.debug("local package detail deleted --- "+  result );
						}

						// Removes the stale package lines after their details.
						PackageLine.deletePackageLines(whereClause,params );
						Logger.debug("task packages deleted --- "+  whereClause );

					}

				}

			}
		}



		// Holds whichever sync step assigned last, so a nonzero value does not by itself show that
		// the task row was updated.
		return result;
	}

	/**
	 * Sets one column on one task and marks the task and its trip dirty only when a row matched.
	 * The key is used as the column name, so it must be a column from CREATE_TABLE_TASK.
	 */
	public static int updateField(String tripNo, String taskId, String key, String val){
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();

		cv.put(key, val);

		int result = db.update(TABLE_TASK, cv, "tripNo =? AND "+_ID+" =? ", new String[]{tripNo, taskId});

		if(result > 0 ){
			updateDirtyField(tripNo, taskId, "1");
		}
		return result;
	}

	/**
	 * Changes a task's status and queues live updates. When moving to 25 from anything other than
	 * 24, a 24 update is queued first, then the new status is queued, then the trip status update
	 * and, for 25, the promotion of the next open task to 23. For example, a task at 23 set to 25
	 * produces stream entries 24, then 25, and may produce 23 for the next task.
	 */
	public static long updateTaskStatus( String driverId, String tripNo,String taskId, String status){

		long result = 0;
		String defaultStatus = "24";
		// The snapshot is taken before the status write, and its status field is overwritten
		// before each insert.
		SafeJSONObject stream = getTaskForStream(tripNo, taskId);


		// When moving to 25, first stream status 24 if the task is not already at 24
		if(status.equalsIgnoreCase("25")){

			//get existing task
			SafeJSONObject currentTask = Task.getTask(tripNo, taskId);
			if(currentTask != null ){
				String currentStatus = currentTask.getString("status");
				if(!currentStatus.equalsIgnoreCase("24") ){
					stream.putString("status", defaultStatus);
					// The stored driverId replaces the argument, and the later inserts in this
					// call also use it.
					driverId = currentTask.getString("driverId");
					result =  LiveStream.insert(driverId, tripNo, taskId, defaultStatus,"task_status_update",stream);
					Logger.debug("livestream: result="+ result+", type=task_status_update, tripNo="+ tripNo+", taskId="+ taskId+", status="+defaultStatus);
				}
			}
		}


		// updateField also sets dirty_data to "1" on the task and its trip.
		int updatedRows = Task.updateField(tripNo, taskId, "status", status);
		Logger.debug("taskStatus update: task: "+ taskId + " result="+ updatedRows);

		stream.putString("status", status);

		result =  LiveStream.insert(driverId, tripNo, taskId, status,"task_status_update",stream);
		Logger.debug("livestream: result="+ result+", type=task_status_update, tripNo="+ tripNo+", taskId="+ taskId+", status="+status);


		String lowestTaskStatus = Task.getLowestTaskOfTrip(tripNo);

		// The trip follows the lowest task status only when that value is above 22 and is neither
		// 25 nor 30. For example, tasks at 25, 24 and 25 give a lowest of 24, so the trip is set
		// to 24 and a trip_status_update is queued. A lowest of 22 or 25 leaves the trip row
		// unchanged.
		if( !(lowestTaskStatus == null || lowestTaskStatus.equals("25") || (lowestTaskStatus.equals("30") )  ||  Integer.valueOf(lowestTaskStatus) <= 22 ) ){

			int tripUpdatedRows = Trip.updateField(tripNo, "status", lowestTaskStatus);
			Logger.debug("tripStatus update: "+ tripUpdatedRows);

			result =  LiveStream.insert(driverId, tripNo, taskId, lowestTaskStatus,"trip_status_update",stream);
			Logger.debug("livestream: result="+ result+", type=trip_status_update, tripNo="+ tripNo+", taskId="+ taskId+", status="+lowestTaskStatus);
		}

		// After status 25, move the next open task from 22 to 23
		if(status.equalsIgnoreCase("25")) {
			// Fetches the open task (status 20 to 24) with the smallest sequence. The task just
			// set to 25 is no longer in that range.
			SafeJSONArray tasks = getTasksByTripNo(tripNo, true, "1");
			if (tasks != null) {
				SafeJSONObject task = tasks.getJSONObject(0);
				String currentStatus = task.getString("status");

				// Only a task still waiting at 22 is promoted. A next task already at 23 or 24 is
				// left as it is.
				if (currentStatus.equalsIgnoreCase("22")) {
					updatedRows = Task.updateField(tripNo, task.getString(_ID), "status", "23");
					SafeJSONObject nextTaskOfStream = getTaskForStream(tripNo, task.getString(_ID));

					Logger.debug("taskStatus update: next task: " + task.getString(_ID) + " result: " + updatedRows);

					result =  LiveStream.insert(driverId, tripNo, task.getString(_ID), "23","task_status_update", nextTaskOfStream);
					Logger.debug("livestream: result="+ result+", type=task_status_update, tripNo="+ tripNo+", taskId="+ task.getString(_ID)+", status=23");
				} else {
					Logger.debug("taskStatus update: this status is not 22 " + currentStatus);
				}
			}
		}

		// Result of the last LiveStream insert made.
		return result;
	}

	/**
	 * Sets the upload flag on one task. Setting it to "1" also flags the trip, while clearing it
	 * does not touch the trip.
	 */
	public static int updateDirtyField(String tripNo, String taskId, String val){
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();

		cv.put("dirty_data", val);
		int result = db.update(TABLE_TASK, cv, "tripNo =? AND "+_ID+" =?", new String[]{tripNo, taskId});
		Logger.debug("dirty-data: task "+  result);

		if(result > 0 && val.equals("1"))
			Trip.updateDirtyField(tripNo, val);

		return result;
	}

	/**
	 * Removes every row of the trip, including soft-deleted ones. Child tables are not touched
	 * here.
	 */
	public static void deleteTask(String tripNo){
		SQLiteDatabase db = getWritableDatabase();
		int deletedRows = db.delete(TABLE_TASK, "tripNo =? ", new String[]{tripNo});
		Logger.debug("deleteTask== "+ deletedRows);
	}

	/**
	 * Returns the number of rows removed for this tripNo and id pair.
	 */
	public static int deleteTask(String tripNo, String taskId){
		String[] args = new String[]{tripNo, taskId};
		return getWritableDatabase().delete(TABLE_TASK, "tripNo =? AND "+_ID+" =?", args);
	}


	/*************************************GET*****************************************/

	public static String getLowestTaskOfTrip(String tripNo){

		// Returns the smallest status among the trip's tasks that are not soft-deleted, as a
		// string. It is null when the trip has no such tasks.
		SQLiteDatabase db = getReadableDatabase();
		String status = null;
		String[] cols = {
				"MIN(status)"
		};

		// Soft-deleted rows are skipped. is_deleted counts as not deleted when it is NULL, empty
		// or "0".
		Cursor cursor = db.query(TABLE_TASK,cols, "tripNo =? AND (is_deleted IS NULL OR is_deleted =? OR is_deleted =? )" , new String[]{tripNo,"","0"} , null, null, null, null);


		// An aggregate query without GROUP BY always returns one row, so this branch is taken and
		// status reads SQL NULL as null when nothing matches.
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			status = cursor.getString(0);
			cursor.close();
		} else {
			cursor.close();
		}

		return status;

	}
	/**
	 * Highest sequence among the trip's non-deleted tasks, or null when there are none. The
	 * INTEGER affinity makes it numeric, so 10 beats 9.
	 */
	public static String getMaxSequence(String tripNo){

		SQLiteDatabase db = getReadableDatabase();
		String sequence = null;
		String[] cols = {
				"MAX("+SEQUENCE+")"
		};

		Cursor cursor = db.query(TABLE_TASK,cols, "tripNo =? AND (is_deleted IS NULL OR is_deleted =? OR is_deleted =? )" , new String[]{tripNo,"","0"} , null, null, null, null);


		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			sequence = cursor.getString(0);
		}

		cursor.close();
		return sequence;

	}

	/**
	 * Every row of every trip, soft-deleted ones included. It returns null, not an empty array,
	 * when the table is empty.
	 */
	public static SafeJSONArray getTasks(){

		SQLiteDatabase db = getReadableDatabase();

		Cursor c = db.query(TABLE_TASK,null, null, null , null, null, null, null );

		if (c.moveToFirst()) {
			SafeJSONArray jArray = new SafeJSONArray();

			do {
				jArray.addJSONObject(convertToJson(c));
			} while (c.moveToNext());

			c.close();
			return jArray;

		}

		c.close();
		return null;

	}

	/**
	 * Get Task list based on trip number
	 * @param tripNo
	 */
	public static SafeJSONArray getTasks(String tripNo, boolean isException){

		// With isException false it keeps tasks whose actionCode is LEVERING or UNLOAD DEPOT, and
		// with true it keeps every other action code. A task with a NULL actionCode is returned by
		// neither, because SQL IN and NOT IN are not true for NULL.
		SQLiteDatabase db = getReadableDatabase();
		String whereClause = "";
		// The same params serve both branches, since each clause has two placeholders for the
		// action codes.
		String[] params = new String[]{tripNo,"","0", "LEVERING", "UNLOAD DEPOT"};

		// split it by filtered and for future unfilted
		if(!isException){
			 params = new String[]{tripNo,"","0", "LEVERING", "UNLOAD DEPOT"};
			  whereClause = "tripNo =? AND (is_deleted IS NULL OR is_deleted =? OR is_deleted =?) AND "+ ACTION_CODE +" COLLATE UNICODE IN (?, ?) ";

		}else{
			 whereClause = "tripNo =? AND (is_deleted IS NULL OR is_deleted =? OR is_deleted =?) AND "+ ACTION_CODE +" COLLATE UNICODE NOT IN (?, ?) ";
		}

		Cursor c = db.query(TABLE_TASK,null, whereClause, params , null, null, null, null );

		if (c.moveToFirst()) {
			SafeJSONArray jArray = new SafeJSONArray();

			do {
				jArray.addJSONObject(convertToJson(c));
			} while (c.moveToNext());

			c.close();
			return jArray;

		}
		c.close();
		return null;

	}

	/**
	 * All non-deleted tasks of the trip in no set order, or null when there are none.
	 */
	public static SafeJSONArray getTasksByTripNo(String tripNo){

		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.query(TABLE_TASK,null, "tripNo =? AND (is_deleted IS NULL OR is_deleted =? OR is_deleted =? )", new String[]{tripNo,"","0"} , null, null, null, null );

		if (c.moveToFirst()) {
			SafeJSONArray jArray = new SafeJSONArray();

			do {
				jArray.addJSONObject(convertToJson(c));
			} while (c.moveToNext());

			c.close();
			return jArray;

		}

		c.close();
		return null;

	}

	/**
	 * Define future sequence order
	 *
	 * @param tripNo
	 * @param onlyNotFinal
	 * @param limit
	 * @return tasks ordered by sequence, or null if none match
	 */
	public static SafeJSONArray getTasksByTripNo(String tripNo, boolean onlyNotFinal, String limit){

		// With onlyNotFinal true it keeps statuses 20 to 24, and with false it keeps 25 and 30.
		// Results are ordered by ascending numeric sequence. limit is passed straight to SQL
		// LIMIT, and null means no limit, so "1" yields just the lowest-sequence match.
		SQLiteDatabase db = getReadableDatabase();

		String whereClause = "";
		String[] params = new String[]{tripNo,"","0", "20","21","22","23","24"};

		// split it by filtered and for future unfilted
		if(!onlyNotFinal){
			params = new String[]{tripNo,"","0","25","30"};
			whereClause = "tripNo =? AND (is_deleted IS NULL OR is_deleted =? OR is_deleted =?) AND status in (?, ?) ";

		}else{
			whereClause = "tripNo =? AND (is_deleted IS NULL OR is_deleted =? OR is_deleted =?) AND status in (?, ?, ?, ?, ?) ";
		}
		// The status strings in params compare against the INTEGER column after SQLite's affinity
		// conversion, so "22" matches a stored 22.
		Cursor c = db.query(TABLE_TASK,null, whereClause, params , null, null, SEQUENCE, limit );

		if (c.moveToFirst()) {
			SafeJSONArray jArray = new SafeJSONArray();

			do {
				jArray.addJSONObject(convertToJson(c));
			} while (c.moveToNext());

			c.close();
			return jArray;

		}

		c.close();
		return null;

	}

	/**
	 * Looks up by id alone, without the trip or soft-delete filters, and takes the first matching
	 * row.
	 */
	public static SafeJSONObject getTaskForUpload(String taskId){

		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.query(TABLE_TASK,null, _ID+" =? ", new String[]{taskId} , null, null, null, null);

		if (c.moveToFirst()) {

			SafeJSONObject jObject = convertToJsonForUpload(c);
			c.close();
			return jObject;
		}

		c.close();
		return null;

	}

	/**
	 * Dirty rows of the trip, soft-deleted ones included, each with its details and package lines
	 * attached. The upload shape carries is_deleted so the receiver can see those deletions.
	 */
	public static SafeJSONArray getTasksForUpload(String tripNo){

		SQLiteDatabase db = getReadableDatabase();

		Cursor c = db.query(TABLE_TASK,null, "tripNo =? AND dirty_data =?", new String[]{tripNo,"1"} , null, null, null, null );

		if (c.moveToFirst()) {
			SafeJSONArray jArray = new SafeJSONArray();

			do {
				jArray.addJSONObject(convertToJsonForUpload(c));
			} while (c.moveToNext());

			c.close();

			return jArray;
		}


		c.close();
		return null;

	}

	/**
	 * Stream-shaped snapshot of one non-deleted task, or null when it is missing or soft-deleted.
	 */
	public static SafeJSONObject getTaskForStream(String tripNo, String taskId){

		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.query(TABLE_TASK,null, "tripNo =? AND "+_ID+" =? AND (is_deleted IS NULL OR is_deleted =? OR is_deleted =? )", new String[]{tripNo,taskId, "", "0"} , null, null, null, null);

		if (c.moveToFirst()) {
			SafeJSONObject jObject = convertToJsonForStream(c);
			c.close();
			return jObject;
		}

		c.close();
		return null;

	}
	/**
	 * Takes one non-deleted task of the trip. With no ORDER BY, SQLite does not define which row
	 * that is.
	 */
	public static SafeJSONObject getTaskForStream(String tripNo){

		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.query(TABLE_TASK,null, "tripNo =? AND (is_deleted IS NULL OR is_deleted =? OR is_deleted =? )", new String[]{tripNo, "", "0"} , null, null, null, "1");

		if (c.moveToFirst()) {

			SafeJSONObject jObject = convertToJsonForStream(c);
			c.close();
			return jObject;
		}

		c.close();
		return null;

	}

	/**
	 * Full-shape task, or null when the pair is missing or soft-deleted.
	 */
	public static SafeJSONObject getTask(String tripNo, String taskId){

		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.query(TABLE_TASK,null, "tripNo =? AND "+_ID+" =? AND (is_deleted IS NULL OR is_deleted =? OR is_deleted =? )", new String[]{tripNo,taskId, "", "0"} , null, null, null, null);

		if (c.moveToFirst()) {

			SafeJSONObject jObject = convertToJson(c);
			c.close();
			return jObject;
		}

		c.close();
		return null;

	}

	/**
	 * Returns 0 when the task is missing or soft-deleted, when its status is NULL, or when the
	 * status is not numeric. Integer.valueOf throws NumberFormatException for null as well, and
	 * that exception is caught.
	 */
	public static int getTaskStatus(String tripNo,String taskId){

		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.query(TABLE_TASK,null, "tripNo =? AND "+_ID+" =? AND (is_deleted IS NULL OR is_deleted =? OR is_deleted =? )", new String[]{tripNo,taskId, "", "0"} , null, null, null, null);
		int status = 0;
		if (c.moveToFirst()) {

			String statusString = c.getString(c.getColumnIndex("status"));
			c.close();

			try{
				status = Integer.valueOf(statusString);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}

			return status;
		}
		c.close();

		return status;

	}

	/*************************************DATABASE UTILS***********************************/


	private static ContentValues convertToDB(Context context, SafeJSONObject object){
		// Maps the server JSON fields to columns. id, created_at, updated_at and mobile_update are
		// left for callers to add. status is read with getInt, so it is written as a number.
		ContentValues cv = new ContentValues();

	 	cv.put(SEQUENCE, object.getString("sequence"));
		cv.put("status", object.getInt("status"));
		cv.put( ACTION_CODE, object.getString("actionCode"));
		cv.put( "tripNo", object.getString("tripNo"));
		cv.put( "vehicleId", object.getString("vehicleId"));
		cv.put( "trailerId", object.getString("trailerId"));
		cv.put( "driverId", object.getString("driverId"));
		cv.put( LAT, object.getString("lat"));
		cv.put( LON, object.getString("lon"));

		// The nested address object is stored as its addressCode only.
		if (!object.getObject().isNull("address")) {
			SafeJSONObject address = object.getJSONObject("address");
			cv.put( ADDRESS, address.getString("addressCode"));
		}

		cv.put( START, object.getString("start"));
		cv.put( TASK_FILE, object.getString("task_file"));

		Logger.debug("dirty-data: update dirty data if task status is zero or 20 then change it to 22 statua "+ object.getString("dirty_data"));
		// dirty_data is written only when the payload carries it, so an update without it keeps
		// the stored flag.
		if (!object.getObject().isNull("dirty_data")) {
			Logger.debug("dirty-data:: " + object.getString("dirty_data"));
			cv.put("dirty_data", object.getString("dirty_data"));
		}

		// Task Pdf file download
		if(object.getString("task_file") != null && object.getString("task_file").length() > 0)
			downloadPDF(context, object.getString("task_file"), object.getString("id"));

 		// Any PDF download started above runs asynchronously, so these values are returned before
 		// it finishes.
 		return cv;
	}

	/**
	 * Downloads the task's PDF through the AndroidNetworking library into the Documents directory
	 * from storeFile. For id T1 the file name is PDF_T1_.pdf. The listeners only log, so callers
	 * never learn the outcome.
	 */
	private static void downloadPDF(Context context, String downloadURL, String id){

		// This can be "" when storeFile catches an IOException.
		String directoryPath = storeFile(context);
		Logger.debug("directoryPath: "+ directoryPath);

		String fileName = "PDF_"+ id +"_"  + ".pdf";

		// Task Pdf file download
		AndroidNetworking.download(downloadURL,directoryPath,fileName)
				.setTag("downloadTest")
				.setPriority(Priority.MEDIUM)
				.build()
				.setDownloadProgressListener(new DownloadProgressListener() {
					@Override
					public void onProgress(long bytesDownloaded, long totalBytes) {

						Logger.debug("downloading: "+ id );

					}
				})
				.startDownload(new DownloadListener() {
					@Override
					public void onDownloadComplete() {

						Logger.debug("downloading: Complete"+ id );

					}

					@Override
					public void onError(ANError error) {

						Logger.debug("downloading: Error"+ id );
					}
				});

	}

	/**
	 * Picks the documents directory. Android 7.0 (API 24) and later use getExternalFilesDir, while
	 * older versions build the same app-specific path by hand. It returns "" if an IOException is
	 * caught.
	 */
	public static String storeFile( Context context)  {

		String filePath = "";
		try {

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				filePath = getDocumentsDirectory(context);
			}else{
				filePath = getOutputMediaFile(context);
			}

		} catch (IOException e) {
			e.printStackTrace();

		}

		return filePath;
	}

	/** Returns the Documents directory path on external storage, creating it if needed */
	public static  String getOutputMediaFile(Context context){

		// To be safe, you should check that the SDCard is mounted
		// using Environment.getExternalStorageState() before doing this.

		File file = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + context.getPackageName()
				+ "/files/" + Environment.DIRECTORY_DOCUMENTS);

		// Create the storage directory if it does not exist
				if (! file.exists()){
					Log.e("getOutputMediaFile", "dir doesn't exist ");
					if (! file.exists()){
						Log.e("getOutputMediaFile", "dir doesn't exist ");
						// A failed mkdirs is only logged, and the path is returned either way.
						if (! file.mkdirs()){
							Log.e("getOutputMediaFile", "can't make dir  ");
						}
					}
				}
		return file.getAbsolutePath();
	}

	/**
	 * Resolves the app's own Documents directory on external storage through
	 * Context.getExternalFilesDir.
	 */
	public static String getDocumentsDirectory(Context context) throws IOException {
		// App-specific Documents directory on external storage
		File directory = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);

		return directory.getAbsolutePath();
	}


	/**
	 * Full shape used by the general getters. Every value is read as a string, and is_deleted,
	 * dirty_data, mobile_update and server_update are left out. "address" holds the stored address
	 * code, not an object.
	 */
	private static SafeJSONObject convertToJson(Cursor cursor){
		SafeJSONObject object = new SafeJSONObject();

		object.putString("id", cursor.getString(cursor.getColumnIndex(_ID)));
		object.putString("sequence", cursor.getString(cursor.getColumnIndex(SEQUENCE)));
		object.putString("comment", cursor.getString(cursor.getColumnIndex("comment")));
		object.putString("status", cursor.getString(cursor.getColumnIndex("status")));
		object.putString("actionCode", cursor.getString(cursor.getColumnIndex(ACTION_CODE)));
		object.putString("tripNo", cursor.getString(cursor.getColumnIndex("tripNo")));
		object.putString("vehicleId", cursor.getString(cursor.getColumnIndex("vehicleId")));
		object.putString("trailerId", cursor.getString(cursor.getColumnIndex("trailerId")));
		object.putString("driverId", cursor.getString(cursor.getColumnIndex("driverId")));
		object.putString("lat", cursor.getString(cursor.getColumnIndex(LAT)));
		object.putString("lon", cursor.getString(cursor.getColumnIndex(LON)));
		object.putString("address", cursor.getString(cursor.getColumnIndex(ADDRESS)));
		object.putString("start", cursor.getString(cursor.getColumnIndex(START)));
		object.putString("is_new", cursor.getString(cursor.getColumnIndex(IS_NEW)));
		object.putString("task_file", cursor.getString(cursor.getColumnIndex(TASK_FILE)));
		object.putString("notify", cursor.getString(cursor.getColumnIndex("notify")));
		object.putString("created_at", cursor.getString(cursor.getColumnIndex("created_at")));
		object.putString("updated_at", cursor.getString(cursor.getColumnIndex("updated_at")));

		return object;

	}
	/**
	 * Upload shape. It tags the record with from_type "mobile" and attaches details and package
	 * lines when those exist.
	 */
	private static SafeJSONObject convertToJsonForUpload(Cursor cursor){

		SafeJSONObject object = new SafeJSONObject();
		object.putString("id", cursor.getString(cursor.getColumnIndex(_ID)));
		object.putString("sequence", cursor.getString(cursor.getColumnIndex(SEQUENCE)));
		object.putString("status", cursor.getString(cursor.getColumnIndex("status")));
		object.putString("actionCode", cursor.getString(cursor.getColumnIndex(ACTION_CODE)));
		object.putString("driverId", cursor.getString(cursor.getColumnIndex("driverId")));
		object.putString("tripNo", cursor.getString(cursor.getColumnIndex("tripNo")));
		object.putString("is_deleted", cursor.getString(cursor.getColumnIndex("is_deleted")));
		object.putString("driverId", cursor.getString(cursor.getColumnIndex("driverId")));
		object.putString("start", cursor.getString(cursor.getColumnIndex(START)));
		object.putString("address", cursor.getString(cursor.getColumnIndex(ADDRESS)));

		object.putString("from_type", "mobile");


		// Only MANUAL tasks get their full address record attached under address_data, looked up
		// by the stored address code.
		if(cursor.getString(cursor.getColumnIndex(ACTION_CODE)).equalsIgnoreCase("MANUAL")){

			// Skipped when the task has no address code or an empty one.
			if (!object.getObject().isNull("address") && object.getString("address").length() > 0 ) {

				SafeJSONObject address_data = Address.getAddressForUpload(object.getString("address"));
				object.putSafeJSONObject("address_data" ,address_data );

			}
		}

		// Task Detail object
		String tripNo = cursor.getString(cursor.getColumnIndex("tripNo"));
		String taskId = cursor.getString(cursor.getColumnIndex(_ID));

		SafeJSONArray details = TaskDetail.getTaskDetailsForUpload(tripNo, taskId);
		if(details != null){
			// The details are attached through their underlying JSON array.
			object.putSafeJSONArray("details", details.getJSONArrayObject());
		}

		// PackageLines
		SafeJSONArray packageLines = PackageLine.getPackageLinesForUpload(tripNo, taskId);
		if(packageLines != null){
			object.putSafeJSONArray("packages", packageLines.getJSONArrayObject());
		}

		return object;
	}

	/**
	 * Slim stream shape: identity, sequence, status and driver, plus the stream form of details
	 * and package lines.
	 */
	private static SafeJSONObject convertToJsonForStream(Cursor cursor){

		SafeJSONObject object = new SafeJSONObject();

		object.putString("id", cursor.getString(cursor.getColumnIndex(_ID)));
		object.putString("sequence", cursor.getString(cursor.getColumnIndex(SEQUENCE)));
		object.putString("status", cursor.getString(cursor.getColumnIndex("status")));
		object.putString("tripNo", cursor.getString(cursor.getColumnIndex("tripNo")));
		object.putString("driverId", cursor.getString(cursor.getColumnIndex("driverId")));

		// Task Detail object
		String tripNo = cursor.getString(cursor.getColumnIndex("tripNo"));
		String taskId = cursor.getString(cursor.getColumnIndex(_ID));

		SafeJSONArray details = TaskDetail.getTaskDetailsForStream(tripNo, taskId);
		if(details != null){
			object.putSafeJSONArray("details", details.getJSONArrayObject());
		}

		// PackageLines
		SafeJSONArray packageLines = PackageLine.getPackageLinesForStream(tripNo, taskId);
		if(packageLines != null){
			object.putSafeJSONArray("packages", packageLines.getJSONArrayObject());
		}

		return object;
	}

	/**
	 * Builds an unsaved MANUAL task for the trip, and the caller must still store it. Vehicle,
	 * trailer, driver, coordinates and sequence are set only when the trip row exists.
	 */
	public static SafeJSONObject createNewTask(String tripNo){

		SafeJSONObject newtask = new SafeJSONObject();
		// The id is generated locally from UIUtils.getRandomString.
		newtask.putString("id", UIUtils.getRandomString());
		// A new task starts at 22, the same status handleTask forces on incoming tasks.
		newtask.putString("status", "22");
		newtask.putString("actionCode", "MANUAL");
		newtask.putString("start", "");
		newtask.putString("created_at", "");
		newtask.putString("updated_at", "");
		newtask.putString("tripNo", tripNo);

		SafeJSONObject trip = Trip.getTripByNo(tripNo);
		if(trip != null){

			newtask.putString("vehicleId", trip.getString("vehicleId"));
			newtask.putString("trailerId", trip.getString("trailerId"));
			newtask.putString("driverId", trip.getString("driverId"));
			newtask.putString("lat", "");
			newtask.putString("lon", "");

			// default sequence taken from the first open task
			SafeJSONArray tasks = getTasksByTripNo(tripNo, true, "1");
			if(tasks != null){
				SafeJSONObject task = tasks.getJSONObject(0);
				newtask.put("sequence", task.getString("sequence"));
			}else{
				newtask.put("sequence", "1");
			}

		}

		return newtask;
	}
}
