/*
 * Owns the app's SQLite database through one lazily created, shared helper. The helper opens the
 * database with write-ahead logging, creates twelve tables on first use and migrates older
 * databases one version step at a time. Android calls onConfigure before onCreate or onUpgrade, so
 * the logging mode is set before any schema work. The schema in onCreate already has every column
 * the upgrade steps add, so a fresh install at the current version never runs onUpgrade. Private
 * helpers build timestamps and random identifiers.
 */
package com.alex.app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alex.app.models.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

/*
 * General database methods
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private Context ctx;

    // Database Version
    private static final int DATABASE_VERSION = 4;

    // Database Name
    private static final String DATABASE_NAME = "alex_android";
	
	// creating a static DatabaseHelper
    private static DatabaseHelper databaseHelper;


    /**
     * Creates the helper on the first call and returns the same instance afterwards. The context
     * passed on later calls is ignored, so the first call's context is the one kept.
     */
    public static DatabaseHelper getInstance(Context ctx)
    {
    	if (databaseHelper == null) {
    		databaseHelper = new DatabaseHelper(ctx);
    	}

    	return databaseHelper;
    }

    /**
     * Private, so instances come only from getInstance. The fixed name and version decide whether
     * Android calls onCreate for a new file or onUpgrade for an older one.
     */
    private DatabaseHelper(Context ctx) {
        super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
        this.ctx = ctx;
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // Write-ahead logging lets reads proceed while a write is in progress. Setting it here
        // applies it before any table is created, upgraded or read.
        db.enableWriteAheadLogging();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // No table declares a primary key, unique constraint or index, so rows are told apart only
        // by the columns that callers filter on. Most values, including ids and timestamps, are
        // stored as TEXT.
        db.execSQL("CREATE TABLE addresses" +
                "(addressId TEXT," +
                "addressCode TEXT," +
                "name TEXT," +
                "addressLine TEXT," +
                "addressLine2 TEXT,"+
                "postCode TEXT," +
                "city TEXT," +
                "countryCode TEXT,"+
                "planDepartment TEXT," +
                "packageUnits TEXT," +
                "lat TEXT," +
                "lon TEXT," +
                "mobile_update TEXT," +
                "server_update TEXT," +
                "created_at TEXT," +
                "updated_at TEXT)");

        // dirty_data, is_deleted and is_new are INTEGER columns. address is TEXT, so a nested
        // address object has to be stored serialized.
        db.execSQL("CREATE TABLE task" +
                "(id TEXT," +
                "sequence INTEGER," +
                "status INTEGER," +
                "actionCode TEXT," +
                "tripNo TEXT," +
                "vehicleId TEXT," +
                "trailerId TEXT," +
                "driverId TEXT," +
                "lat TEXT," +
                "lon TEXT," +
                "address TEXT," +
                "start TEXT," +
                "comment TEXT," +
                "dirty_data INTEGER," +
                "is_deleted INTEGER," +
                "is_new INTEGER," +
                "task_file TEXT," +
                "notify TEXT," +
                "mobile_update TEXT," +
                "server_update TEXT," +
                "created_at TEXT," +
                "updated_at TEXT)");

        db.execSQL("CREATE TABLE task_details" +
                "(taskDetailsId TEXT," +
                "shipmentNo TEXT," +
                "sequence TEXT," +
                "senderAddress TEXT," +
                "receiverAddress TEXT," +
                "unloadAddress TEXT," +
                "tripNo TEXT," +
                "task_id TEXT," +
                "brand TEXT,"+
                "dirty_data INTEGER," +
                "mobile_update TEXT," +
                "server_update TEXT," +
                "created_at TEXT," +
                "updated_at TEXT)");

        // Includes attachments, which the version 1 upgrade step adds to older databases.
        db.execSQL("CREATE TABLE package_lines" +
                "(packageLinesId TEXT," +
                "entryNo TEXT," +
                "receiptNo TEXT," +
                "tripNo TEXT," +
                "task_id TEXT," +
                "serial_no TEXT," +
                "external INTEGER," +
                "settlementAddress TEXT," +
                "comment TEXT," +
                "signature TEXT," +
                "attachments TEXT," +
                "sign_reason TEXT," +
                "load_reason TEXT," +
                "load_reason_position TEXT," +
                "dirty_data INTEGER," +
                "is_receipt_filled INTEGER," +
                "mobile_update TEXT," +
                "server_update TEXT," +
                "created_at TEXT," +
                "updated_at TEXT)");

        // Linked to package_lines only by the packageLineEntryNo value, not by a declared key;
        // quantities are kept as TEXT.
        db.execSQL("CREATE TABLE package_details" +
                "(packageDetailsId TEXT," +
                "tripNo TEXT," +
                "task_id TEXT," +
                "packageLineEntryNo TEXT," +
                "unitOfMeasure TEXT," +
                "translatedCode TEXT," +
                "deliveredQuantity TEXT," +
                "receivedQuantity TEXT," +
                "reasonMandatory TEXT," +
                "balanceAfter TEXT," +
                "dirty_data INTEGER," +
                "mobile_update TEXT," +
                "server_update TEXT," +
                "created_at TEXT," +
                "updated_at TEXT)");

        db.execSQL("CREATE TABLE instructions" +
                "(instructionsId TEXT,"+
                "tripNo TEXT," +
                "task_id TEXT," +
                "lineNo TEXT," +
                "description TEXT," +
                "mobile_update TEXT," +
                "server_update TEXT," +
                "created_at TEXT," +
                "updated_at TEXT)");

        db.execSQL("CREATE TABLE instructions_details" +
                "(instructionDetailId TEXT," +
                "tripNo TEXT," +
                "task_id TEXT," +
                "shipmentNo TEXT," +
                "lineNo TEXT," +
                "description TEXT," +
                "mobile_update TEXT," +
                "server_update TEXT," +
                "created_at TEXT," +
                "updated_at TEXT)");

        db.execSQL("CREATE TABLE freight_quantities" +
                "(freightQuantitiesId TEXT," +
                "tripNo TEXT," +
                "task_id TEXT," +
                "shipmentNo TEXT," +
                "lineNo TEXT," +
                "unitOfMeasure TEXT," +
                "quantity TEXT," +
                "actualQuantity TEXT," +
                "actualUnitOfMeasure TEXT," +
                "dirty_data INTEGER," +
                "mobile_update TEXT," +
                "server_update TEXT," +
                "created_at TEXT," +
                "updated_at TEXT)");

        // Includes end_trip_time, which the version 3 upgrade step adds to older databases.
        db.execSQL("CREATE TABLE trip" +
                "(tripNo TEXT," +
                "packageTripNo TEXT," +
                "vehicleId TEXT," +
                "trailerId TEXT," +
                "driverId TEXT," +
                "start TEXT," +
                "end_trip_time TEXT," +
                "departmentCode TEXT," +
                "planDepartment TEXT," +
                "defaultWig TEXT," +
                "status INTEGER," +
                "is_started INTEGER," +
                "dirty_data INTEGER," +
                "balance TEXT," +
                "mobile_update TEXT," +
                "server_update TEXT," +
                "created_at TEXT," +
                "updated_at TEXT)");

        // Includes attachments, which the version 2 upgrade step adds to older databases.
        db.execSQL("CREATE TABLE upload_signatures" +
                "(tripNo TEXT," +
                "task_id TEXT," +
                "entryNo TEXT," +
                "signature TEXT," +
                "attachments TEXT," +
                "datetime TEXT)");

        // stream_data is TEXT, so event payloads are stored serialized.
        db.execSQL("CREATE TABLE livestream" +
                "(live_id TEXT," +
                "live_id_confirmed TEXT," +
                "sequence TEXT," +
                "status INTEGER," +
                "driverId TEXT," +
                "tripNo TEXT," +
                "task_id TEXT,"+
                "lat TEXT,"+
                "lon TEXT,"+
                "stream_type TEXT,"+
                "stream_data TEXT,"+
                "created_at TEXT,"+
                "updated_at TEXT)");

        db.execSQL("CREATE TABLE freight" +
                "(packageUnitOfMeasureId TEXT," +
                "code TEXT," +
                "unitOfMeasure TEXT," +
                "description TEXT," +
                "mobile_update TEXT," +
                "server_update TEXT," +
                "created_at TEXT," +
                "updated_at TEXT)");
    }

    // Upgrading database, one version step at a time
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Runs one step for each version from oldVersion up to newVersion - 1. For example,
        // upgrading from 2 to 4 runs case 2 and then case 3, while a version 1 database runs all
        // three steps in order.
        for (int version = oldVersion; version < newVersion; version++) {
            Logger.debug("onUpgrade, old: " + version + " ---- new: " + newVersion);
            switch (version) {
                case 1: {
                    // Each ALTER is wrapped so that an error, such as the column already existing,
                    // is only logged and the later steps still run.
                    try {
                        db.execSQL("ALTER TABLE package_lines ADD COLUMN attachments TEXT");

                    } catch (Exception e) {
                        Logger.debug("onUpgrade, " + e.getMessage() + ", query= " + "ALTER TABLE package_lines ADD COLUMN attachments TEXT");
                    }
                    break;
                }
                case 2: {
                    try {
                        db.execSQL("ALTER TABLE upload_signatures ADD COLUMN attachments TEXT");
                    } catch(Exception e){
                        Logger.debug("onUpgrade, "+ e.getMessage() +", query= "+ "ALTER TABLE upload_signatures ADD COLUMN attachments TEXT");
                    }
                    break;
                }
                case 3: {
                    try {
                        db.execSQL("ALTER TABLE trip ADD COLUMN end_trip_time TEXT");
                    }
                    catch(Exception e){
                        Logger.debug("onUpgrade, "+ e.getMessage() +", query= "+ "ALTER TABLE trip ADD COLUMN end_trip_time TEXT");
                    }
                    break;
                }
            }
        }
    }

    /**
     * getReadableDatabase opens the database if needed, so the check below closes whichever
     * connection it returns.
     */
    public void closeDB() {
        SQLiteDatabase db = this.getReadableDatabase();
        if (db != null && db.isOpen())
            db.close();
    }

    /*
     * get datetime
     */
    private String getDateTime() {
        // Uses the pattern yyyy-MM-dd HH:mm:ss with 24-hour hours, in the default time zone and
        // the device's default locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        return dateFormat.format(date);
    }

    /**
     * Eight random letters or digits followed by the current time in milliseconds, so two ids made
     * in the same millisecond differ only in the random prefix.
     */
    private String getNewIdentifier()
    {
        String number_code = randomNumbers();
        return number_code + System.currentTimeMillis();
    }

    /**
     * Returns eight characters. Each draw is a code from 32 to 123, and only letters or digits are
     * kept, so the counter advances only when a draw is kept.
     */
    public String randomNumbers() {
        Random rand = new Random();
        char c;
        StringBuilder sb = new StringBuilder();
        int x = 0;

        for (int i = 0; i < 8;) {
            // nextInt(92) gives 0 to 91, so x runs from 32 to 123. Example: 65 ('A') is kept and
            // 33 ('!') is drawn again. In this range the kept set is 0-9, A-Z and a-z.
            x = rand.nextInt(92) + 32;
            c = (char) x;
            if (Character.isLetterOrDigit(c)) {
                sb.append(c);
                ++i;
            }
        }

        return sb.toString();
    }
}
