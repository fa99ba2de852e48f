/*
 * Stores instruction lines attached to a single shipment in a local SQLite table and converts them
 * between table rows and SafeJSONObject. A line is identified by tripNo, task_id, shipmentNo and
 * lineNo. handleInstructionDetail writes the first three onto the JSON, and addOrUpdate then
 * updates the matching row or inserts a new one. updateEditableFields changes only the description
 * and uses that same path when no row matched. The readers return full JSON rows for one shipment
 * or for the whole table, and return null when there are none.
 */
package com.alex.app.db.structure;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alex.app.models.Logger;
import com.alex.app.models.SafeJSONArray;
import com.alex.app.models.SafeJSONObject;

public class InstructionsDetail extends Field{
    public static final String TABLE_INSTRUCTIONS_DETAILS = "instructions_details";
    public static final String INSTRUCTIONS_DETAIL_ID = "instructionDetailId";

    /**
     * No key constraint is declared; only the update-first logic keeps one row per tripNo,
     * task_id, shipmentNo and lineNo.
     */
    public static final String CREATE_TABLE_INSTRUCTIONS_DETAIL = "CREATE TABLE " + TABLE_INSTRUCTIONS_DETAILS
            + "("
            + INSTRUCTIONS_DETAIL_ID + " TEXT,"
            + "tripNo TEXT,"
            + "task_id TEXT,"
            + "shipmentNo TEXT,"
            + "lineNo TEXT,"
            + "description TEXT,"
            + "mobile_update TEXT,"
            + "server_update TEXT,"
            + "created_at TEXT,"
            + "updated_at TEXT"
            + ")";

    /**
     * Writes the three parent keys into the caller's object, so the passed JSON is changed. lineNo
     * must already be in it. Unlike the other handlers, this one does not log its result.
     */
    public static long handleInstructionDetail(String tripNo,String taskID,String shipmentNo,SafeJSONObject jsonObject){
        long result;

        jsonObject.putString("tripNo",tripNo);
        jsonObject.putString("task_id",taskID);
        jsonObject.putString("shipmentNo",shipmentNo);

        result=addOrUpdate(jsonObject);
        return result;
    }

    private static long addOrUpdate(SafeJSONObject jsonObject) {
        long row;
        SQLiteDatabase db = getWritableDatabase();
        ContentValues contentValues = convertToDB(jsonObject);
        contentValues.put(INSTRUCTIONS_DETAIL_ID, jsonObject.getString(INSTRUCTIONS_DETAIL_ID));
        contentValues.put("created_at", jsonObject.getString("created_at"));
        contentValues.put("updated_at", jsonObject.getString("updated_at"));
        contentValues.put("mobile_update", jsonObject.getString("updated_at"));

        String whereClause = "tripNo =? AND task_id =? AND shipmentNo =? AND lineNo =?";
        String[] whereArgs = new String[]{jsonObject.getString("tripNo"),jsonObject.getString("task_id"),jsonObject.getString("shipmentNo"),jsonObject.getString("lineNo")};
        row = db.update(TABLE_INSTRUCTIONS_DETAILS, contentValues, whereClause, whereArgs); // Update
        if (row == 0) {
            row = db.insert(TABLE_INSTRUCTIONS_DETAILS, null, contentValues); // Insert
        }
        return row;
    }

    /**
     * Overwrites only the description of the matching line. When zero rows match,
     * handleInstructionDetail upserts the full object, but the returned update count stays 0, so 0
     * means the line was added by the fallback.
     */
    public static int updateEditableFields(String tripNo,String taskID,String shipmentNo,SafeJSONObject instruction){
        SQLiteDatabase db = getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        int row;

        contentValues.put("description",instruction.getString("description"));
        String lineNo=instruction.getString("lineNo");
        String whereClause="tripNo =? AND task_id =? AND shipmentNo =? AND lineNo =?";
        String[] whereArgs = new String[]{ tripNo, taskID ,shipmentNo,lineNo};
        row = db.update(TABLE_INSTRUCTIONS_DETAILS,contentValues, whereClause, whereArgs);
        Logger.debug("task detail instruction update --- result= "+row+", "+tripNo+", "+taskID+", "+shipmentNo+", "+lineNo);
        if(row==0){
            handleInstructionDetail(tripNo,taskID,shipmentNo,instruction);
        }
        return row;
    }

    /**
     * Removes every instruction detail of one trip; the count is only logged.
     */
    public static void deleteInstructionsDetail(String tripNo){
        SQLiteDatabase db = getWritableDatabase();
        long deleted = db.delete(TABLE_INSTRUCTIONS_DETAILS, "tripNo =? ",new String[]{tripNo});

        Logger.debug("deleteInstructionsDetail== "+deleted);
    }

    /**
     * Deletes rows matching a filter built by the caller. A null whereClause removes all rows.
     */
    public static void deleteInstructionsDetail(String whereClause, String[] whereArgs){
        SQLiteDatabase db = getWritableDatabase();
        long deleted = db.delete(TABLE_INSTRUCTIONS_DETAILS, whereClause, whereArgs);

        Logger.debug("deleteInstructionsDetail== "+ deleted);
    }

    /**
     * Removes all lines of one shipment and returns the number deleted.
     */
    public static int deleteInstructionsDetail(String tripNo,String taskID,String shipmentNo){
        SQLiteDatabase db = getWritableDatabase();
        int row = db.delete(TABLE_INSTRUCTIONS_DETAILS, "tripNo =? AND task_id =? AND shipmentNo =? ", new String[]{tripNo,taskID,shipmentNo});
        Logger.debug("deleteInstructionsDetail== "+row);
        return row;
    }

    /**
     * Removes one line selected by the full four-column key.
     */
    public static int deleteInstructionsDetail(String tripNo,String taskID,String shipmentNo,String lineNo){
        SQLiteDatabase db = getWritableDatabase();
        int row = db.delete(TABLE_INSTRUCTIONS_DETAILS, "tripNo =? AND task_id =? AND shipmentNo =? AND lineNo =?", new String[]{tripNo,taskID,shipmentNo,lineNo});
        return row;
    }

    /**
     * Returns every line of one shipment in full JSON form, with no guaranteed order. The result
     * is null rather than an empty array when nothing matches.
     */
    public static SafeJSONArray getInstructionsDetail(String tripNo,String taskID,String shipmentNo){
        SQLiteDatabase db = getReadableDatabase();
        Cursor instructionsDetailCursor = db.query(TABLE_INSTRUCTIONS_DETAILS, null, "tripNo = ? AND task_id = ? AND shipmentNo =?", new String[]{tripNo,taskID,shipmentNo}, null, null, null, null);

        if(instructionsDetailCursor.moveToFirst()){
            SafeJSONArray detailArray=new SafeJSONArray();
            do{
                detailArray.addJSONObject(convertToJson(instructionsDetailCursor));
            }while (instructionsDetailCursor.moveToNext());
            instructionsDetailCursor.close();
            return detailArray;
        }else{
            instructionsDetailCursor.close();
            return null;
        }
    }

    /**
     * Reads the whole table with no filter and returns null when it is empty.
     */
    public static SafeJSONArray getInstructionsDetail(){
        SQLiteDatabase db = getReadableDatabase();
        Cursor instructionsDetailCursor = db.query(TABLE_INSTRUCTIONS_DETAILS, null, null, null, null, null, null, null);

        if(instructionsDetailCursor.moveToFirst()){
            SafeJSONArray detailArray=new SafeJSONArray();
            do{
                detailArray.addJSONObject(convertToJson(instructionsDetailCursor));
            }while (instructionsDetailCursor.moveToNext());
            instructionsDetailCursor.close();
            return detailArray;
        }else{
            instructionsDetailCursor.close();
            return null;
        }
    }

    //This is helper methods that convert JSONObject to DB table column
    private static ContentValues convertToDB(SafeJSONObject jsonObject) {
        // Copies the four key columns and the description without null checks; addOrUpdate adds
        // the id and the timestamps afterwards.
        ContentValues contentValues = new ContentValues();
        contentValues.put("tripNo", jsonObject.getString("tripNo"));
        contentValues.put("task_id", jsonObject.getString("task_id"));
        contentValues.put("shipmentNo", jsonObject.getString("shipmentNo"));
        contentValues.put("lineNo", jsonObject.getString("lineNo"));
        contentValues.put("description",jsonObject.getString("description"));
        return contentValues;
    }

    /**
     * Copies every column back under the same JSON key. The names must match the CREATE TABLE
     * string, since getColumnIndex returns -1 for an unknown column.
     */
    private static SafeJSONObject convertToJson(Cursor cursor){
        SafeJSONObject object=new SafeJSONObject();
        object.putString(INSTRUCTIONS_DETAIL_ID,cursor.getString(cursor.getColumnIndex(INSTRUCTIONS_DETAIL_ID)));
        object.putString("tripNo",cursor.getString(cursor.getColumnIndex("tripNo")));
        object.putString("task_id",cursor.getString(cursor.getColumnIndex("task_id")));
        object.putString("shipmentNo",cursor.getString(cursor.getColumnIndex("shipmentNo")));
        object.putString("lineNo",cursor.getString(cursor.getColumnIndex("lineNo")));
        object.putString("description",cursor.getString(cursor.getColumnIndex("description")));
        object.putString("created_at",cursor.getString(cursor.getColumnIndex("created_at")));
        object.putString("updated_at",cursor.getString(cursor.getColumnIndex("updated_at")));
        object.putString("mobile_update",cursor.getString(cursor.getColumnIndex("mobile_update")));
        object.putString("server_update",cursor.getString(cursor.getColumnIndex("server_update")));
        return object;
    }
}
