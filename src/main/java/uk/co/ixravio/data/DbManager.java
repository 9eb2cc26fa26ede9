/*
 * Defines and migrates the app's SQLite schema. Table and column names are string constants that
 * the row classes use to build ContentValues and read cursors. The helper creates or upgrades the
 * tables when the database is first opened. A fresh install runs onCreate, which builds the three
 * base tables and then the version 3 to 5 table sets. An older install runs onUpgrade, which
 * applies each step newer than its stored version in ascending order, so the step methods serve
 * both paths.
 */
package uk.co.ixravio.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbManager extends SQLiteOpenHelper {

    /**
     * File name handed to SQLiteOpenHelper; a different name opens a separate, empty database file
     * rather than migrating this one.
     */
    public static final String dbName = "ixravio-android.db";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file; a larger value here
     * calls onUpgrade with the stored number as oldVersion.
     */
    public static final int dbVersion = 6;

    public static class DatabaseTables {
        public static final String QUEUE = "_queue";
        public static final String POSTDATA = "_postdata";
        public static final String PHOTOS = "_photos";
        public static final String JOB = "_job";
        public static final String JOB_DATA = "_jobData";
        public static final String REPORT = "_report";
        public static final String REPORTDATA = "_reportData";
        public static final String CACHE = "_cache";
    }

    /**
     * A column string can appear in several tables: _id is the key of every table except the
     * cache, _key and _value appear in both job data and report data, and _queueId links both
     * postdata and photo rows to a queue row.
     */
    public static class DatabaseColumns {
        public static final String ID = "_id";
        public static final String QUEUE_ID = "_queueId";
        public static final String QUEUE_ITEM_TYPE = "_queueItemType";
        public static final String SERVER_PAGE = "_serverPage";
        public static final String JOB_NUMBER = "_jobNumber";
        public static final String DATE_ADDED = "_dateAdded";

        public static final String PHOTO_FILE_PATH = "_filePath";
        public static final String PHOTO_CLIENT_ID = "_clientId";
        public static final String PHOTO_REFERENCE = "_referenceNo";
        public static final String PHOTO_TYPE = "_photoType";
        public static final String PHOTO_COMMENTS = "_comments";
        public static final String PHOTO_SERVERICE_PAGE = "_servicepage";

        public static final String POSTDATA_KEY = "_postdataKey";
        public static final String POSTDATA_VALUE = "_postdataValue";

        public static final String JOB_DATA_JOB_ID = "_jobId";
        public static final String JOB_DATA_KEY = "_key";
        public static final String JOB_DATA_VALUE = "_value";

        public static final String REPORT_TYPE = "_reportType";
        public static final String REPORT_ORDER_NUMBER = "_orderNumber";
        /**
         * Same string as SERVER_PAGE, used for the report table's column.
         */
        public static final String REPORT_SERVER_PAGE = "_serverPage";
        public static final String REPORT_DATE = "_reportData";

        public static final String REPORTDATA_REPORTID = "_reportId";
        public static final String REPORTDATA_KEY = "_key";
        public static final String REPORTDATA_VALUE = "_value";

        public static final String CACHE_URL = "_url";
        public static final String CACHE_DATA = "_data";
        public static final String CACHE_DATE = "_date";
    }

    /**
     * Only records name and version; the file is opened, and onCreate or onUpgrade run, on the
     * first getReadableDatabase or getWritableDatabase call.
     */
    public DbManager(Context context) {
        super(context, dbName, null, dbVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Queue rows are the parents: postdata and photo rows point back to them through _queueId.
        String createQueueTable = "CREATE TABLE " + DatabaseTables.QUEUE + " (" +
                DatabaseColumns.ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                DatabaseColumns.SERVER_PAGE + " TEXT NOT NULL," +
                DatabaseColumns.JOB_NUMBER + " TEXT NULL," +
                DatabaseColumns.DATE_ADDED + " INTEGER(8) NULL" +
                " )";
        db.execSQL(createQueueTable);

        // _queueId is NOT NULL here, so every postdata row must name a queue entry, whereas the
        // photos table allows a null _queueId.
        String createPostdataTable = "CREATE TABLE " + DatabaseTables.POSTDATA + " (" +
                DatabaseColumns.ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                DatabaseColumns.QUEUE_ID + " INTEGER NOT NULL," +
                DatabaseColumns.POSTDATA_KEY + " TEXT NOT NULL," +
                DatabaseColumns.POSTDATA_VALUE + " TEXT NULL" +
                " )";
        db.execSQL(createPostdataTable);

        String createPhotosTable = "CREATE TABLE " + DatabaseTables.PHOTOS + " (" +
                DatabaseColumns.ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                DatabaseColumns.QUEUE_ID + " INTEGER NULL," +
                DatabaseColumns.PHOTO_FILE_PATH + " TEXT NOT NULL," +
                DatabaseColumns.PHOTO_CLIENT_ID + " TEXT NOT NULL," +
                DatabaseColumns.PHOTO_REFERENCE + " TEXT NOT NULL," +
                DatabaseColumns.PHOTO_TYPE + " INTEGER NOT NULL," +
                DatabaseColumns.PHOTO_COMMENTS + " TEXT NULL" +
                " )";
        db.execSQL(createPhotosTable);

        // The base tables above already contain the version 2 queue columns, so only steps 3 to 5
        // are run for a new install; running step 2 as well would try to add columns that already
        // exist.
        this.runV3Additions(db);
        this.runV4Additions(db);
        this.runV5Additions(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Independent checks rather than else-if, so an install several versions behind gets every
        // later step in turn; for example oldVersion 2 runs steps 3, 4 and 5 in that order.
        if (oldVersion < 2) {
            this.runV2Additions(db);
        }
        if (oldVersion < 3) {
            this.runV3Additions(db);
        }
        if (oldVersion < 4) {
            this.runV4Additions(db);
        }
        if (oldVersion < 5) {
            this.runV5Additions(db);
        }
    }

    /**
     * ADD leaves existing queue rows with NULL in the new columns, which is why both are nullable
     * and why UploadQueueItem checks isNull before reading them.
     */
    private void runV2Additions(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + DatabaseTables.QUEUE + " ADD " + DatabaseColumns.DATE_ADDED + " INTEGER(8) NULL");
        db.execSQL("ALTER TABLE " + DatabaseTables.QUEUE + " ADD " + DatabaseColumns.JOB_NUMBER + " TEXT NULL");
    }

    /**
     * Jobs and their key/value data: each _jobData row refers to a _job row through _jobId.
     */
    private void runV3Additions(SQLiteDatabase db) {
        String createJobTable = "CREATE TABLE " + DatabaseTables.JOB + " (" +
                DatabaseColumns.ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                DatabaseColumns.JOB_NUMBER + " TEXT NOT NULL," +
                DatabaseColumns.DATE_ADDED + " INTEGER(8) NOT NULL" +
                ")";

        db.execSQL(createJobTable);

        String createJobDataTable = "CREATE TABLE " + DatabaseTables.JOB_DATA + " (" +
                DatabaseColumns.ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                DatabaseColumns.JOB_DATA_JOB_ID + " INTEGER NOT NULL," +
                DatabaseColumns.JOB_DATA_KEY + " TEXT NOT NULL," +
                DatabaseColumns.JOB_DATA_VALUE + " TEXT NULL" +
                ")";

        db.execSQL(createJobDataTable);
    }

    /**
     * Reports and their key/value data, linked through _reportId; unlike job data, a report value
     * may not be NULL.
     */
    private void runV4Additions(SQLiteDatabase db) {
        String createReportTable = "CREATE TABLE " + DatabaseTables.REPORT + " (" +
                DatabaseColumns.ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                DatabaseColumns.REPORT_TYPE + " INTEGER NOT NULL," +
                DatabaseColumns.REPORT_ORDER_NUMBER + " TEXT NOT NULL," +
                DatabaseColumns.REPORT_SERVER_PAGE + " TEXT NOT NULL," +
                DatabaseColumns.REPORT_DATE + " INTEGER(8) NOT NULL" +
                ")";
        db.execSQL(createReportTable);

        String createReportDataTable = "CREATE TABLE " + DatabaseTables.REPORTDATA + " (" +
                DatabaseColumns.ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                DatabaseColumns.REPORTDATA_REPORTID + " INTEGER NOT NULL," +
                DatabaseColumns.REPORTDATA_KEY + " TEXT NOT NULL," +
                DatabaseColumns.REPORTDATA_VALUE + " TEXT NOT NULL" +
                ")";
        db.execSQL(createReportDataTable);
    }

    /**
     * The URL itself is the primary key, so the table holds at most one row per URL and has no _id
     * column.
     */
    private void runV5Additions(SQLiteDatabase db) {
        String createCacheTable = "CREATE TABLE " + DatabaseTables.CACHE + " (" +
                DatabaseColumns.CACHE_URL + " TEXT PRIMARY KEY NOT NULL," +
                DatabaseColumns.CACHE_DATA + " TEXT NOT NULL," +
                DatabaseColumns.CACHE_DATE + " INTEGER(8) NOT NULL" +
                ")";

        db.execSQL(createCacheTable);
    }
}
