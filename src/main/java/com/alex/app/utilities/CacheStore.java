/*
 * File-system helpers for an external-storage folder, the app's SQLite database and text exports,
 * all as static methods. cleanCacheStart resets the shared cacheMap and prepares a folder marked
 * with a .nomedia file; deleteCache and deleteRecursive empty that folder or any given tree.
 * exportDatabase copies the live database file to a timestamped file, and importDatabase copies a
 * file from external storage over the app's database file. writeToSDFile saves a string into a
 * download folder. Every path except the database file hangs off
 * Environment.getExternalStorageDirectory.
 */
package com.alex.app.utilities;

import android.content.Context;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.alex.app.db.DatabaseHelper;
import com.alex.app.models.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class CacheStore {
    private static CacheStore INSTANCE = null;
    private static final String CACHE_FILENAME = ".cache";
    /**
     * A path relative to the external storage root, not an absolute path; each method that uses it
     * joins it to that root.
     */
    public static final String cacheDir = "/Android/data";
    /**
     * Created only by cleanCacheStart, so it is null until that method runs and is replaced by an
     * empty map on every later call.
     */
    public static HashMap<String, String> cacheMap;
    private HashMap<String, Bitmap> bitmapMap;

    public static void cleanCacheStart() {
        cacheMap = new HashMap<String, String>();
        File cacheDirectory = new File(Environment.getExternalStorageDirectory().toString(), cacheDir);
        // mkdirs creates any missing parent folders and simply returns false when the folder
        // already exists.
        cacheDirectory.mkdirs();
        File noMedia = new File(cacheDirectory.toString(), ".nomedia");
        try {
            // An empty .nomedia file tells the Android media scanner to skip this folder.
            // createNewFile returns false rather than throwing when the file exists, so "Cache
            // created" is logged either way.
            noMedia.createNewFile();
            Log.i("CACHE", "Cache created");
        } catch (IOException e) {
            Log.i("CACHE", "Couldn't create .nomedia file");
            e.printStackTrace();
        }
    }

    public static void deleteCache() {
        File cacheDirectory = new File(Environment.getExternalStorageDirectory().toString(), cacheDir);
        if (cacheDirectory.isDirectory()) {
            // The isDirectory check above keeps list from returning null. Only direct children are
            // removed, because File.delete fails on a non-empty subfolder; use deleteRecursive for
            // nested content.
            String[] children = cacheDirectory.list();
            for (int i = 0; i < children.length; i++) {
                new File(cacheDirectory, children[i]).delete();
            }
        }
    }

    public static void deleteRecursive(File fileOrDirectory) {
        // Depth-first: children are deleted before their parent because File.delete only removes
        // empty directories. Each delete result is ignored, so one failure does not stop the walk.
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
    }

    //backup database on device
    public static void exportDatabase(Context context) {
        File sd = Environment.getExternalStorageDirectory();
        FileChannel source = null;
        FileChannel destination = null;
        // The yyyyMMdd_HHmmss stamp gives each export its own file name, so earlier backups
        // survive unless two exports run within the same second.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String backupDBPath = "alex_" + timeStamp + ".db";
        // The app's private database file named alex_android, which is the source of the copy.
        File currentDB = context.getDatabasePath("alex_android");
        File backupDB = new File(sd, backupDBPath);
        try {
            // The copy is of the main file alone: what is still in the write-ahead log goes there first.
            DatabaseUtils.longForQuery(DatabaseHelper.getInstance(context).getWritableDatabase(), "PRAGMA wal_checkpoint(FULL)", null);
            source = new FileInputStream(currentDB).getChannel();
            destination = new FileOutputStream(backupDB).getChannel();
            // Copies from position 0 up to the source's current size in one call, giving a
            // byte-for-byte image of the database file.
            destination.transferFrom(source, 0, source.size());
            source.close();
            destination.close();
            Log.d("db", "---- DB Exported!");
            // Rebuilds the backup's full path only for the debug log; it equals backupDB's
            // absolute path.
            String parentDir = new File(backupDB.getAbsolutePath()).getParent();
            parentDir += "/alex_" + timeStamp + ".db";
            Logger.debug("dir = " + parentDir);
            Toast.makeText(context, "DB Exported!", Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            // Only IOException is caught here; its message is also shown to the user in a toast.
            e.printStackTrace();
            Log.d("db-exception", "---- DB Exported! " + e.getMessage());
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
        } finally {
            // Runs whether or not the copy succeeded, closing whichever channels were opened.
            try {
                if (source != null)
                    source.close();
                if (destination != null)
                    destination.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Logger.debug("backupDBPath  backupDBPath = " + backupDBPath);
    }

    //Import database to device
    public static void importDatabase(Context context) throws IOException {
        // Reads a file named alex_android from the external storage root and writes it over the
        // app's database file, replacing its contents. If the source is missing, the
        // FileInputStream below throws FileNotFoundException out through the throws clause; the
        // existence check above only logs.
        File sd = Environment.getExternalStorageDirectory();
        File data = Environment.getDataDirectory();
        File copyFrom = new File(sd, "alex_android");
        if (copyFrom.exists())
            Logger.debug("copyFrom: "+copyFrom.getAbsolutePath());
        else
            Logger.debug("copyFrom: doesn't exist");
        InputStream input = new FileInputStream(copyFrom);
        // Built from the data directory plus /data/<package>/databases. FileOutputStream truncates
        // the file if it exists, or creates it.
        File copyTo = new File(data, "/data/" + context.getPackageName() + "/databases/alex_android");
        if (copyTo.exists())
            Logger.debug("copyTo: "+copyTo.getAbsolutePath());
        else
            Logger.debug("copyTo: doesn't exist");
        OutputStream output = new FileOutputStream(copyTo);
        byte[] buffer = new byte[1024];
        int length;
        // read returns -1 at end of stream, which ends the loop. Each pass writes only the bytes
        // actually read, not the whole 1024-byte buffer.
        while ((length = input.read(buffer)) > 0) {
            output.write(buffer, 0, length);
        }
        output.flush();
        output.close();
        input.close();

    }

    public static void writeToSDFile(String text, String fileName){

        // Find the root of the external storage.
        File root = new File(Environment.getExternalStorageDirectory().getAbsolutePath());

        // Targets a download folder under the storage root, creating it if needed. A file with the
        // same name is overwritten.
        File dir = new File (root.getAbsolutePath() + "/download");
        dir.mkdirs();
        File file = new File(dir, fileName);
        try {
            FileOutputStream f = new FileOutputStream(file);
            PrintWriter pw = new PrintWriter(f);
            pw.print(text);
            pw.flush();
            pw.close();
            f.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // The file could not be opened for writing. This is only logged, so the caller gets no
            // signal that nothing was saved.
            Log.i("tag", "******* File not found. Did you" +
                    " add a WRITE_EXTERNAL_STORAGE permission to the   manifest?");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
