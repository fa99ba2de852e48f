/*
 * Stores freight quantity lines for each shipment in a local SQLite table and converts them
 * between table rows and SafeJSONObject. Each line is keyed by tripNo, task_id, shipmentNo and
 * unitOfMeasure. Incoming records go through handleGoods, which writes the first three keys onto
 * the JSON, and then through addOrUpdate, which updates rows matching the key and inserts only
 * when none match. Local edits use narrower update methods that rewrite one or two columns; the
 * quantity and dirty-flag updates also stamp mobile_update with the inherited getDateTime value.
 * Readers turn matching rows back into JSON arrays, either as the full row or as a reduced shape
 * holding the keys and quantity.
 */
package com.alex.app.db.structure;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alex.app.models.Logger;
import com.alex.app.models.SafeJSONArray;
import com.alex.app.models.SafeJSONObject;

public class Goods extends Field{
    public static final String TABLE_FREIGHT_QUANTITIES = "freight_quantities";
    public static final String FREIGHT_QUANTITIES_ID = "freightQuantitiesId";
    public static final String QUANTITY = "quantity";
    public static final String ACTUAL_QUANTITY = "actualQuantity";
    public static final String ACTUAL_UNIT_OF_MEASURE = "actualUnitOfMeasure";

    /**
     * The schema declares no primary key or unique constraint, so nothing in it stops two rows
     * from sharing the same four key values; the update-then-insert pattern below is what avoids
     * adding a second one. Every column except dirty_data is TEXT, so quantities are stored,
     * compared and sorted as strings.
     */
    public static final String CREATE_TABLE_FREIGHT_QUANTITIES = "CREATE TABLE " + TABLE_FREIGHT_QUANTITIES
            + "("
            + FREIGHT_QUANTITIES_ID + " TEXT,"
            + "tripNo TEXT,"
            + "task_id TEXT,"
            + "shipmentNo TEXT,"
            + "lineNo TEXT,"
            + "unitOfMeasure TEXT,"
            + QUANTITY + " TEXT,"
            + ACTUAL_QUANTITY + " TEXT,"
            + ACTUAL_UNIT_OF_MEASURE + " TEXT,"
            + "dirty_data INTEGER,"
            + "mobile_update TEXT,"
            + "server_update TEXT,"
            + "created_at TEXT,"
            + "updated_at TEXT"
            +")";

    /**
     * The three parent keys are written into the caller's object, so the passed JSON is changed.
     * The fourth key, unitOfMeasure, must already be in it. The return value is addOrUpdate's
     * result unchanged.
     */
    public static long handleGoods(String tripNo,String taskId,String shipmentNo,SafeJSONObject jsonObject){
        jsonObject.putString("tripNo",tripNo);
        jsonObject.putString("task_id",taskId);
        jsonObject.putString("shipmentNo",shipmentNo);

        long result=addOrUpdate(jsonObject);
        Logger.debug("goods sync: "+result);
        return result;
    }

    /**
     * The update runs first on the full four-column key, and db.update returns how many rows it
     * changed. Only when that count is zero is a row inserted, and the result is then the new
     * rowid, or -1 if the insert fails. A positive result can therefore be either a count or a
     * rowid. Example: an existing line for trip T1, task 5, shipment S9, unit KG is overwritten in
     * place and returns 1; the same call with unit PCS adds a row and returns its rowid.
     */
    public static long addOrUpdate(SafeJSONObject jsonObject) {
        long row;
        SQLiteDatabase db = getWritableDatabase();
        // Only keys that are present and not null in the JSON become columns. An update therefore
        // leaves the missing columns, dirty_data and server_update as they are.
        ContentValues contentValues = convertToDB(jsonObject);

        String whereClause = "tripNo =? AND task_id =? AND shipmentNo =? AND unitOfMeasure =?";
        String[] whereArgs = new String[]{ jsonObject.getString("tripNo"),jsonObject.getString("task_id"),jsonObject.getString("shipmentNo"),jsonObject.getString("unitOfMeasure")};
        row = db.update(TABLE_FREIGHT_QUANTITIES, contentValues, whereClause, whereArgs); // Update
        if (row == 0) {
            row = db.insert(TABLE_FREIGHT_QUANTITIES, null, contentValues); // Insert
        }
        return row;
    }

    /**
     * Sets a new quantity on the lines matching all four keys and records the change time in
     * mobile_update. This method never inserts, so it returns 0 when no such line exists.
     */
    public static int updateFreightQuantities(String tripNo,String taskId,String shipmentNo,String UOM,String quantity){
        SQLiteDatabase db = getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        int row;
        contentValues.put(QUANTITY, quantity);
        contentValues.put("mobile_update", getDateTime());
        String whereClause="tripNo =? AND task_id =? AND shipmentNo =? AND unitOfMeasure =?";
        String[] whereArgs = new String[]{ tripNo, taskId ,shipmentNo,UOM};
        row = db.update(TABLE_FREIGHT_QUANTITIES,contentValues, whereClause, whereArgs);
        return row;
    }

    /**
     * Writes quantity and actualQuantity onto the matching line, without stamping mobile_update.
     * If no line matched, it falls back to handleGoods, which writes the keys onto data and adds
     * the whole object through convertToDB. The method still returns 0 in that case, so 0 means
     * the line was added rather than updated.
     */
    public static int updateEditableFields(String tripNo,String taskId,String shipmentNo,SafeJSONObject data){
        SQLiteDatabase db = getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        int row;

        contentValues.put(QUANTITY,data.getString("quantity"));
        contentValues.put(ACTUAL_QUANTITY,data.getString("actualQuantity"));
        String whereClause="tripNo =? AND task_id =? AND shipmentNo =? AND unitOfMeasure =?";
        String[] whereArgs = new String[]{ tripNo, taskId ,shipmentNo,data.getString("unitOfMeasure")};
        row = db.update(TABLE_FREIGHT_QUANTITIES,contentValues, whereClause, whereArgs);
        Logger.debug("task detail goods update --- result= "+row+", "+tripNo+", "+taskId+", "+shipmentNo+", "+data.getString("unitOfMeasure"));
        if(row==0){
            handleGoods(tripNo,taskId,shipmentNo,data);
        }
        return row;
    }

    /**
     * Sets dirty_data on the matching lines and stamps mobile_update. The flag arrives as a
     * string, but the column has INTEGER affinity, so SQLite stores "1" as the integer 1. The
     * parent task detail is marked through TaskDetail.updateDirtyField only when at least one line
     * changed and the flag is "1"; writing any other value leaves the parent untouched. dirtyData
     * must be non-null because of the equals call.
     */
    public static int updateDirtyData(String tripNo,String taskId,String shipmentNo,String UOM,String dirtyData){
        SQLiteDatabase db = getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        int row;
        contentValues.put("dirty_data", dirtyData);
        contentValues.put("mobile_update", getDateTime());
        String whereClause="tripNo =? AND task_id =? AND shipmentNo =? AND unitOfMeasure =?";
        String[] whereArgs = new String[]{ tripNo, taskId ,shipmentNo,UOM};
        row = db.update(TABLE_FREIGHT_QUANTITIES,contentValues, whereClause, whereArgs);

        Logger.debug("dirty-data: Goods "+row);
        if(row>0&&dirtyData.equals("1")) {
            TaskDetail.updateDirtyField(tripNo,taskId,shipmentNo,dirtyData);
        }
        return row;
    }

    /**
     * Removes every quantity line of one trip across all its tasks and shipments; the count is
     * only logged.
     */
    public static void deleteFreightQuantities(String tripNo){
        SQLiteDatabase db = getWritableDatabase();
        long deleted = db.delete(TABLE_FREIGHT_QUANTITIES, "tripNo =? ",new String[]{tripNo});

        Logger.debug("deleteGoods== "+deleted);
    }

    /**
     * Deletes rows matching a filter built by the caller. Under SQLiteDatabase.delete, a null
     * whereClause removes every row in the table.
     */
    public static void deleteFreightQuantities(String whereClause, String[] whereArgs){
        SQLiteDatabase db = getReadableDatabase();
        long deleted = db.delete(TABLE_FREIGHT_QUANTITIES,whereClause,whereArgs);

        Logger.debug("deleteGoods== "+deleted);
    }

    /**
     * Removes every unit of measure for one shipment and returns the number of rows deleted.
     */
    public static int deleteFreightQuantities(String tripNo,String taskId,String shipmentNo){
        SQLiteDatabase db = getWritableDatabase();
        int row = db.delete(TABLE_FREIGHT_QUANTITIES, "tripNo =? AND task_id =? AND shipmentNo =? ", new String[]{tripNo,taskId,shipmentNo});
        Logger.debug("deleteGoods== "+row);
        return row;
    }

    /**
     * Removes one line identified by the full four-column key and returns 0 when none matched.
     */
    public static int deleteFreightQuantities(String tripNo,String taskId,String shipmentNo,String UOM){
        SQLiteDatabase db = getWritableDatabase();
        int row = db.delete(TABLE_FREIGHT_QUANTITIES, "tripNo =? AND task_id =? AND shipmentNo =? AND unitOfMeasure =?", new String[]{tripNo,taskId,shipmentNo,UOM});
        return row;
    }

    /**
     * Returns every line of one shipment in full JSON form. No ORDER BY is given, so row order is
     * not guaranteed. When nothing matches, the result is null rather than an empty array, so
     * callers must check for null.
     */
    public static SafeJSONArray getFreightQuantities(String tripNo,String taskId, String shipmentNo){
        SQLiteDatabase db = getReadableDatabase();
        Cursor quantitiesCursor =db.query(TABLE_FREIGHT_QUANTITIES,null, "tripNo = ? AND task_id = ? AND shipmentNo =?", new String[]{tripNo,taskId,shipmentNo},null,null,null,null);

        if(quantitiesCursor.moveToFirst()){
            SafeJSONArray quantitiesArray=new SafeJSONArray();
            do{
                quantitiesArray.addJSONObject(convertToJson(quantitiesCursor));
            }while (quantitiesCursor.moveToNext());
            // The cursor is closed on both branches before the method returns.
            quantitiesCursor.close();
            return quantitiesArray;
        }else{
            quantitiesCursor.close();
            return null;
        }
    }

    /**
     * Runs the same query as getFreightQuantities, but each row is reduced to the four key columns
     * and quantity. lineNo, actualQuantity, actualUnitOfMeasure and the timestamps are left out,
     * and the result is again null when nothing matches.
     */
    public static SafeJSONArray getFreightQuantitiesForUpload(String tripNo,String taskId,String shipmentNo){
        SQLiteDatabase db = getReadableDatabase();
        Cursor quantitiesCursor =db.query(TABLE_FREIGHT_QUANTITIES,null, "tripNo = ? AND task_id = ? AND shipmentNo =? ", new String[]{tripNo,taskId,shipmentNo},null,null,null,null);

        if(quantitiesCursor.moveToFirst()){
            SafeJSONArray quantitiesArray=new SafeJSONArray();
            do{
                quantitiesArray.addJSONObject(convertToJsonForUpload(quantitiesCursor));
            }while (quantitiesCursor.moveToNext());
            quantitiesCursor.close();
            return quantitiesArray;
        }else{
            quantitiesCursor.close();
            return null;
        }
    }

    /**
     * Produces the same reduced shape as the upload variant through convertToJsonForStream; the
     * two builders copy identical columns.
     */
    public static SafeJSONArray getFreightQuantitiesForStream(String tripNo,String taskId,String shipmentNo){
        SQLiteDatabase db = getReadableDatabase();
        Cursor quantitiesCursor =db.query(TABLE_FREIGHT_QUANTITIES,null, "tripNo = ? AND task_id = ? AND shipmentNo =? ", new String[]{tripNo,taskId,shipmentNo},null,null,null,null);

        if(quantitiesCursor.moveToFirst()){
            SafeJSONArray quantitiesArray=new SafeJSONArray();
            do{
                quantitiesArray.addJSONObject(convertToJsonForStream(quantitiesCursor));
            }while (quantitiesCursor.moveToNext());
            quantitiesCursor.close();
            return quantitiesArray;
        }else{
            quantitiesCursor.close();
            return null;
        }
    }

    /**
     * Reads the whole table with no filter, in full JSON form, and returns null when the table is
     * empty.
     */
    public static SafeJSONArray getFreightQuantities(){
        SQLiteDatabase db = getReadableDatabase();
        Cursor quantitiesCursor =db.query(TABLE_FREIGHT_QUANTITIES,null, null, null,null,null,null,null);

        if(quantitiesCursor.moveToFirst()){
            SafeJSONArray quantitiesArray=new SafeJSONArray();
            do{
                quantitiesArray.addJSONObject(convertToJson(quantitiesCursor));
            }while (quantitiesCursor.moveToNext());
            quantitiesCursor.close();
            return quantitiesArray;
        }else{
            quantitiesCursor.close();
            return null;
        }
    }

    /**
     * isNull is true both for an absent key and for a JSON null, and either way the column is left
     * out instead of written as null. This is what lets a partial record update only the columns
     * it carries. server_update and dirty_data are never copied here.
     */
    private static ContentValues convertToDB(SafeJSONObject jsonObject) {
        ContentValues contentValues = new ContentValues();

        if (!jsonObject.getObject().isNull(FREIGHT_QUANTITIES_ID)) {
            contentValues.put(FREIGHT_QUANTITIES_ID, jsonObject.getString(FREIGHT_QUANTITIES_ID));
        }

        if (!jsonObject.getObject().isNull("shipmentNo")) {
            contentValues.put("shipmentNo", jsonObject.getString("shipmentNo"));
        }
        if (!jsonObject.getObject().isNull("lineNo")) {
            contentValues.put("lineNo", jsonObject.getString("lineNo"));
        }
        if (!jsonObject.getObject().isNull("tripNo")) {
            contentValues.put("tripNo", jsonObject.getString("tripNo"));
        }
        if (!jsonObject.getObject().isNull("task_id")) {
            contentValues.put("task_id", jsonObject.getString("task_id"));
        }
        if (!jsonObject.getObject().isNull("unitOfMeasure")) {
            contentValues.put("unitOfMeasure", jsonObject.getString("unitOfMeasure"));
        }
        if (!jsonObject.getObject().isNull(QUANTITY)) {
            contentValues.put(QUANTITY, jsonObject.getString(QUANTITY));
        }
        if (!jsonObject.getObject().isNull(ACTUAL_QUANTITY)) {
            contentValues.put(ACTUAL_QUANTITY, jsonObject.getString(ACTUAL_QUANTITY));
        }
        if (!jsonObject.getObject().isNull(ACTUAL_UNIT_OF_MEASURE)) {
            contentValues.put(ACTUAL_UNIT_OF_MEASURE, jsonObject.getString(ACTUAL_UNIT_OF_MEASURE));
        }
        if (!jsonObject.getObject().isNull("created_at")) {
            contentValues.put("created_at", jsonObject.getString("created_at"));
        }
        if (!jsonObject.getObject().isNull("updated_at")) {
            contentValues.put("updated_at", jsonObject.getString("updated_at"));
        }

        if (!jsonObject.getObject().isNull("mobile_update")) {
            contentValues.put("mobile_update", jsonObject.getString("mobile_update"));
        }
        return contentValues;
    }

    /**
     * Copies every column back to its JSON key except dirty_data. The names must match the CREATE
     * TABLE string, since getColumnIndex returns -1 for an unknown column.
     */
    private static SafeJSONObject convertToJson(Cursor cursor){
        SafeJSONObject freightQuantitiesObject=new SafeJSONObject();
        freightQuantitiesObject.putString(FREIGHT_QUANTITIES_ID,cursor.getString(cursor.getColumnIndex(FREIGHT_QUANTITIES_ID)));
        freightQuantitiesObject.putString("shipmentNo", cursor.getString(cursor.getColumnIndex("shipmentNo")));
        freightQuantitiesObject.putString("lineNo", cursor.getString(cursor.getColumnIndex("lineNo")));
        freightQuantitiesObject.putString("tripNo",cursor.getString(cursor.getColumnIndex("tripNo")));
        freightQuantitiesObject.putString("task_id",cursor.getString(cursor.getColumnIndex("task_id")));
        freightQuantitiesObject.putString("unitOfMeasure",cursor.getString(cursor.getColumnIndex("unitOfMeasure")));
        freightQuantitiesObject.putString(QUANTITY,cursor.getString(cursor.getColumnIndex(QUANTITY)));
        freightQuantitiesObject.putString(ACTUAL_QUANTITY,cursor.getString(cursor.getColumnIndex(ACTUAL_QUANTITY)));
        freightQuantitiesObject.putString(ACTUAL_UNIT_OF_MEASURE,cursor.getString(cursor.getColumnIndex(ACTUAL_UNIT_OF_MEASURE)));
        freightQuantitiesObject.putString("created_at",cursor.getString(cursor.getColumnIndex("created_at")));
        freightQuantitiesObject.putString("updated_at",cursor.getString(cursor.getColumnIndex("updated_at")));
        freightQuantitiesObject.putString("mobile_update",cursor.getString(cursor.getColumnIndex("mobile_update")));
        freightQuantitiesObject.putString("server_update",cursor.getString(cursor.getColumnIndex("server_update")));

        return freightQuantitiesObject;
    }

    /**
     * Builds the reduced shape of the four key columns plus quantity.
     */
    private static SafeJSONObject convertToJsonForUpload(Cursor cursor){
        SafeJSONObject goodsObject=new SafeJSONObject();

        goodsObject.putString("shipmentNo", cursor.getString(cursor.getColumnIndex("shipmentNo")));
        goodsObject.putString("tripNo",cursor.getString(cursor.getColumnIndex("tripNo")));
        goodsObject.putString("task_id",cursor.getString(cursor.getColumnIndex("task_id")));
        goodsObject.putString("unitOfMeasure",cursor.getString(cursor.getColumnIndex("unitOfMeasure")));
        goodsObject.putString(QUANTITY,cursor.getString(cursor.getColumnIndex(QUANTITY)));
        return goodsObject;
    }

    private static SafeJSONObject convertToJsonForStream(Cursor cursor){
        SafeJSONObject goodsObject=new SafeJSONObject();

        goodsObject.putString("shipmentNo", cursor.getString(cursor.getColumnIndex("shipmentNo")));
        goodsObject.putString("tripNo",cursor.getString(cursor.getColumnIndex("tripNo")));
        goodsObject.putString("task_id",cursor.getString(cursor.getColumnIndex("task_id")));
        goodsObject.putString("unitOfMeasure",cursor.getString(cursor.getColumnIndex("unitOfMeasure")));
        goodsObject.putString(QUANTITY,cursor.getString(cursor.getColumnIndex(QUANTITY)));
        return goodsObject;
    }
}
