/*
 * Maps one row of the report table to an object and back: the Cursor constructor reads a row by
 * column name, and toContentValues gives the values for an insert or update. A new report takes
 * its creation time from the clock. Its id stays 0 until setId records the row id from an insert,
 * and while it is 0 the id is left out so SQLite assigns one.
 */
package uk.co.ixravio.data;

import android.content.ContentValues;
import android.database.Cursor;

public class Report {

    /**
     * Stored in _reportType as plain integers; nothing in this class checks a value against this
     * list.
     */
    public static final int TYPE_CASS_SURVEY = 1;
    public static final int TYPE_PRESITE_SURVEY = 2;
    public static final int TYPE_PRESITE_VEHICLE_SURVEY = 3;
    public static final int TYPE_REG_VEHICLE = 4;
    public static final int TYPE_PRE_SEARCH_VEHICLE = 5;
    public static final int TYPE_PRE_VEHICLE_SURVEY = 6;

    private int id;
    private int reportType;
    private long dateCreated;
    private String orderNumber;
    private String serverPage;

    public Report(int reportType, String serverPage, String orderNumber) {
        this.reportType = reportType;
        this.orderNumber = orderNumber;
        this.serverPage = serverPage;
        // Milliseconds since the epoch, matching the INTEGER(8) report date column.
        this.dateCreated = System.currentTimeMillis();
    }

    /**
     * A null cursor leaves every field at its default, so reportType is 0, which matches none of
     * the TYPE constants. Otherwise the cursor must be positioned on a row holding every report
     * column.
     */
    public Report (Cursor c) {
        if (c == null) {
            return;
        }
        this.id = c.getInt(c.getColumnIndex(DbManager.DatabaseColumns.ID));
        this.reportType = c.getInt(c.getColumnIndex(DbManager.DatabaseColumns.REPORT_TYPE));
        this.orderNumber = c.getString(c.getColumnIndex(DbManager.DatabaseColumns.REPORT_ORDER_NUMBER));
        this.serverPage = c.getString(c.getColumnIndex(DbManager.DatabaseColumns.REPORT_SERVER_PAGE));
        this.dateCreated = c.getLong(c.getColumnIndex(DbManager.DatabaseColumns.REPORT_DATE));
    }

    public int getId() {
        return this.id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getReportType() {
        return this.reportType;
    }

    public void setReportType(int reportType) {
        this.reportType = reportType;
    }

    public long getDateCreated() {
        return this.dateCreated;
    }

    public void setDateCreated(long dateCreated) {
        this.dateCreated = dateCreated;
    }

    public String getOrderNumber() {
        return this.orderNumber;
    }

    public void setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
    }

    public String getServerPage() {
        return this.serverPage;
    }

    public void setServerPage(String serverPage) {
        this.serverPage = serverPage;
    }

    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        // Only positive ids are written; 0 means the report has not been stored yet.
        if (this.id > 0) {
            cv.put(DbManager.DatabaseColumns.ID, this.id);
        }
        cv.put(DbManager.DatabaseColumns.REPORT_TYPE, this.reportType);
        cv.put(DbManager.DatabaseColumns.REPORT_ORDER_NUMBER, this.orderNumber);
        cv.put(DbManager.DatabaseColumns.REPORT_SERVER_PAGE, this.serverPage);
        cv.put(DbManager.DatabaseColumns.REPORT_DATE, this.dateCreated);
        return cv;
    }
}
