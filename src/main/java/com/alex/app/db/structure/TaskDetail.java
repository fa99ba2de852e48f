/*
 * Keeps one SQLite row per shipment of a task in the task_details table, identified by tripNo,
 * task_id and shipmentNo together, and syncs the rows nested under it. Server JSON enters through
 * handleTaskDetail or updateEditableFields, which write the row and then hand the nested
 * addresses, goods and instructions to Address, Goods and InstructionsDetail. deleteDataByServer
 * prunes a shipment's goods and instructions that the server no longer sends. Local edits go
 * through updateField, which sets dirty_data and, through updateDirtyField, marks the parent Task
 * dirty as well. The read methods rebuild JSON from cursor rows, and two of them attach goods
 * fetched from Goods.
 */
package com.alex.app.db.structure;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alex.app.models.Logger;
import com.alex.app.models.SafeJSONArray;
import com.alex.app.models.SafeJSONObject;

/**
 * The database handles come from getWritableDatabase and getReadableDatabase, which are called
 * unqualified in static methods and so are static members reached through Field.
 */
public class TaskDetail extends Field {
    public static final String TABLE_TASK_DETAILS = "task_details";
    //columns
    public static final String TASK_DETAILS_ID = "taskDetailsId";
    public static final String SHIPMENT_NO = "shipmentNo";
    public static final String SENDER_ADDRESS = "senderAddress";
    public static final String RECEIVER_ADDRESS = "receiverAddress";
    public static final String UNLOAD_ADDRESS = "unloadAddress";
    public static final String BRAND = "brand";




    /**
     * The schema has no primary key or unique constraint, so only the update-then-insert in
     * addOrUpdate keeps (tripNo, task_id, shipmentNo) unique. The sequence, tripNo, task_id,
     * dirty_data and timestamp columns are written as plain strings here and in every query, so
     * renaming one means editing each literal by hand.
     */
    public static final String CREATE_TABLE_TASK_DETAILS = "CREATE TABLE " + TABLE_TASK_DETAILS
            + "("
            + TASK_DETAILS_ID + " TEXT,"
            + SHIPMENT_NO + " TEXT,"
            + "sequence TEXT,"
            + SENDER_ADDRESS + " TEXT,"
            + RECEIVER_ADDRESS + " TEXT,"
            + UNLOAD_ADDRESS + " TEXT,"
            + "tripNo TEXT,"
            + "task_id TEXT,"
            + BRAND + " TEXT,"
            + "dirty_data INTEGER,"
            + "mobile_update TEXT,"
            + "server_update TEXT,"
            + "created_at TEXT,"
            + "updated_at TEXT"
            + ")";

    /**
     * Writes tripNo and taskId into the caller's JSON object before anything else, because
     * convertToDB and addOrUpdate's where clause read them from that object. It returns the result
     * of whichever write ran last. With a sender address and two goods items, that is the second
     * Goods.handleGoods result. With no nested objects it is addOrUpdate's value.
     */
    public static long handleTaskDetail(String tripNo, String taskId, SafeJSONObject taskDetail) {
        taskDetail.putString("tripNo", tripNo);
        taskDetail.putString("task_id", taskId);
        long result = addOrUpdate(taskDetail);
        // Read once so that every goods and instruction row is keyed to this shipment.
        String shipmentNo = taskDetail.getString(SHIPMENT_NO);
        SafeJSONObject jsonObject = taskDetail.getJSONObject(SENDER_ADDRESS);
        if (jsonObject != null) result = Address.handleAddress(jsonObject);
        jsonObject = taskDetail.getJSONObject(RECEIVER_ADDRESS);
        if (jsonObject != null) result = Address.handleAddress(jsonObject);
        jsonObject = taskDetail.getJSONObject(UNLOAD_ADDRESS);
        if (jsonObject != null) result = Address.handleAddress(jsonObject);
        SafeJSONArray goods = taskDetail.getJSONArray("goods");
        // The null check is part of the loop condition, so a missing goods array skips the loop
        // without failing.
        for (int i = 0; goods != null && i < goods.length(); i++) {
            result = Goods.handleGoods(tripNo, taskId, shipmentNo, goods.getJSONObject(i));
        }
        // isNull is true both for an absent key and for a JSON null, and either one skips
        // instruction sync.
        if (!taskDetail.getObject().isNull("instructions")) {
            SafeJSONArray instructionsDetail = taskDetail.getJSONArray("instructions");
            for (int i = 0; i < instructionsDetail.length(); i++) {
                result = InstructionsDetail.handleInstructionDetail(tripNo, taskId, shipmentNo, instructionsDetail.getJSONObject(i));
            }
        }
        return result;
    }

    /**
     * Tries an UPDATE on the three key columns and INSERTs the same values only if no row matched.
     * The result is therefore either an affected-row count, such as 1 for an existing row, or the
     * new rowid, or -1 if the insert fails, and callers cannot tell which kind they got.
     */
    public static long addOrUpdate(SafeJSONObject taskDetails) {
        SQLiteDatabase taskListDB = getWritableDatabase();
        ContentValues values = convertToDB(taskDetails);
        // taskDetailsId and the timestamps are left out of convertToDB and added only here.
        // mobile_update is set to the server's updated_at, so both stamps match right after a
        // sync.
        values.put(TASK_DETAILS_ID, taskDetails.getString(TASK_DETAILS_ID));
        values.put("created_at", taskDetails.getString("created_at"));
        values.put("updated_at", taskDetails.getString("updated_at"));
        values.put("mobile_update", taskDetails.getString("updated_at"));
        long result = taskListDB.update(TABLE_TASK_DETAILS, values, "tripNo =? AND task_id =? AND " + SHIPMENT_NO + " =?", new String[]{taskDetails.getString("tripNo"), taskDetails.getString("task_id"), taskDetails.getString(SHIPMENT_NO)});
        if (result == 0) {
            result = taskListDB.insert(TABLE_TASK_DETAILS, null, values);
        }
        return result;
    }

    /**
     * fieldName is used as the column name exactly as given. Only when at least one row matched is
     * the shipment marked dirty with "1", which also marks its Task. A return of 0 means nothing
     * was written and nothing was flagged.
     */
    public static int updateField(String tripNo, String taskId, String shipmentNo, String fieldName, String fieldData) {
        SQLiteDatabase taskListDB = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(fieldName, fieldData);
        int result = taskListDB.update(TABLE_TASK_DETAILS, values, "tripNo =? AND task_id =? AND " + SHIPMENT_NO + " =?", new String[]{tripNo, taskId, shipmentNo});
        if (result > 0) {
            updateDirtyField(tripNo, taskId, shipmentNo, "1");
        }
        return result;
    }
    /**
     * Reconciles one shipment's goods and instructions with a server payload and leaves the
     * task_details row itself untouched. Goods with units A and B produce the where clause "...
     * unitOfMeasure NOT IN (?, ?)" with args [tripNo, taskId, shipmentNo, A, B]. After each item
     * is updated, rows with any other unit are deleted.
     */
    public static long deleteDataByServer(String tripNo, String taskId, SafeJSONObject taskDetail) {
        long result=0;
        String shipmentNo = taskDetail.getString(SHIPMENT_NO);
        SafeJSONArray goods = taskDetail.getJSONArray("goods");
        // A missing or empty goods array deletes every goods row of this shipment.
        if (goods != null && goods.length() > 0) {
            StringBuilder deleteQuery = new StringBuilder("tripNo =? AND task_id =? AND "
                    + SHIPMENT_NO + " =? AND unitOfMeasure NOT IN (");
            // The array has three slots for the key placeholders, followed by one slot per goods
            // item, in the same order as the ? marks.
            String[] deleteArgs = new String[goods.length() + 3];
            deleteArgs[0] = tripNo;
            deleteArgs[1] = taskId;
            deleteArgs[2] = shipmentNo;
            for (int i = 0; i < goods.length(); i++) {
                SafeJSONObject jsonGoods = goods.getJSONObject(i);
                result = Goods.updateEditableFields(tripNo, taskId, shipmentNo, jsonGoods);
                Logger.debug("task detail goods after --- "+result);
                // The first placeholder gets no leading comma, so the list stays valid SQL.
                deleteQuery.append(i == 0 ? "?" : ", ?");
                deleteArgs[i + 3] = jsonGoods.getString("unitOfMeasure");
            }
            deleteQuery.append(")");
            Goods.deleteFreightQuantities(deleteQuery.toString(), deleteArgs);
            Logger.debug("task detail goods deleted --- "+deleteQuery);
        }
        else {
            Goods.deleteFreightQuantities(tripNo, taskId, shipmentNo);
            Logger.debug("task detail all goods deleted --- ");
        }

        // An absent or null instructions key deletes all of the shipment's instructions. A present
        // but empty array takes neither branch, so its instructions are left as they are.
        if (!taskDetail.getObject().isNull("instructions")) {
            SafeJSONArray instructionsDetail = taskDetail.getJSONArray("instructions");
            if (instructionsDetail != null && instructionsDetail.length() > 0) {
                StringBuilder deleteQuery = new StringBuilder("tripNo =? AND task_id =? AND " + SHIPMENT_NO + " =? AND lineNo NOT IN ("
                );
                String[] deleteArgs = new String[instructionsDetail.length() + 3];
                deleteArgs[0] = tripNo;
                deleteArgs[1] = taskId;
                deleteArgs[2] = shipmentNo;

                for (int i = 0; i < instructionsDetail.length(); i++) {
                    SafeJSONObject jsonInstructionDetail = instructionsDetail.getJSONObject(i);
                    result = InstructionsDetail.updateEditableFields(tripNo, taskId, shipmentNo, jsonInstructionDetail);
                    Logger.debug("task detail instruction after --- "+result);
                    deleteQuery.append(i == 0 ? "?" : ", ?");
                    deleteArgs[i + 3] = jsonInstructionDetail.getString("lineNo");
                }
                deleteQuery.append(")");
                InstructionsDetail.deleteInstructionsDetail(deleteQuery.toString(), deleteArgs);
                Logger.debug("task detail instructions deleted --- "+deleteQuery);
            }
        }else{
            InstructionsDetail.deleteInstructionsDetail(tripNo, taskId, shipmentNo);
        }
        // Holds the last child update's result, or 0 when the payload had no goods or
        // instructions.
        return result;
    }

    /**
     * Changes only the three address codes and sequence on an existing row, then syncs addresses,
     * goods and instructions. If no row matched, it falls back to the full handleTaskDetail insert
     * path. In that case it returns 0, because that call's result is not kept.
     */
    public static long updateEditableFields(String tripNo,String taskId,SafeJSONObject task){
        long result=0;
        SQLiteDatabase taskListDB = getWritableDatabase();
        ContentValues values = new ContentValues();
        // Only each address's addressCode goes into the column. A missing address object leaves
        // that column unchanged rather than clearing it.
        SafeJSONObject senderAddress = task.getJSONObject(TaskDetail.SENDER_ADDRESS);
        if (senderAddress != null) {
            values.put(TaskDetail.SENDER_ADDRESS, senderAddress.getString("addressCode"));
        }
        SafeJSONObject receiverAddress = task.getJSONObject(TaskDetail.RECEIVER_ADDRESS);
        if (receiverAddress != null) {
            values.put(TaskDetail.RECEIVER_ADDRESS, receiverAddress.getString("addressCode"));
        }
        SafeJSONObject unloadAddress = task.getJSONObject(TaskDetail.UNLOAD_ADDRESS);
        if (unloadAddress != null) {
            values.put(TaskDetail.UNLOAD_ADDRESS, unloadAddress.getString("addressCode"));
        }
        values.put("sequence", task.getString("sequence"));
        String shipmentNo = task.getString(TaskDetail.SHIPMENT_NO);
        // Updates only the address codes and sequence, so brand, timestamps and dirty_data keep
        // their stored values.
        result = taskListDB.update(TaskDetail.TABLE_TASK_DETAILS,values, "tripNo =? AND "
                        + "task_id =? AND "+ TaskDetail.SHIPMENT_NO + " =?",
                new String[]{tripNo, taskId, shipmentNo});
        // A matched row leads to the same address, goods and instruction reconciliation as
        // deleteDataByServer. result is overwritten along the way by each step.
        if(result>0) {
            if (senderAddress != null) {
                result = Address.handleAddress(senderAddress);
            }
            if (receiverAddress != null) {
                result = Address.handleAddress(receiverAddress);
            }
            if (unloadAddress != null) {
                result = Address.handleAddress(unloadAddress);
            }
            SafeJSONArray goods = task.getJSONArray("goods");
            if (goods != null && goods.length() > 0) {
                StringBuilder deleteQuery = new StringBuilder("tripNo =? AND task_id =? AND "
                        + SHIPMENT_NO + " =? AND unitOfMeasure NOT IN (");
                String[] deleteArgs = new String[goods.length() + 3];
                deleteArgs[0] = tripNo;
                deleteArgs[1] = taskId;
                deleteArgs[2] = shipmentNo;
                for (int i = 0; i < goods.length(); i++) {
                    SafeJSONObject jsonGoods = goods.getJSONObject(i);
                    result = Goods.updateEditableFields(tripNo, taskId, shipmentNo, jsonGoods);
                    Logger.debug("task detail goods after --- "+result);
                    deleteQuery.append(i == 0 ? "?" : ", ?");
                    deleteArgs[i + 3] = jsonGoods.getString("unitOfMeasure");
                }
                deleteQuery.append(")");
                Goods.deleteFreightQuantities(deleteQuery.toString(), deleteArgs);
                Logger.debug("task detail goods deleted --- "+deleteQuery);
            }
            else {
                Goods.deleteFreightQuantities(tripNo, taskId, shipmentNo);
                Logger.debug("task detail all goods deleted --- ");
            }

            if (!task.getObject().isNull("instructions")) {
                SafeJSONArray instructionsDetail = task.getJSONArray("instructions");
                if (instructionsDetail != null && instructionsDetail.length() > 0) {
                    StringBuilder deleteQuery = new StringBuilder("tripNo =? AND task_id =? AND " + SHIPMENT_NO + " =? AND lineNo NOT IN ("
                    );
                    String[] deleteArgs = new String[instructionsDetail.length() + 3];
                    deleteArgs[0] = tripNo;
                    deleteArgs[1] = taskId;
                    deleteArgs[2] = shipmentNo;

                    for (int i = 0; i < instructionsDetail.length(); i++) {
                        SafeJSONObject jsonInstructionDetail = instructionsDetail.getJSONObject(i);
                        result = InstructionsDetail.updateEditableFields(tripNo, taskId, shipmentNo, jsonInstructionDetail);
                        Logger.debug("task detail instruction after --- "+result);
                        deleteQuery.append(i == 0 ? "?" : ", ?");
                        deleteArgs[i + 3] = jsonInstructionDetail.getString("lineNo");
                    }
                    deleteQuery.append(")");
                    InstructionsDetail.deleteInstructionsDetail(deleteQuery.toString(), deleteArgs);
                    Logger.debug("task detail instructions deleted --- "+deleteQuery);
                }
            }else{
                InstructionsDetail.deleteInstructionsDetail(tripNo, taskId, shipmentNo);
            }
        }
        else{
           // Used when no row exists. The insert path adds goods and instructions through their
           // handle methods and does not delete stale ones.
           handleTaskDetail(tripNo, taskId, task);
        }
        return result;
    }

    /**
     * Writes dirty_data on the matching rows. Only a value of "1" combined with at least one
     * matched row is passed up to Task, so clearing the flag never touches Task. dirtyData must
     * not be null, because equals is called on it.
     */
    public static int updateDirtyField(String tripNo, String taskId, String shipmentNo, String dirtyData) {
        SQLiteDatabase taskListDB = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("dirty_data", dirtyData);
        int result = taskListDB.update(TABLE_TASK_DETAILS, values,  "tripNo =? AND task_id =? AND " + SHIPMENT_NO + " =?", new String[]{tripNo, taskId, shipmentNo});

        Logger.debug("dirty-data: task-detail "+result);
        if(result>0
                && dirtyData.equals("1"))
            Task.updateDirtyField(tripNo, taskId, dirtyData);

        return result;
    }
    /**
     * Removes every detail row of the trip. Goods, instructions and addresses are not deleted
     * here.
     */
    public static int deleteTaskDetail(String tripNo) {
        int deleted = getWritableDatabase().delete(TABLE_TASK_DETAILS, "tripNo =? ", new String[]{tripNo});
        Logger.debug("deleteTaskDetail== " + deleted);
        return deleted;
    }
    public static int deleteTaskDetail(String tripNo, String taskId) {
        int deleted = getWritableDatabase().delete(TABLE_TASK_DETAILS, "tripNo =? AND task_id =? ", new String[]{tripNo, taskId});
        Logger.debug("deleteTaskDetail== " + deleted);
        return deleted;
    }
    /**
     * whereClause and args are passed through as they are, so the number of ? marks must equal
     * args.length.
     */
    public static int deleteTaskDetail(String whereClause,String args[]) {
        int deleted = getReadableDatabase().delete(TABLE_TASK_DETAILS, whereClause, args);
        Logger.debug("deleteTaskDetail== " + deleted);
        return deleted;
    }

    /**
     * Every getter returns null rather than an empty array when no row matches, so callers must
     * check for null. The cursor is closed on both paths.
     */
    public static SafeJSONArray getTaskDetails(String tripNo, String taskId) {
        SQLiteDatabase taskDetailDB = getReadableDatabase();
        Cursor cursor = taskDetailDB.query(TABLE_TASK_DETAILS, null, "tripNo =? AND task_id =?",
                new String[]{tripNo, taskId}, null, null, null, null);
        if (cursor.moveToFirst()) {
            SafeJSONArray jsonArray = new SafeJSONArray();
            do {
                jsonArray.addJSONObject(convertToJson(cursor));
            } while (cursor.moveToNext());
            cursor.close();
            return jsonArray;
        }
        cursor.close();
        return null;
    }
    /**
     * Runs a caller-built selection over all columns. The same placeholder rule as
     * deleteTaskDetail(String, String[]) applies.
     */
    public static SafeJSONArray getTaskDetails(String queryString,String args[]) {
        SQLiteDatabase taskDetailDB = getReadableDatabase();
        Cursor cursor = taskDetailDB.query(TABLE_TASK_DETAILS, null, queryString,
                args, null, null, null, null);
        if (cursor.moveToFirst()) {
            SafeJSONArray jsonArray = new SafeJSONArray();
            do {
                jsonArray.addJSONObject(convertToJson(cursor));
            } while (cursor.moveToNext());
            cursor.close();
            return jsonArray;
        }
        cursor.close();
        return null;
    }
    /**
     * Builds reduced objects for upload through convertToJsonForUpload instead of the full row
     * shape.
     */
    public static SafeJSONArray getTaskDetailsForUpload(String tripNo, String taskId) {
        SQLiteDatabase taskDetailDB = getReadableDatabase();
        Cursor cursor = taskDetailDB.query(TABLE_TASK_DETAILS, null, "tripNo =? AND task_id =? ",
                new String[]{tripNo, taskId}, null, null, null, null);
        if (cursor.moveToFirst()) {
            SafeJSONArray jsonArray = new SafeJSONArray();
            do {
                jsonArray.addJSONObject(convertToJsonForUpload(cursor));
            } while (cursor.moveToNext());
            cursor.close();
            return jsonArray;
        }
        cursor.close();
        return null;
    }
    /**
     * Emits only the keys, sequence and goods from Goods.getFreightQuantitiesForUpload, with no
     * addresses, brand or timestamps. The goods key is omitted when Goods returns null. The
     * columns are looked up by name, and the null projection in the query selects every column, so
     * each lookup finds one.
     */
    private static SafeJSONObject convertToJsonForUpload(Cursor cursor) {
        SafeJSONObject task = new SafeJSONObject();
        task.putString("tripNo", cursor.getString(cursor.getColumnIndex("tripNo")));
        task.putString("task_id", cursor.getString(cursor.getColumnIndex("task_id")));
        task.putString("sequence", cursor.getString(cursor.getColumnIndex("sequence")));
        task.putString(SHIPMENT_NO, cursor.getString(cursor.getColumnIndex(SHIPMENT_NO)));
        SafeJSONArray goods = Goods.getFreightQuantitiesForUpload(cursor.getString(cursor.getColumnIndex("tripNo")), cursor.getString(cursor.getColumnIndex("task_id")), cursor.getString(cursor.getColumnIndex(SHIPMENT_NO)));
        if (goods != null) {
            task.putSafeJSONArray("goods", goods.getJSONArrayObject());
        }
        return task;
    }
    /**
     * Has the same shape as the upload variant, but its goods come from
     * Goods.getFreightQuantitiesForStream.
     */
    public static SafeJSONArray getTaskDetailsForStream(String tripNo, String taskId) {
        SQLiteDatabase taskDetailDB = getReadableDatabase();
        Cursor cursor = taskDetailDB.query(TABLE_TASK_DETAILS, null, "tripNo =? AND task_id =? ",
                new String[]{tripNo, taskId}, null, null, null, null);
        if (cursor.moveToFirst()) {
            SafeJSONArray jsonArray = new SafeJSONArray();
            do {
                jsonArray.addJSONObject(convertToJsonForStream(cursor));
            } while (cursor.moveToNext());
            cursor.close();
            return jsonArray;
        }
        cursor.close();
        return null;
    }
    /**
     * Emits the same four fields as the upload form, and goods appears only when Goods returns
     * rows.
     */
    private static SafeJSONObject convertToJsonForStream(Cursor cursor) {
        SafeJSONObject task = new SafeJSONObject();
        task.putString("tripNo", cursor.getString(cursor.getColumnIndex("tripNo")));
        task.putString("task_id", cursor.getString(cursor.getColumnIndex("task_id")));
        task.putString("sequence", cursor.getString(cursor.getColumnIndex("sequence")));
        task.putString(SHIPMENT_NO, cursor.getString(cursor.getColumnIndex(SHIPMENT_NO)));
        SafeJSONArray goods = Goods.getFreightQuantitiesForStream(cursor.getString(cursor.getColumnIndex("tripNo")), cursor.getString(cursor.getColumnIndex("task_id")), cursor.getString(cursor.getColumnIndex(SHIPMENT_NO)));
        if (goods != null) {
            task.putSafeJSONArray("goods", goods.getJSONArrayObject());
        }
        return task;
    }

    /**
     * Returns every detail row across all trips and tasks.
     */
    public static SafeJSONArray getTaskDetails() {
        SQLiteDatabase taskDetailDB = getReadableDatabase();
        Cursor cursor = taskDetailDB.query(TABLE_TASK_DETAILS, null, null, null,
                null, null, null, null);
        if (cursor.moveToFirst()) {
            SafeJSONArray jsonArray = new SafeJSONArray();
            do {
                jsonArray.addJSONObject(convertToJson(cursor));
            } while (cursor.moveToNext());
            cursor.close();
            return jsonArray;
        }
        cursor.close();
        return null;
    }

    /**
     * Matches on trip and shipment only, so a shipment stored under several task_ids yields one
     * object per task.
     */
    public static SafeJSONArray getTaskShipments(String tripNo, String shipmentNO) {
        SQLiteDatabase taskDetailDB = getReadableDatabase();
        Cursor cursor = taskDetailDB.query(TABLE_TASK_DETAILS, null, "tripNo =? AND " + SHIPMENT_NO + " =? ",
                new String[]{tripNo, shipmentNO}, null, null, null, null);
        if (cursor.moveToFirst()) {
            SafeJSONArray jsonArray = new SafeJSONArray();
            do {
                jsonArray.addJSONObject(convertToJson(cursor));
            } while (cursor.moveToNext());
            cursor.close();
            return jsonArray;
        }
        cursor.close();
        return null;
    }

    /**
     * Leaves out taskDetailsId, the timestamps, dirty_data and server_update. Each address column
     * is set only when its nested object exists, so an update leaves the existing code in place
     * when the object is missing.
     */
    private static ContentValues convertToDB(SafeJSONObject taskDetail) {
        ContentValues values = new ContentValues();
        values.put("tripNo", taskDetail.getString("tripNo"));
        values.put("task_id", taskDetail.getString("task_id"));
        values.put("sequence", taskDetail.getString("sequence"));
        values.put(SHIPMENT_NO, taskDetail.getString(SHIPMENT_NO));
        SafeJSONObject jsonObject = taskDetail.getJSONObject(SENDER_ADDRESS);
        if (jsonObject != null) values.put(SENDER_ADDRESS, jsonObject.getString("addressCode"));
        jsonObject = taskDetail.getJSONObject(RECEIVER_ADDRESS);
        if (jsonObject != null) values.put(RECEIVER_ADDRESS, jsonObject.getString("addressCode"));
        jsonObject = taskDetail.getJSONObject(UNLOAD_ADDRESS);
        if (jsonObject != null) values.put(UNLOAD_ADDRESS, jsonObject.getString("addressCode"));
        values.put(BRAND, taskDetail.getString(BRAND));
        return values;
    }

    /**
     * Addresses come back as plain addressCode strings, not the nested objects received from the
     * server. dirty_data is not included in the result.
     */
    private static SafeJSONObject convertToJson(Cursor cursor) {
        SafeJSONObject task = new SafeJSONObject();
        task.putString(TASK_DETAILS_ID, cursor.getString(cursor.getColumnIndex(TASK_DETAILS_ID)));
        task.putString("tripNo", cursor.getString(cursor.getColumnIndex("tripNo")));
        task.putString("task_id", cursor.getString(cursor.getColumnIndex("task_id")));
        task.putString("sequence", cursor.getString(cursor.getColumnIndex("sequence")));
        task.putString(SHIPMENT_NO, cursor.getString(cursor.getColumnIndex(SHIPMENT_NO)));
        task.putString(SENDER_ADDRESS, cursor.getString(cursor.getColumnIndex(SENDER_ADDRESS)));
        task.putString(RECEIVER_ADDRESS, cursor.getString(cursor.getColumnIndex(RECEIVER_ADDRESS)));
        task.putString(UNLOAD_ADDRESS, cursor.getString(cursor.getColumnIndex(UNLOAD_ADDRESS)));
        task.putString(BRAND, cursor.getString(cursor.getColumnIndex(BRAND)));
        task.putString("created_at", cursor.getString(cursor.getColumnIndex("created_at")));
        task.putString("updated_at", cursor.getString(cursor.getColumnIndex("updated_at")));
        task.putString("mobile_update", cursor.getString(cursor.getColumnIndex("mobile_update")));
        task.putString("server_update", cursor.getString(cursor.getColumnIndex("server_update")));
        return task;
    }
}
