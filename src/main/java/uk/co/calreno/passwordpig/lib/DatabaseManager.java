/*
 * Stores and reads the location of a local database file in private shared preferences, and can
 * copy a bundled asset named "database.db" into the app's files directory. A successful copy
 * records the copied file's absolute path through setDatabasePath, so getDatabasePath reflects it
 * afterwards. Until a path has been stored by either route, getDatabasePath returns null.
 */
package uk.co.calreno.passwordpig.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DatabaseManager
{
    /**
     * Name of the private preferences file; DATABASE below is the key under which the path is
     * kept.
     */
    private static final String PREFS_NAME = "passwordpig_db";
    private static final String DATABASE = "passwordpig_db_name";

    public static String getDatabasePath(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString(DATABASE,null);
    }

    public static void setDatabasePath(Context context, String name)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(DATABASE,name);
        // commit writes synchronously, so a getDatabasePath call made right after this returns the
        // new value.
        editor.commit();
    }

    // Copies a "database.db" asset into the app's files directory and stores its path
    public static void copyDatabaseLocally(Context context)
    {
        File outputFile = new File(context.getFilesDir(), "database.db");
        AssetManager assetManager = context.getAssets();
        String[] files = null;
        try
        {
            // Lists the root of the assets folder; if that fails, files stays null, the loop is
            // skipped and no path is stored.
            files = assetManager.list("");
        } catch (IOException e)
        {
            e.printStackTrace();
        }
        if (files != null) for (String filename : files)
        {
            if(filename.equals("database.db"))
            {
                try
                {
                    InputStream in = assetManager.open(filename);
                    // FileOutputStream truncates any earlier copy at the same location before
                    // writing.
                    OutputStream out = new FileOutputStream(outputFile);
                    try
                    {
                        copyFile(in, out);
                        out.flush();
                    } finally
                    {
                        in.close();
                        out.close();
                    }

                    // Reached only when the copy and both closes succeed; an IOException skips it
                    // and leaves whatever path was stored before.
                    setDatabasePath(context, outputFile.getAbsolutePath());

                } catch (IOException e)
                {
                    Log.e("tag", "Failed to copy asset file: " + filename, e);
                }
            }
        }
    }

    private static void copyFile(InputStream in, OutputStream out)
            throws IOException
    {
        // Copies in 1024-byte chunks and writes only the bytes read, so a 2500-byte asset is
        // written as 1024, 1024 and 452 bytes; read returns -1 at the end.
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1)
        {
            out.write(buffer, 0, read);
        }
    }
}
