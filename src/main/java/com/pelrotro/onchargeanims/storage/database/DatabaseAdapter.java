package com.pelrotro.onchargeanims.storage.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.pelrotro.onchargeanims.storage.DataObjects;

import java.util.ArrayList;

/**
 * Wraps one SQLiteDatabase connection. open() must be called before any query or write method,
 * because db stays null until then.
 */
public class DatabaseAdapter {

    private static final String TAG = "DatabaseAdapter";

    //SQL Statements to create database
    private static final String DATABASE_CREATE_THEMES = "CREATE TABLE " + DataObjects.DATABASE_THEMES + "(" +
            DataObjects.KEY_THEME_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            DataObjects.KEY_THEME_TITLE + " TEXT NOT NULL," +
            DataObjects.KEY_THEME_JSON_STRING + " TEXT NOT NULL," +
            DataObjects.KEY_THEME_LOCAL_IMAGE_URL + " TEXT NOT NULL," +
            DataObjects.KEY_THEME_LOCAL_TIME_DOWNLOADED + " TEXT);";


    /**
     * This list is static and never cleared. Each upgrade in the same process adds the table
     * again. A repeated entry only repeats the restore, and replace makes that harmless.
     */
    private static ArrayList<String> RESTORATION_TABLES = new ArrayList<>();


    private DatabaseHelper DBHelper;
    private SQLiteDatabase db;

    public DatabaseAdapter(Context context) {
        DBHelper = new DatabaseHelper(context);
    }

    /**
     * Reuses a live connection and reopens only when it is missing or closed. It can be called any
     * number of times.
     */
    public DatabaseAdapter open() throws SQLException {
        if (db == null) {
            db = DBHelper.getWritableDatabase();
        } else {
            if (!isOpen()) {
                db = DBHelper.getWritableDatabase();
            }
        }

        return this;
    }

    /**
     * Does nothing, so the connection stays open and later open() calls reuse it.
     */
    public void close() {
    }

    public boolean isOpen() {
        if (db != null) {
            return db.isOpen();
        } else {
            return false;
        }
    }

    /**
     * Returns null until open() has been called.
     */
    public SQLiteDatabase getSQLDBRef() {
        return db;
    }

    public static String getDatabaseName() {
        return DataObjects.DATABASE_NAME;
    }


    /**
     * Save or replace a theme within the database.
     *
     * @param dataObjectTheme   The theme saved
     */
    public void saveTheme(DataObjects.DataObject_Theme dataObjectTheme) {
        ContentValues values = new ContentValues();
        values.put(DataObjects.KEY_THEME_ID, dataObjectTheme.getValue(DataObjects.KEY_THEME_ID));
        values.put(DataObjects.KEY_THEME_TITLE, dataObjectTheme.getValue(DataObjects.KEY_THEME_TITLE));
        values.put(DataObjects.KEY_THEME_JSON_STRING, dataObjectTheme.getValue(DataObjects.KEY_THEME_JSON_STRING));
        values.put(DataObjects.KEY_THEME_LOCAL_IMAGE_URL, dataObjectTheme.getValue(DataObjects.KEY_THEME_LOCAL_IMAGE_URL));
        values.put(DataObjects.KEY_THEME_LOCAL_TIME_DOWNLOADED, dataObjectTheme.getValue(DataObjects.KEY_THEME_LOCAL_TIME_DOWNLOADED));
        db.replace(DataObjects.DATABASE_THEMES, null, values);
    }

    /**
     * Function is used to pull the existing rows from the themes table.
     *
     * @param rowId The row is needed, or 0 for all rows.
     * @return Cursor over the matching rows
     */
    public Cursor getThemes(long rowId) {

        String rowIdS = String.valueOf(rowId);
        Cursor cursor;

        if (rowId != 0) {
            cursor = db.query(
                    DataObjects.DATABASE_THEMES,
                    null,
                    DataObjects.KEY_THEME_ID + " = " + rowIdS,
                    null,
                    null,
                    null,
                    DataObjects.KEY_THEME_ID + " DESC"
            );
        } else {
            cursor = db.query(
                    DataObjects.DATABASE_THEMES,
                    null,
                    null,
                    null,
                    null,
                    null,
                    DataObjects.KEY_THEME_ID + " DESC"
            );
        }

        return cursor;
    }




    /**
     * Update an item from database
     *
     * @param columnName    The column name
     * @param rowId         The row index
     * @param columnValue   The new value to be inserted
     * @return Return if the operation was successful.
     */
    public boolean updateTheme(String columnName, String rowId, String columnValue) {
        ContentValues cValues = new ContentValues();
        cValues.put(columnName, columnValue);
        return db.update(DataObjects.DATABASE_THEMES, cValues, DataObjects.KEY_THEME_ID + " = ?", new String[]{String.valueOf(rowId)}) > 0;
    }

    /**
     * Delete an item from database
     *
     * @param TABLE   Table name
     * @param value   The value of the row that must be deleted.
     * @return Return if the operation was successful.
     */
    public boolean deleteItem(String TABLE, String value) {
        boolean result = false;

        try {
            String columnName = "";

            switch (TABLE) {
                case DataObjects.DATABASE_THEMES:
                    columnName = DataObjects.KEY_THEME_ID;
                    break;
            }

            if (db.delete(TABLE, columnName + "=?", new String[]{String.valueOf(value)}) > 0) {
                result = true;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Delete all entries of a table
     *
     * @param TABLE Table name
     * @return Return number of deleted rows
     */
    public int deleteAll(String TABLE) {
        return db.delete(TABLE, null, null);
    }




    /**
     * DatabaseHelper Class
     *
     * Class helper which handles creating / override the required tables
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DataObjects.DATABASE_NAME, null, DataObjects.DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(DATABASE_CREATE_THEMES);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            Log.w(DatabaseAdapter.class.getName(),
                    "Upgrading database from version "
                            + oldVersion + " to "
                            + newVersion + ", which will destroy all old data");

            // Despite the log text, existing theme rows are carried over with their original ids.
            properDatabaseUpgrade(db, oldVersion);
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            super.onOpen(db);

            if (!db.isReadOnly()) {
                // Enable foreign key constraints
                db.execSQL("PRAGMA foreign_keys=1;");
            }
        }

        /**
         * Method is used to proper upgrade the SQLite database
         *
         * @param db database to upgrade
         * @param oldVersion old database version
         */
        private void properDatabaseUpgrade(SQLiteDatabase db, int oldVersion) {
            ArrayList<DataObjects.DataObject_Theme> DATA_ARRAY_THEMES = new ArrayList<>();

            Cursor myCursor = null;
            // Checking sqlite_master first means a database without the table skips the backup
            // instead of failing the query.
            Cursor curs = db.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE tbl_name ='" + DataObjects.DATABASE_THEMES + "'", null);
            long count = curs.getCount();
            curs.close();
            if (count > 0) {
                RESTORATION_TABLES.add(DataObjects.DATABASE_THEMES);
            }

            //BACKUP THE THEMES TABLE
            if (RESTORATION_TABLES.contains(DataObjects.DATABASE_THEMES)) {
                // If reading fails, the upgrade stops here and rolls back, so the table and its
                // rows stay as they were.
                try {
                    myCursor = db.query(DataObjects.DATABASE_THEMES, null, null, null, null, null, DataObjects.KEY_THEME_ID + " DESC");
                    if (myCursor.moveToFirst()) {
                        do {
                            DataObjects.DataObject_Theme dataObjectTheme = new DataObjects.DataObject_Theme(
                                    myCursor.getString(myCursor.getColumnIndex(DataObjects.KEY_THEME_ID)),
                                    myCursor.getString(myCursor.getColumnIndex(DataObjects.KEY_THEME_TITLE)),
                                    myCursor.getString(myCursor.getColumnIndex(DataObjects.KEY_THEME_JSON_STRING)),
                                    myCursor.getString(myCursor.getColumnIndex(DataObjects.KEY_THEME_LOCAL_IMAGE_URL)),
                                    myCursor.getString(myCursor.getColumnIndex(DataObjects.KEY_THEME_LOCAL_TIME_DOWNLOADED))
                            );

                            DATA_ARRAY_THEMES.add(dataObjectTheme);

                        } while (myCursor.moveToNext());
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    throw ex;
                } finally {
                    if (myCursor != null) myCursor.close();
                }
            }//EOF BACKUP THE THEMES TABLE


            //NOW DROP ALL TABLES
            db.execSQL("DROP TABLE IF EXISTS " + DataObjects.DATABASE_THEMES);

            // Recreates the table with the current schema before the restore writes into it.
            onCreate(db);

            //NOW UPDATE DATA FROM BACKUPS
            if (RESTORATION_TABLES != null && RESTORATION_TABLES.size() > 0) {
                Log.d("DB", "RESTORING DATA FROM BACKUP");
                for (int i = 0; i < RESTORATION_TABLES.size(); i++) {
                    String TABLE = RESTORATION_TABLES.get(i);
                    switch (TABLE) {
                        case DataObjects.DATABASE_THEMES:

                            for (int j = 0; j < DATA_ARRAY_THEMES.size(); j++) {

                                DataObjects.DataObject_Theme dataObjectTheme = DATA_ARRAY_THEMES.get(j);

                                ContentValues _ContentValues = new ContentValues();

                                // The old _id values are kept, so stored references to theme ids
                                // stay valid. TITLE, JSON and URL are NOT NULL, so a null value
                                // there makes that row's insert fail.
                                _ContentValues.put(DataObjects.KEY_THEME_ID, dataObjectTheme.getValue(DataObjects.KEY_THEME_ID));
                                _ContentValues.put(DataObjects.KEY_THEME_TITLE, dataObjectTheme.getValue(DataObjects.KEY_THEME_TITLE));
                                _ContentValues.put(DataObjects.KEY_THEME_JSON_STRING, dataObjectTheme.getValue(DataObjects.KEY_THEME_JSON_STRING));
                                _ContentValues.put(DataObjects.KEY_THEME_LOCAL_IMAGE_URL, dataObjectTheme.getValue(DataObjects.KEY_THEME_LOCAL_IMAGE_URL));
                                _ContentValues.put(DataObjects.KEY_THEME_LOCAL_TIME_DOWNLOADED, dataObjectTheme.getValue(DataObjects.KEY_THEME_LOCAL_TIME_DOWNLOADED));

                                db.replace(TABLE, null, _ContentValues);
                            }

                            break;

                        default:
                    }
                }
            }//EOF NOW UPDATE DATA FROM BACKUPS
        }
    }
}
