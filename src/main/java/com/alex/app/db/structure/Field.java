/*
 * Shared base for the table classes. It holds column names used by several tables and hands out
 * readable and writable databases from the singleton helper built on the application context. It
 * also provides timestamp and identifier helpers. deleteEntireData empties the rows of a fixed
 * list of tables in one pass.
 */
package com.alex.app.db.structure;

import android.database.sqlite.SQLiteDatabase;

import com.alex.app.MyApplication;
import com.alex.app.db.DatabaseHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public  class Field {
    public static final String SETTLEMENT_ADDRESS = "settlementAddress";
    public static final String TASK_ID = "task_id";
    public static final String LINE_NO = "lineNo";


    public static final String  CREATED_AT= "created_at";
    public static final String  UPDATED_AT= "updated_at";
    public static final String  MOBILE_UPDATE= "mobile_update";
    public static final String  SERVER_UPDATE= "server_update";
    public static final String UNIT_OF_MEASURE = "unitOfMeasure";
    public static final String TRANSLATED_CODE = "translatedCode";
    public static final String NOTIFY = "notify";

    public static final String COMMENT = "comment";
    public static final String STATUS = "status";
    public static final String DATETIME = "datetime";
    public static final String DESCRIPTION = "description";
    public static final String IS_DELETED = "is_deleted";

    public static final String DIRTY_DATA = "dirty_data";

    /**
     * Formats the current time as yyyy-MM-dd HH:mm:ss, using the device's default locale and time
     * zone.
     */
    public static String getDateTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
    }

    /**
     * Joins the eight random characters with the current time in milliseconds, so two identifiers
     * made in the same millisecond differ only by their random prefix. For example, the prefix
     * k3Tq9Z0a is followed directly by the millisecond count.
     */
    protected static String getNewIdentifier() {
        return randomNumbers()+System.currentTimeMillis();
    }

    // eight random letters or digits
    private static String randomNumbers() {
        Random rand= new Random();
        StringBuilder res= new StringBuilder();

        for (int i= 0; i< 8; ) {
            // Draws a character code from 32 to 123 inclusive. Only 0-9, A-Z and a-z pass the
            // filter, and i advances only on a hit, so the loop always ends with exactly eight
            // characters.
            char c= (char) (rand.nextInt(92)+32);
            if (Character.isLetterOrDigit(c)) {
                res.append(c);
                i++;
            }
        }
        return res.toString();
    }

    protected static SQLiteDatabase getReadableDatabase(){ return DatabaseHelper.getInstance( MyApplication.getAppContext()).getReadableDatabase(); }
    protected static SQLiteDatabase getWritableDatabase(){ return DatabaseHelper.getInstance( MyApplication.getAppContext()).getWritableDatabase(); }

    //delete entire data of all tables.
    public static void deleteEntireData(){
        // The deletes run one at a time without a transaction, so a failure partway leaves the
        // earlier tables emptied. The tables themselves are kept; only their rows are removed.
        SQLiteDatabase sqLiteDatabase = Field.getWritableDatabase();
        sqLiteDatabase.delete( Address.TABLE_ADDRESSES, null, null);
        sqLiteDatabase.delete("task", null, null);
        sqLiteDatabase.delete("task_details", null, null);
        sqLiteDatabase.delete("package_lines", null, null);
        sqLiteDatabase.delete("package_details", null, null);
        sqLiteDatabase.delete("instructions", null, null);
        sqLiteDatabase.delete("instructions_details", null, null);
        sqLiteDatabase.delete( "freight_quantities" , null, null );
        sqLiteDatabase.delete( "trip" , null, null );
        sqLiteDatabase.delete( "upload_signatures" , null, null );
        sqLiteDatabase.delete( "livestream" , null, null );
        sqLiteDatabase.delete(Freight.TABLE_FREIGHT, null, null);
        // Closes the database object obtained from the shared helper once all the deletes are
        // done.
        sqLiteDatabase.close();
    }

}
