/*
 * Generates the Java source of a table-binding class from one sample JSON object and saves it in
 * external storage. writeAttributeDeclaration opens the file and prints the package and imports,
 * then calls the private emitters in a fixed order. First come the column-name constants, then the
 * CREATE TABLE string built from them, then the insert, update, query and delete methods, and last
 * the two converters those methods call. Each emitter walks the sample's keys in the order keys()
 * returns them, so every generated method lists the columns in the same order and the first key
 * becomes the match column. Only the key names and value types of the sample are used; its values
 * are never written out.
 */
package com.alex.app.db;

import android.os.Environment;
import android.util.Log;

import com.alex.app.models.SafeJSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * creates a .java file with database bindings
 *
 * the keys of the given object become the table's columns,
 * tableName is the name of the table
 */
public class FileDeclarationWriter {

    /**
     * tableName is upper-cased for the file and class names and kept as given inside the
     * table-name string. For example, "trip" gives TRIP.java, class TRIP and table_trip. An
     * existing file of that name is overwritten.
     */
    public void writeAttributeDeclaration(SafeJSONObject object, String tableName) {
        // target file on external storage
        File storageDirectory = Environment.getExternalStorageDirectory();
        File file = new File(storageDirectory, tableName.toUpperCase()+".java");
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            PrintWriter writer = new PrintWriter(fileOutputStream);

            writer.println("package com.alex.app.database;");
            // println of a newline string prints two line breaks, which leaves one blank line
            // between sections of the generated file.
            writer.println("\n");

            writer.println("import android.content.ContentValues;");
            writer.println("import android.database.Cursor;");
            writer.println("import android.database.sqlite.SQLiteDatabase;");
            writer.println("import com.alex.app.models.SafeJSONArray;");
            writer.println("import com.alex.app.models.SafeJSONObject;");
            writer.println("\n");

            writer.println("public class "+tableName.toUpperCase() +" {");
            writer.println("\n");

            declareFields(writer, object, tableName);
            writer.println("\n");

            createTable(writer, object, tableName);
            writer.println("\n");

            addToDB(writer, tableName);
            writer.println("");

            updateField(writer, object, tableName);
            writer.println("");

            updateRecord(writer, object, tableName);
            writer.println("");

            getRecords(writer, tableName);
            writer.println("");

            deleteRecords(writer, object, tableName);
            writer.println("");

            convertToDB(writer, object);
            writer.println("");

            convertToJson(writer, object);

            writer.println("}");

            // PrintWriter records write errors instead of throwing them, so the IOException branch
            // below can only be reached from closing the file stream.
            writer.flush();
            writer.close();
            fileOutputStream.close();

        } catch(FileNotFoundException ex) {
            // Reached when the file cannot be opened for writing, for example without storage
            // write access; the method only logs, and no file is produced.
            ex.printStackTrace();
            Log.i("fileNotFound", "******* File not found. Did you" +
                    " add a WRITE_EXTERNAL_STORAGE permission to the   manifest?");
        } catch ( IOException e) {
            e.printStackTrace();
            Log.i("IOException", "******* " +e.getMessage());
        }
    }

    /**
     * Emits the TABLE_ constant and one public string constant per key, named by the upper-cased
     * key and holding the key as given. For example, key tripNo gives TRIPNO = "tripNo". The later
     * emitters refer to these constants instead of literals.
     */
    private void declareFields(PrintWriter writer, SafeJSONObject object, String tableName) {

        writer.println("\tpublic static String TABLE_"+tableName.toUpperCase()+" = \"table_"+tableName+"\";");

        writer.println("\t// Fields");
        Iterator<String> iterator = object.getObject().keys();
        while (iterator.hasNext()) {
            String key = iterator.next();

            //Fields
            writer.println("\tpublic static String " +key.toUpperCase() +" = \""+key+"\";");
        }
    }

    /**
     * Integer and Boolean sample values become INTEGER columns, and everything else, including
     * other number types and nested JSON, becomes TEXT. A comma is emitted only when another key
     * follows. Example: {"id":"a","count":3} for table trip yields CREATE TABLE table_trip (id
     * TEXT, count INTEGER).
     */
    private void createTable(PrintWriter writer, SafeJSONObject object, String tableName) {
        writer.println("\tpublic static final String CREATE_TABLE_"+tableName.toUpperCase()+" = \"CREATE TABLE \"");
        writer.println("\t\t+ TABLE_"+tableName.toUpperCase()+" + \" (\"");

        Iterator<String> iterator = object.getObject().keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Object obj = object.get(key);

            String value = "TEXT";
            if (obj instanceof Integer || obj instanceof Boolean) {
                value = "INTEGER";
            }

            if (iterator.hasNext()) {
                //Fields
                writer.println("\t\t+ " +key.toUpperCase() +" + \" " + value + ", \"");
            } else {
                writer.println("\t\t+ " +key.toUpperCase() +" + \" " + value + "\"");
            }
        }

        writer.println("\t\t+ \")\";");
    }

    /**
     * The generated insert converts the JSON through the generated convertToDB and returns the row
     * id from db.insert, which Android gives as -1 on failure.
     */
    private void addToDB(PrintWriter writer, String tableName) {
        writer.println("\tpublic static long insert(SafeJSONObject json){");
        writer.println("");
        writer.println("\t\tSQLiteDatabase db = Field.getWritableDatabase();");
        writer.println("\t\tdb.enableWriteAheadLogging();");
        writer.println("\t\tContentValues values = convertToDB(json);");
        writer.println("\t\tlong result = db.insert(TABLE_"+tableName.toUpperCase()+", null, values);");
        writer.println("\t\treturn result;");
        writer.println("\t}");
    }

    /**
     * Generates a single-column update: fieldName is set to value in the rows whose match column
     * equals keyValue, and the count of changed rows is returned.
     */
    private void updateField(PrintWriter writer, SafeJSONObject object, String tableName) {
        writer.println("\tpublic static int updateField(String keyValue, String fieldName, String value) {");
        writer.println("");
        writer.println("\t\tSQLiteDatabase db = Field.getWritableDatabase();");
        writer.println("\t\tdb.enableWriteAheadLogging();");
        writer.println("\t\tContentValues values = new ContentValues();");
        writer.println("\t\tvalues.put(fieldName, value);");
        writer.println("");

        Iterator<String> iterator = object.getObject().keys();
        // The first key returned by keys() becomes the match column, compared with keyValue. With
        // no keys, the emitted update has no WHERE clause and touches every row.
        if (iterator.hasNext()) {
            String key = iterator.next();
            writer.println("\t\tString selection = "+key.toUpperCase() + " + \" =? \";");
            writer.println("\t\tString[] selectionArgs = new String[] {keyValue};");
            writer.println("");
            writer.println("\t\t// updating row");
            writer.println("\t\tint result = db.update(TABLE_"+tableName.toUpperCase()+", values, selection, selectionArgs);");
        } else {
            writer.println("\t\t// updating row");
            writer.println("\t\tint result = db.update(TABLE_"+tableName.toUpperCase()+", values, null, null);");
        }
        writer.println("\t\treturn result;");
        writer.println("\t}");
    }

    /**
     * The generated updateRecord rewrites every column from the JSON and takes its match value
     * from the same JSON's first-key field. The JSON therefore has to carry the current value of
     * that column for the row to be found.
     */
    private void updateRecord(PrintWriter writer, SafeJSONObject object, String tableName) {
        writer.println("\tpublic static int updateRecord(SafeJSONObject json) {");
        writer.println("");
        writer.println("\t\tSQLiteDatabase db = Field.getWritableDatabase();");
        writer.println("\t\tdb.enableWriteAheadLogging();");
        writer.println("\t\tContentValues values = convertToDB(json);");
        writer.println("");

        Iterator<String> iterator = object.getObject().keys();
        // With no keys, the generated update has no WHERE clause and applies to every row, as in
        // updateField.
        if (iterator.hasNext()) {
            String key = iterator.next();
            String value = "json.getString(" +key.toUpperCase() + ")";
            writer.println("\t\tString selection = "+key.toUpperCase() + " + \" =? \";");
            writer.println("\t\tString[] selectionArgs = new String[] {" + value + "};");
            writer.println("");
            writer.println("\t\t// updating row");
            writer.println("\t\tint result = db.update(TABLE_"+tableName.toUpperCase()+", values, selection, selectionArgs);");
        } else {
            writer.println("\t\t// updating row");
            writer.println("\t\tint result = db.update(TABLE_"+tableName.toUpperCase()+", values, null, null);");
        }
        writer.println("\t\treturn result;");
        writer.println("\t}");
    }

    /**
     * The generated getRecords reads every row with no filter or order. It returns null rather
     * than an empty array when the table has no rows, and it closes the cursor on both paths.
     */
    private void getRecords(PrintWriter writer, String tableName) {
        writer.println("\tpublic static SafeJSONArray getRecords() {");
        writer.println("\t\tSQLiteDatabase db = Field.getReadableDatabase();");
        writer.println("");
        writer.println("\t\tString selection = null;");
        writer.println("\t\tString[] selectionArgs = null;");
        writer.println("\t\tString orderBy = null;");
        writer.println("\t\tCursor c = db.query(TABLE_"+tableName.toUpperCase()+", null, selection,");
        writer.println("\t\tselectionArgs, null, null, orderBy, null);");
        writer.println("\t\tif (c.moveToFirst()) {");
        writer.println("\t\t\tSafeJSONArray array = new SafeJSONArray();");
        writer.println("\t\t\tdo {");
        writer.println("\t\t\t\tarray.addJSONObject(convertToJson(c));");
        writer.println("\t\t\t} while (c.moveToNext());");
        writer.println("");

        writer.println("\t\t\tc.close();");
        writer.println("\t\t\treturn array;");
        writer.println("\t\t}");
        writer.println("\t\tc.close();");
        writer.println("\t\treturn null;");
        writer.println("\t}");
    }

    /**
     * Takes the first key without checking hasNext, so the sample needs at least one key. The
     * generated delete removes every row whose match column equals value and returns the count.
     */
    private void deleteRecords(PrintWriter writer, SafeJSONObject object, String tableName) {
        Iterator<String> iterator = object.getObject().keys();
        String key = iterator.next();
        writer.println("\tpublic static int deleteRecord(String value) {");
        writer.println("");
        writer.println("\t\tSQLiteDatabase db = Field.getWritableDatabase();");
        writer.println("\t\tint result = db.delete(TABLE_"+tableName.toUpperCase()+", "+key.toUpperCase()+ " + \" =? \", new String[] {value});");

        writer.println("\t\treturn result;");
        writer.println("");
        writer.println("\t}");
    }

    /**
     * The generated convertToDB handles each key by the sample value's type. Arrays are stored as
     * their JSON text, or "[]" when the JSON has no array there. Nested objects are stored as
     * their JSON text, and everything else goes through getString.
     */
    private void convertToDB(PrintWriter writer, SafeJSONObject object) {
        writer.println("\tprivate static ContentValues convertToDB (SafeJSONObject json){");
        writer.println("\t\tContentValues values = new ContentValues();");

        writer.println("");
        Iterator<String> iterator = object.getObject().keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Object value = object.get(key);

            if (value instanceof JSONArray) {
                writer.println("\t\t// JSONArray");
                writer.println("\t\tSafeJSONArray "+key.toLowerCase()+" = json.getJSONArray("+key.toUpperCase()+");");
                writer.println("\t\tif (" +key.toLowerCase()+" != null)");
                writer.println("\t\t\tvalues.put("+key.toUpperCase()+", json.getJSONArray("+key.toUpperCase()+").toString());");
                writer.println("\t\telse");
                writer.println("\t\t\tvalues.put("+key.toUpperCase()+", \"[]\");");
            } else if (value instanceof JSONObject) {
                writer.println("\t\t// JSONObject");
                writer.println("\t\tvalues.put("+key.toUpperCase()+", json.getJSONObject("+key.toUpperCase()+").toString());");
            } else {
                writer.println("\t\tvalues.put("+key.toUpperCase()+", json.getString("+key.toUpperCase()+"));");
            }
        }
        writer.println("\t\treturn values;");
        writer.println("\t}");
    }

    /**
     * The generated convertToJson reads every column back by name as a string. INTEGER columns and
     * serialized arrays or objects therefore come back as strings, not typed values.
     */
    private void convertToJson(PrintWriter writer, SafeJSONObject object) {
        writer.println("\tprivate static SafeJSONObject convertToJson (Cursor c){");
        writer.println("\t\tSafeJSONObject json = new SafeJSONObject();");

        Iterator<String> iterator = object.getObject().keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            writer.println("\t\tjson.putString("+key.toUpperCase()+", c.getString(c.getColumnIndex("+key.toUpperCase()+")));");
        }
        writer.println("\t\treturn json;");
        writer.println("\t}");
    }
}
