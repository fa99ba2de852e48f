/*
 * Stores addresses received as JSON in the SQLite addresses table and reads them back as JSON.
 * Writes go through addOrUpdate, which converts the object with convertToDB, updates the rows
 * whose addressCode matches and inserts only when none matched. Reads query by addressCode or
 * fetch all rows, and convert each cursor row with convertToJson, or with convertToJsonForUpload
 * for the upload form. Package units are a JSON array in memory but are kept as JSON text in a
 * single column. Database access and the shared column names come from Field.
 */
package com.alex.app.db.structure;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alex.app.models.SafeJSONArray;
import com.alex.app.models.SafeJSONObject;

public class Address extends Field{
    public static final String TABLE_ADDRESSES = "addresses";
    public static final String ADDRESSES_ID = "addressId";
    public static final String ADDRESS_CODE = "addressCode";
    public static final String ADDRESS_NAME = "name";
    public static final String ADDRESS_LINE = "addressLine";
    public static final String ADDRESS_LINE2 = "addressLine2";
    public static final String POST_CODE = "postCode";
    public static final String CITY = "city";
    public static final String COUNTRY_CODE = "countryCode";
    public static final String PACKAGE_UNITS = "packageUnits";

    /**
     * Every column is TEXT, including lat and lon. The table declares no primary key or unique
     * constraint, so addressCode stays unique only because writes go through the
     * update-then-insert in addOrUpdate. Readers look columns up by name, so column order here
     * does not matter to them.
     */
    public static final String CREATE_TABLE_ADDRESSES = "CREATE TABLE " + TABLE_ADDRESSES + "("
            + ADDRESSES_ID + " TEXT,"
            + ADDRESS_CODE + " TEXT,"
            + ADDRESS_NAME + " TEXT,"
            + ADDRESS_LINE + " TEXT,"
            + ADDRESS_LINE2 + " TEXT,"
            + POST_CODE + " TEXT,"
            + CITY + " TEXT,"
            + COUNTRY_CODE + " TEXT,"
            + "planDepartment" + " TEXT,"
            + PACKAGE_UNITS + " TEXT,"
            + "lat" + " TEXT,"
            + "lon" + " TEXT,"
            + MOBILE_UPDATE + " TEXT,"
            + SERVER_UPDATE + " TEXT,"
            + CREATED_AT + " TEXT,"
            + UPDATED_AT + " TEXT" + ")";

    /**
     * Delegates to addOrUpdate and returns its result unchanged.
     */
    public static long handleAddress(SafeJSONObject object){
        return addOrUpdate(object);
    }

    /**
     * If at least one row already has this addressCode, it returns the number of rows updated.
     * Otherwise it inserts and returns the new row id, or -1 if the insert fails. A caller
     * therefore cannot tell an update of one row from an insert that got row id 1.
     */
    public static long addOrUpdate(SafeJSONObject object) {
        SQLiteDatabase sqLiteDatabase = Field.getWritableDatabase();
        ContentValues values = convertToDB(object);
        // Only columns present in values are changed, so a field that arrives empty keeps its
        // stored value. If several rows share the code, all of them are updated.
        long response = sqLiteDatabase.update(TABLE_ADDRESSES, values, ADDRESS_CODE + " = ?", new String[]{String.valueOf(object.getString(ADDRESS_CODE))});
        if (response==0) {
            response = sqLiteDatabase.insert(TABLE_ADDRESSES, null, values);
        }
        return response;
    }

    /**
     * Matches on addressId, not addressCode, and returns the number of rows removed, which is zero
     * when none matched.
     */
    public static int deleteAddress(String id) {
        return Field.getWritableDatabase().delete(TABLE_ADDRESSES, ADDRESSES_ID +" =?", new String[]{id});
    }

    /**
     * Returns null when no row has this code. When several rows do, only the first row the cursor
     * yields is converted.
     */
    public static SafeJSONObject getAddress(String addressCode) {
        SQLiteDatabase sqLiteDatabase = Field.getReadableDatabase();
        Cursor cursor = sqLiteDatabase.query(TABLE_ADDRESSES, null, ADDRESS_CODE + " = ?", new String[]{addressCode}, null, null, null, null);
        SafeJSONObject safeJSONObject = null;
        if (cursor.moveToFirst()) { // data?
            safeJSONObject = convertToJson(cursor);
        }
        cursor.close();
        return safeJSONObject;
    }

    /**
     * Same lookup as getAddress, but the row is converted with convertToJsonForUpload. Returns
     * null when the code is not stored.
     */
    public static SafeJSONObject getAddressForUpload(String addressCode) {
        SQLiteDatabase sqLiteDatabase = Field.getReadableDatabase();
        Cursor cursor = sqLiteDatabase.query(TABLE_ADDRESSES, null, ADDRESS_CODE + " = ?", new String[]{addressCode}, null, null, null, null);
        SafeJSONObject safeJSONObject = null;
        if (cursor.moveToFirst()) { // data?
            safeJSONObject = Address.convertToJsonForUpload(cursor);
        }
        cursor.close();
        return safeJSONObject;
    }

    public static SafeJSONArray getAddresses() {
        SQLiteDatabase sqLiteDatabase = Field.getReadableDatabase();
        Cursor cursor = sqLiteDatabase.query(TABLE_ADDRESSES, null, null, null, null, null, null, null);
        // Stays null for an empty table, so callers get null rather than an empty array. Rows come
        // in whatever order SQLite returns them, because the query requests no ordering.
        SafeJSONArray safeJSONArray = null;
        if (cursor.moveToFirst()) { // data?
             safeJSONArray = new SafeJSONArray();
            do {
                SafeJSONObject safeJSONObject = convertToJson(cursor);
                safeJSONArray.addJSONObject(safeJSONObject);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return safeJSONArray;
    }

    /**
     * Builds the column values for addOrUpdate. addressCode is always written because it is the
     * update key. The other fields are written only when non-empty, which stops an update from
     * blanking stored values. server_update is never set here.
     */
    private static ContentValues convertToDB(SafeJSONObject address) {
        ContentValues values = new ContentValues();

        values.put(ADDRESS_CODE, address.getString(ADDRESS_CODE));
        if(address.getString(ADDRESS_NAME).length() >0){ values.put( ADDRESS_NAME, address.getString(ADDRESS_NAME));}
        if(address.getString(ADDRESS_LINE).length() >0){ values.put(ADDRESS_LINE, address.getString(ADDRESS_LINE));}
        if(address.getString(ADDRESS_LINE2).length() >0){ values.put(ADDRESS_LINE2, address.getString(ADDRESS_LINE2));}
        if(address.getString(POST_CODE).length() >0){ values.put(POST_CODE, address.getString(POST_CODE));}
        // city is also checked against a JSON null, so an explicit null in the input is skipped
        // the same way as an empty string.
        if(!address.getObject().isNull(CITY) && address.getString(CITY).length() >0){ values.put(CITY, address.getString(CITY));}
        if(address.getString(COUNTRY_CODE).length() >0){ values.put( COUNTRY_CODE, address.getString(COUNTRY_CODE)); }
        if(address.getString("lat").length() >0){ values.put("lat", address.getString("lat")); }
        if(address.getString("lon").length() >0){ values.put("lon", address.getString("lon")); }
        if(address.getString("planDepartment").length() >0){ values.put("planDepartment", address.getString("planDepartment")); }
        // packageUnits is stored as JSON text. An array value is serialized with toString;
        // otherwise a non-empty string value is stored as given, so the text [] is kept as is.
        // convertToJson parses this text back into an array.
        if(address.has(PACKAGE_UNITS)) {
            SafeJSONArray array = address.getJSONArray(PACKAGE_UNITS);
            if (array != null) {
                values.put(PACKAGE_UNITS, array.toString());
            } else {
                String json = address.getString(PACKAGE_UNITS);
                if (json != null && json.length() > 0) {
                    values.put(PACKAGE_UNITS, json);
                }
            }
        }

        if(address.getString(ADDRESSES_ID).length() >0){ values.put(ADDRESSES_ID, address.getString(ADDRESSES_ID));}
        if(address.getString(CREATED_AT).length() >0){ values.put(CREATED_AT, address.getString(CREATED_AT));}
        if(address.getString(UPDATED_AT).length() >0){ values.put(UPDATED_AT, address.getString(UPDATED_AT));}
        if(address.getString(MOBILE_UPDATE).length() >0){ values.put(MOBILE_UPDATE, address.getString(MOBILE_UPDATE));}

        return values;
    }



    //return data to upload to server
    private static SafeJSONObject convertToJsonForUpload(Cursor c) {
        // Copies the stored scalar columns, including server_update, into a new object under keys
        // that match the table's column names.
        SafeJSONObject safeJSONObject = new SafeJSONObject();

        safeJSONObject.putString(ADDRESSES_ID, c.getString(c.getColumnIndex(ADDRESSES_ID)) );
        safeJSONObject.putString(ADDRESS_CODE, c.getString(c.getColumnIndex(ADDRESS_CODE)) );
        safeJSONObject.putString(ADDRESS_NAME, c.getString(c.getColumnIndex(ADDRESS_NAME))  );
        safeJSONObject.putString(ADDRESS_LINE, c.getString(c.getColumnIndex(ADDRESS_LINE))  );
        safeJSONObject.putString(ADDRESS_LINE2, c.getString(c.getColumnIndex(ADDRESS_LINE2))  );
        safeJSONObject.putString(POST_CODE, c.getString(c.getColumnIndex(POST_CODE))  );
        safeJSONObject.putString("planDepartment", c.getString(c.getColumnIndex("planDepartment"))  );
        safeJSONObject.putString(CITY, c.getString(c.getColumnIndex(CITY)) );
        safeJSONObject.putString(COUNTRY_CODE, c.getString(c.getColumnIndex(COUNTRY_CODE)) );
        safeJSONObject.putString("lat" ,c.getString(c.getColumnIndex("lat")) );
        safeJSONObject.putString("lon" ,c.getString(c.getColumnIndex("lon")) );
        safeJSONObject.putString(CREATED_AT, c.getString(c.getColumnIndex(CREATED_AT)) );
        safeJSONObject.putString(UPDATED_AT, c.getString(c.getColumnIndex(UPDATED_AT)) );
        safeJSONObject.putString(MOBILE_UPDATE, c.getString(c.getColumnIndex(MOBILE_UPDATE)) );
        safeJSONObject.putString(SERVER_UPDATE, c.getString(c.getColumnIndex(SERVER_UPDATE)) );
        c.getString(c.getColumnIndex(PACKAGE_UNITS));

        return safeJSONObject;
    }

    /**
     * Reverse of convertToDB for a single cursor row. The cursor must already be positioned on a
     * row, and this method neither moves nor closes it.
     */
    private static SafeJSONObject convertToJson(Cursor c) {
        SafeJSONObject safeJSONObject = new SafeJSONObject();

        safeJSONObject.putString(ADDRESSES_ID, c.getString(c.getColumnIndex(ADDRESSES_ID)) );
        safeJSONObject.putString(ADDRESS_CODE, c.getString(c.getColumnIndex(ADDRESS_CODE)) );
        safeJSONObject.putString(ADDRESS_NAME, c.getString(c.getColumnIndex(ADDRESS_NAME))  );
        safeJSONObject.putString(ADDRESS_LINE, c.getString(c.getColumnIndex(ADDRESS_LINE))  );
        safeJSONObject.putString(ADDRESS_LINE2, c.getString(c.getColumnIndex(ADDRESS_LINE2))  );
        safeJSONObject.putString(POST_CODE, c.getString(c.getColumnIndex(POST_CODE))  );
        safeJSONObject.putString("planDepartment", c.getString(c.getColumnIndex("planDepartment"))  );
        safeJSONObject.putString(CITY, c.getString(c.getColumnIndex(CITY)) );
        safeJSONObject.putString(COUNTRY_CODE, c.getString(c.getColumnIndex(COUNTRY_CODE)) );
        safeJSONObject.putString("lat" ,c.getString(c.getColumnIndex("lat")) );
        safeJSONObject.putString("lon" ,c.getString(c.getColumnIndex("lon")) );
        safeJSONObject.putString(CREATED_AT, c.getString(c.getColumnIndex(CREATED_AT)) );
        safeJSONObject.putString(UPDATED_AT, c.getString(c.getColumnIndex(UPDATED_AT)) );
        safeJSONObject.putString(MOBILE_UPDATE, c.getString(c.getColumnIndex(MOBILE_UPDATE)) );
        safeJSONObject.putString(SERVER_UPDATE, c.getString(c.getColumnIndex(SERVER_UPDATE)) );
        String jsonArrayData = c.getString(c.getColumnIndex(PACKAGE_UNITS));
        // A null column becomes an empty array, so every object returned here carries a
        // packageUnits array.
        if(jsonArrayData!=null){
            safeJSONObject.putSafeJSONArray(PACKAGE_UNITS, new SafeJSONArray(jsonArrayData).getJSONArrayObject());
        }
        else safeJSONObject.putSafeJSONArray(PACKAGE_UNITS, new SafeJSONArray().getJSONArrayObject());

        return safeJSONObject;
    }
}
