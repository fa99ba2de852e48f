/*
 * Keeps a local copy of the freight unit-of-measure list. requestFromServer posts the driver
 * number to the freight/list endpoint. When the reply has code 1, it upserts each item of the
 * reply's data array into the freight table, keyed by code, through addOrUpdate and convertToDB.
 * getFreightUnitOfMeasures reads every stored row back as JSON through convertToJson. A non-empty
 * live_data array in the same reply also resets the counters of the running position service.
 */
package com.alex.app.db.structure;

import com.alex.app.models.URLs;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.alex.app.MyApplication;
import com.alex.app.backgroundservices.mypositions.MyPositionService;
import com.alex.app.models.Logger;
import com.alex.app.models.SafeJSONArray;
import com.alex.app.models.SafeJSONObject;
import com.alex.app.utilities.UIUtils;
import com.alex.app.webservices.PostRequest;

import java.util.HashMap;

public  class Freight extends Field {
    public static final String TABLE_FREIGHT = "freight";
    public static final String PACKAGE_UNIT_OF_MEASURE_ID = "packageUnitOfMeasureId";
    public static final String CODE = "code";


    /**
     * All columns are TEXT and there is no unique constraint, so code stays unique only because of
     * the update-then-insert in addOrUpdate.
     */
    public static final String CREATE_TABLE_FREIGHT = "CREATE TABLE " + TABLE_FREIGHT + "("
            + PACKAGE_UNIT_OF_MEASURE_ID + " TEXT,"
            + CODE + " TEXT,"
            + UNIT_OF_MEASURE + " TEXT,"
            + DESCRIPTION + " TEXT,"
            + MOBILE_UPDATE + " TEXT,"
            + SERVER_UPDATE + " TEXT,"
            + CREATED_AT + " TEXT,"
            + UPDATED_AT + " TEXT" + ")";

    /**
     * Returns the count of rows updated when a row with this code exists; otherwise it returns the
     * inserted row id, or -1 if the insert fails.
     */
    private static long addOrUpdate(SafeJSONObject jsonObject) {
        SQLiteDatabase sqLiteDatabase = Field.getWritableDatabase();
        ContentValues values = convertToDB(jsonObject);
        long result = sqLiteDatabase.update(TABLE_FREIGHT, values, CODE + " =? ", new String[]{jsonObject.getString(CODE)});
        if (result == 0) result = sqLiteDatabase.insert(TABLE_FREIGHT, null, values);
        return result;
    }

    /**
     * Returns null, not an empty array, when the table has no rows. Rows are read in whatever
     * order SQLite returns them.
     */
    public static SafeJSONArray getFreightUnitOfMeasures() {
        SQLiteDatabase sqLiteDatabase = Field.getReadableDatabase();
        Cursor c = sqLiteDatabase.query(TABLE_FREIGHT, null, null, null, null, null, null, null);
        SafeJSONArray safeJSONArray = null;
        if (c.moveToFirst()) { // data?
            safeJSONArray = new SafeJSONArray();
            do {
                SafeJSONObject safeJSONObject = convertToJson(c);
                safeJSONArray.addJSONObject(safeJSONObject);
            } while (c.moveToNext());
        }
        c.close();
        return safeJSONArray;
    }


    /**
     * Unlike the address conversion, every field is written unconditionally, so an update replaces
     * stored values even with empty ones. mobile_update and server_update are not written; they
     * keep whatever the row already holds, or stay null for a new row.
     */
    private static ContentValues convertToDB(SafeJSONObject data) {
        ContentValues values = new ContentValues();

        values.put(PACKAGE_UNIT_OF_MEASURE_ID, data.getString(PACKAGE_UNIT_OF_MEASURE_ID));
        values.put(CODE, data.getString(CODE));
        values.put(UNIT_OF_MEASURE, data.getString(UNIT_OF_MEASURE));
        values.put(DESCRIPTION, data.getString(DESCRIPTION));
        values.put(CREATED_AT, data.getString(CREATED_AT));
        values.put(UPDATED_AT, data.getString(UPDATED_AT));

        return values;
    }

    /**
     * Reads the current cursor row without moving it. mobile_update and server_update are included
     * even though this class never writes them.
     */
    private static SafeJSONObject convertToJson(Cursor c) {
        SafeJSONObject data = new SafeJSONObject();

        data.putString(PACKAGE_UNIT_OF_MEASURE_ID, c.getString(c.getColumnIndex(PACKAGE_UNIT_OF_MEASURE_ID)));
        data.putString(CODE, c.getString(c.getColumnIndex(CODE)));
        data.putString(UNIT_OF_MEASURE, c.getString(c.getColumnIndex(UNIT_OF_MEASURE)));
        data.putString(DESCRIPTION, c.getString(c.getColumnIndex(DESCRIPTION)));
        data.putString(CREATED_AT, c.getString(c.getColumnIndex(CREATED_AT)));
        data.putString(UPDATED_AT, c.getString(c.getColumnIndex(UPDATED_AT)));
        data.putString(MOBILE_UPDATE, c.getString(c.getColumnIndex(MOBILE_UPDATE)));
        data.putString(SERVER_UPDATE, c.getString(c.getColumnIndex(SERVER_UPDATE)));

        return data;
    }


    public static void requestFromServer() {
        PostRequest postRequest = new PostRequest(MyApplication.getAppContext(), null){
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                Logger.debug("freight-list "+this.responseCode+" ---: "+s);
                // onPostExecute runs after the request completes and receives the raw response
                // body. A null body ends processing here.
                if(s==null) return;
                try{
                    SafeJSONObject jsonData = new SafeJSONObject(s);
                    // Only code 1 counts as success; any other value leaves the table untouched.
                    int responseCode = jsonData.getInt("code");
                    if(responseCode==1) {
                        SafeJSONArray dataArray = jsonData.getJSONArray("data");
                        if(dataArray!=null){
                            // Items are upserted one by one with no transaction. If one throws,
                            // the catch below ends processing, and the items already upserted stay
                            // stored.
                            for(int i=0; i < dataArray.length() ; i++)
                                addOrUpdate(dataArray.getJSONObject(i));
                            // live_data is checked only when data is present. A non-empty array
                            // resets both counters to zero, and only while a position service
                            // instance is set.
                            SafeJSONArray liveData = jsonData.getJSONArray("live_data");
                            if(liveData!=null && liveData.length() > 0) {
                                if(MyPositionService.myPositionService!=null){
                                    MyPositionService.timeCounter = 0;
                                    MyPositionService.delayCounter= 0;
                                }
                            }
                        }
                    }
                }
                catch (Exception e){}
            }
        };

        HashMap<String, String> params = new HashMap<>();
        // The driver number comes from the userNo shared preference.
        params.put( "driverId" , UIUtils.getSharedPreferencesString(MyApplication.getAppContext(), "userNo"));
        postRequest.setParams(params);
        // A URL stored under switched_url_key takes the place of URLs.URL_BASE. The endpoint path
        // is appended directly, so the stored base has to end with its own trailing separator.
        String baseUrl = UIUtils.getSharedPreferencesString(MyApplication.getAppContext(), "switched_url_key", URLs.URL_BASE);

        postRequest.execute(baseUrl +"freight/list");
    }

}
