/*
 * One key/value entry of a report, linked through reportId to the report row's _id. It reads
 * itself from a cursor by column name and writes itself back through toContentValues, leaving out
 * the id while it is 0 so an insert gets a new row id.
 */
package uk.co.ixravio.data;

import android.content.ContentValues;
import android.database.Cursor;

public class ReportData {
    private int id;
    private int reportId;
    private String key;
    private String value;

    /**
     * reportId should be the id of a stored Report; the schema also requires key and value to be
     * non-null.
     */
    public ReportData(int reportId, String key, String value) {
        this.reportId = reportId;
        this.key = key;
        this.value = value;
    }

    /**
     * A null cursor leaves ids at 0 and key and value null.
     */
    public ReportData (Cursor c) {
        if (c == null) {
            return;
        }
        this.id = c.getInt(c.getColumnIndex(DbManager.DatabaseColumns.ID));
        this.reportId = c.getInt(c.getColumnIndex(DbManager.DatabaseColumns.REPORTDATA_REPORTID));
        this.key = c.getString(c.getColumnIndex(DbManager.DatabaseColumns.REPORTDATA_KEY));
        this.value = c.getString(c.getColumnIndex(DbManager.DatabaseColumns.REPORTDATA_VALUE));
    }

    public int getId() {
        return this.id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getReportId() {
        return this.reportId;
    }

    public void setReportId(int reportId) {
        this.reportId = reportId;
    }

    public String getKey() {
        return this.key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return this.value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        // An id of 0 means not yet stored, so _id is omitted and assigned on insert.
        if (this.id > 0) {
            cv.put(DbManager.DatabaseColumns.ID, this.id);
        }
        cv.put(DbManager.DatabaseColumns.REPORTDATA_REPORTID, this.reportId);
        cv.put(DbManager.DatabaseColumns.REPORTDATA_KEY, this.key);
        cv.put(DbManager.DatabaseColumns.REPORTDATA_VALUE, this.value);
        return cv;
    }
}
