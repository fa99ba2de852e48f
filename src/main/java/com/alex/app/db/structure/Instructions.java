/*
 * Stores task-level instruction lines in a local SQLite table and converts them between table rows
 * and SafeJSONObject. A line is identified by tripNo, task_id and lineNo. handleInstruction writes
 * the first two onto the JSON, and addOrUpdate then updates the matching row or inserts a new one.
 * updateEditableFields changes only the description and falls back to that same path when nothing
 * matched. The readers return full rows or a reduced upload shape, and return null when no row
 * matches.
 */
package com.alex.app.db.structure;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alex.app.models.Logger;
import com.alex.app.models.SafeJSONArray;
import com.alex.app.models.SafeJSONObject;

public class Instructions extends Field{
    public static final String TABLE_INSTRUCTIONS = "instructions";
    public static final String INSTRUCTIONS_ID = "instructionsId";

    /**
     * No key constraint is declared, so uniqueness of tripNo, task_id and lineNo depends on writes
     * going through the update-first path.
     */
    public static final String CREATE_TABLE_INSTRUCTIONS = "CREATE TABLE " + TABLE_INSTRUCTIONS
            + "("
            + INSTRUCTIONS_ID + " TEXT,"
            + "tripNo TEXT,"
            + "task_id TEXT,"
            + "lineNo TEXT,"
            + "description TEXT,"
            + "mobile_update TEXT,"
            + "server_update TEXT,"
            + "created_at TEXT,"
            + "updated_at TEXT"
            + ")";

    /**
     * Writes the trip and task keys into the caller's object before upserting, so the passed JSON
     * is changed. lineNo must already be present.
     */
    public static long handleInstruction(String tripNo,String taskID,SafeJSONObject jsonObject){
        long result;
        jsonObject.putString("tripNo",tripNo);
        jsonObject.putString("task_id",taskID);
        result=addOrUpdate(jsonObject);
        Logger.debug("sync: "+result);
        return result;
    }
    /**
     * Unlike the quantity table, every column is put whether or not the JSON holds it, so an
     * update rewrites the whole row. mobile_update takes the record's updated_at value, so a
     * synced row carries the server's update time as its local change time. If the update matched
     * rows, the result is their count; otherwise it is the inserted rowid, or -1 if the insert
     * fails.
     */
    private static long addOrUpdate(SafeJSONObject jsonObject) {
        long row;
        SQLiteDatabase db = getWritableDatabase();
        ContentValues contentValues = convertToDB(jsonObject);
        contentValues.put(INSTRUCTIONS_ID, jsonObject.getString(INSTRUCTIONS_ID));
        contentValues.put("created_at", jsonObject.getString("created_at"));
        contentValues.put("updated_at", jsonObject.getString("updated_at"));
        contentValues.put("mobile_update", jsonObject.getString("updated_at"));

        String whereClause = "tripNo =? AND task_id =? AND lineNo = ?";
        String[] whereArgs = new String[]{jsonObject.getString("tripNo"),jsonObject.getString("task_id"),jsonObject.getString("lineNo")};
        row = db.update(TABLE_INSTRUCTIONS, contentValues, whereClause, whereArgs); // Update
        if (row == 0) {
            row = db.insert(TABLE_INSTRUCTIONS, null, contentValues); // Insert
        }
        return row;
    }
    /**
     * Overwrites only the description of the matching line. If none matched, the full object is
     * upserted through handleInstruction, which also writes tripNo and task_id onto it. The return
     * value is the update count, so 0 is returned even when the fallback adds a row.
     */
    public static int updateEditableFields(String tripNo,String taskID,SafeJSONObject instruction){
        SQLiteDatabase db = getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        int row;

        contentValues.put("description",instruction.getString("description"));
        String lineNo=instruction.getString("lineNo");
        String whereClause="tripNo =? AND task_id =? AND lineNo =?";
        String[] whereArgs = new String[]{ tripNo, taskID ,lineNo};
        row = db.update(TABLE_INSTRUCTIONS,contentValues, whereClause, whereArgs);
        Logger.debug("task instruction update --- result= "+row+", "+tripNo+", "+taskID+", "+lineNo);
        if(row==0){
            handleInstruction(tripNo,taskID,instruction);
        }
        return row;
    }

    /**
     * Removes every instruction of one trip; the count is only logged.
     */
    public static void deleteInstructions(String tripNo){
        SQLiteDatabase db = getWritableDatabase();
        long deleted = db.delete(TABLE_INSTRUCTIONS, "tripNo =? ",new String[]{tripNo});

        Logger.debug("deleteInstructions== "+deleted);
    }

    /**
     * Deletes rows matching a filter built by the caller. A null whereClause removes all rows.
     */
    public static void deleteInstructions(String whereClause, String[] whereArgs){
        SQLiteDatabase db = getWritableDatabase();
        long deleted = db.delete(TABLE_INSTRUCTIONS, whereClause, whereArgs);

        Logger.debug("deleteInstructionsDetail== "+ deleted);
    }

    /**
     * Removes every line of one task and returns how many rows were deleted.
     */
    public static int deleteInstructions(String tripNo,String taskID){
        SQLiteDatabase db = getWritableDatabase();
        int row = db.delete(TABLE_INSTRUCTIONS, "tripNo =? AND task_id =? ", new String[]{tripNo,taskID});
        return row;
    }

    /**
     * Removes one line selected by the full three-column key.
     */
    public static int deleteInstructions(String tripNo,String taskID,String lineNo){
        SQLiteDatabase db = getWritableDatabase();
        int row = db.delete(TABLE_INSTRUCTIONS, "tripNo =? AND task_id =? AND lineNo = ?", new String[]{tripNo,taskID,lineNo});
        return row;
    }

    /**
     * Builds each full JSON row inline from the cursor. No ORDER BY is given, and the result is
     * null rather than an empty array when nothing matches.
     */
    public static SafeJSONArray getInstructions(String tripNo,String taskID){
        SQLiteDatabase db = getReadableDatabase();
        Cursor instructionsCursor = db.query(TABLE_INSTRUCTIONS, null, "tripNo =? AND task_id =?", new String[]{tripNo,taskID}, null, null, null, null);

        if(instructionsCursor.moveToFirst()){
            SafeJSONArray instructionsArray=new SafeJSONArray();
            do{
                SafeJSONObject jsonObject=new SafeJSONObject();
                jsonObject.putString(INSTRUCTIONS_ID,instructionsCursor.getString(instructionsCursor.getColumnIndex(INSTRUCTIONS_ID)));
                jsonObject.putString("tripNo", instructionsCursor.getString(instructionsCursor.getColumnIndex("tripNo")));
                jsonObject.putString("task_id", instructionsCursor.getString(instructionsCursor.getColumnIndex("task_id")));
                jsonObject.putString("lineNo", instructionsCursor.getString(instructionsCursor.getColumnIndex("lineNo")));
                jsonObject.putString("description",instructionsCursor.getString(instructionsCursor.getColumnIndex("description")));
                jsonObject.putString("created_at",instructionsCursor.getString(instructionsCursor.getColumnIndex("created_at")));
                jsonObject.putString("updated_at",instructionsCursor.getString(instructionsCursor.getColumnIndex("updated_at")));
                jsonObject.putString("mobile_update",instructionsCursor.getString(instructionsCursor.getColumnIndex("mobile_update")));
                jsonObject.putString("server_update",instructionsCursor.getString(instructionsCursor.getColumnIndex("server_update")));
                instructionsArray.addJSONObject(jsonObject);
            }while (instructionsCursor.moveToNext());
            instructionsCursor.close();
            return instructionsArray;
        }else{
            instructionsCursor.close();
            return null;
        }
    }

    /**
     * The upload shape keeps the three key columns and the description, dropping the id and the
     * timestamps; it is also null when no line matches.
     */
    public static SafeJSONArray getInstructionsForUpload(String tripNo,String taskID){
        SQLiteDatabase db = getReadableDatabase();
        Cursor instructionsCursor = db.query(TABLE_INSTRUCTIONS, null, "tripNo =? AND task_id =?", new String[]{tripNo,taskID}, null, null, null, null);

        if(instructionsCursor.moveToFirst()){
            SafeJSONArray instructionsArray=new SafeJSONArray();
            do{
                SafeJSONObject jsonObject=new SafeJSONObject();
                jsonObject.putString("tripNo", instructionsCursor.getString(instructionsCursor.getColumnIndex("tripNo")));
                jsonObject.putString("task_id", instructionsCursor.getString(instructionsCursor.getColumnIndex("task_id")));
                jsonObject.putString("lineNo", instructionsCursor.getString(instructionsCursor.getColumnIndex("lineNo")));
                jsonObject.putString("description",instructionsCursor.getString(instructionsCursor.getColumnIndex("description")));
                instructionsArray.addJSONObject(jsonObject);
            }while (instructionsCursor.moveToNext());
            instructionsCursor.close();
            return instructionsArray;
        }else{
            instructionsCursor.close();
            return null;
        }
    }

    /**
     * Fills only the key columns and the description; addOrUpdate adds the id and the timestamps.
     */
    private static ContentValues convertToDB(SafeJSONObject jsonObject) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("tripNo", jsonObject.getString("tripNo"));
        contentValues.put("task_id", jsonObject.getString("task_id"));
        contentValues.put("lineNo", jsonObject.getString("lineNo"));
        contentValues.put("description",jsonObject.getString("description"));
        return contentValues;
    }
}
