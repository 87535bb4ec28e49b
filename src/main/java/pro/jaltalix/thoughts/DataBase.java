/*
 * Ships a prebuilt SQLite file from the app's assets and answers the main screen's queries on it.
 * The constructor compares the version stored in default shared preferences with DB_VERSION,
 * deletes a stale copy and copies the asset in its place. onCreate and onUpgrade are empty, so the
 * tables come only from that file. openDataBase must run before any query method, since each of
 * them uses the dataBase field it sets. The filter flag and the search prefix are read from the
 * shared VarSingleton.
 */
package pro.jaltalix.thoughts;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DataBase extends SQLiteOpenHelper {

    /**
     * The same name is used for the asset to copy and for the target file in the app's database
     * folder.
     */
    private static final String DB_NAME = "thoughts.db";
    /**
     * Raising this value makes initialize delete the copied file and copy the asset again on the
     * next construction.
     */
    private static final int DB_VERSION = 1;
    private static final String SP_KEY_DB_VER = "db_ver";

    private static final String LIST_TABLE = "list";
    private static final String THOUGHTS_TABLE = "thoughts";
    private static final String KEY_ID = "_id";
    private static final String KEY_NAMES = "names";
    private static final String KEY_DATES = "dates";
    private static final String KEY_INFO = "info";

    private final Context context;
    private SQLiteDatabase dataBase;
    private VarSingleton var = VarSingleton.getInstance();


    DataBase(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
        // The file is put in place here, before any getReadableDatabase call opens it.
        initialize();
    }

    /**
     * A missing "db_ver" reads as 0, as after a copy that stopped partway. If the stored version
     * differs from DB_VERSION the file is deleted so it gets copied again. If the delete fails,
     * the old file stays in use, because the second check still finds it.
     */
    private void initialize() {
        if (databaseExists()) {
            int dbVersion = PreferenceManager.getDefaultSharedPreferences(context).getInt(SP_KEY_DB_VER, 0);
            if (DB_VERSION != dbVersion) {
                File dbFile = context.getDatabasePath(DB_NAME);
                if (!dbFile.delete()) {
                    Toast.makeText(context, "Невозможно обновить БД!", Toast.LENGTH_SHORT).show();
                }
            }
        }

        if (!databaseExists()) {
            createDatabase();
        }
    }

    private boolean databaseExists() {
        File dbFile = context.getDatabasePath(DB_NAME);
        return dbFile.exists();
    }

    private void createDatabase() {
        String folder = context.getDatabasePath(DB_NAME).getParent();
        String db_url = context.getDatabasePath(DB_NAME).getPath();
        File dir = new File(folder);
        // mkdir creates only the last folder level. If the folder can't be made, a toast is shown
        // and nothing is copied.
        if (dir.exists() || dir.mkdir()) {
            Toast.makeText(context, "Создание базы данных...", Toast.LENGTH_SHORT).show();

            OutputStream db_stream = null;
            InputStream asset_stream = null;

            try {
                asset_stream = context.getAssets().open(DB_NAME);
                db_stream = new FileOutputStream(db_url);

                byte[] buffer = new byte[1024];
                int count;

                // read returns -1 at the end of the asset, which ends the loop; each pass writes
                // at most 1024 bytes.
                while ((count = asset_stream.read(buffer)) > 0) {
                    db_stream.write(buffer, 0, count);
                }

                db_stream.flush();


                // The version is written only after the whole asset has been copied and flushed.
                // An IOException skips this, so the next start copies the file again.
                SharedPreferences.Editor pref_editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                pref_editor.putInt(SP_KEY_DB_VER, DB_VERSION);
                // commit writes synchronously, so the version is stored before the constructor
                // returns.
                pref_editor.commit();

            } catch (IOException e) {
                e.printStackTrace();

            } finally {

                // Each stream is closed in its own try, so a failure closing the asset still lets
                // the file stream close.
                try {
                    if (asset_stream != null) {
                        asset_stream.close();
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }

                try {
                    if (db_stream != null) {
                        db_stream.close();
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            Toast.makeText(context, "Невозможно создать папку БД!", Toast.LENGTH_SHORT).show();
        }
    }

    public void openDataBase() throws SQLException {
        // The handle comes from the helper stored in VarSingleton, which MainActivity sets to this
        // same object just before calling here. setInteresting also writes through this handle.
        dataBase = var.getDbHelper().getReadableDatabase();
    }

    @Override
    public synchronized void close() {
        // dataBase is null if openDataBase never ran.
        if (dataBase != null) {
            dataBase.close();
        }

        super.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public Cursor getAuthor() {
        try {
            // Prefix match on names: a search "Пуш" becomes the pattern "Пуш%", and an empty
            // search becomes "%", which matches every name. With the filter on, only authors with
            // at least one flagged thought remain. Rows are sorted by name; on error a toast is
            // shown and null is returned.
            return dataBase.query(
                    LIST_TABLE,
                    new String[]{KEY_ID, KEY_NAMES, KEY_DATES, KEY_INFO},
                    KEY_NAMES + " LIKE ?" + (var.isInteresting() ? " AND " + KEY_ID + " IN (SELECT author FROM " + THOUGHTS_TABLE + " WHERE interesting = 1)" : ""),
                    new String[]{var.getAuthor() + "%"},
                    null, null,
                    KEY_NAMES);

        } catch (Exception e) {
            Toast.makeText(context, "Ошибка подключения к таблице АВТОРЫ", Toast.LENGTH_SHORT).show();
            return null;
        }
    }

    public Cursor getThoughts(int id) {

        // id is an int, so only digits enter the SQL text. SELECT * keeps the table's column
        // order, and MainActivity reads columns 0, 2 and 3 by index.
        String query = "SELECT * FROM " + THOUGHTS_TABLE + " WHERE author = " + id + (var.isInteresting() ? " AND interesting = 1" : "") + " ORDER BY " + KEY_ID;

        try {
            return dataBase.rawQuery(query, null);

        } catch (Exception e) {
            Toast.makeText(context, "Ошибка подключения к таблице МЫСЛИ", Toast.LENGTH_SHORT).show();
            return null;
        }
    }

    public Cursor getCounts() {

        // Returns one row with two counts: authors in list and all rows of thoughts. The filter
        // flag is not applied here.
        return dataBase.rawQuery("SELECT COUNT(" + KEY_ID + ") as author_count, (SELECT COUNT(" + KEY_ID + ") FROM thoughts) AS fhoughts_count FROM " + LIST_TABLE, null);
    }

    /**
     * interesting is the current flag: 1 becomes 0, and any other value becomes 1.
     */
    public void setInteresting(int id, int interesting){

        ContentValues cv = new ContentValues();
        cv.put("interesting", (interesting == 1) ? 0 : 1);
        // Only the row whose _id equals id is changed.
        dataBase.update(THOUGHTS_TABLE, cv, "_id = " + id, null);
    }
}
