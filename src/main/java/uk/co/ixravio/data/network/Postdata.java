/*
 * A single key/value pair queued for upload, stored as a row of the postdata table under its
 * parent queue entry. It is built from a key and value or from a cursor, and toContentValues
 * writes it back. A dbId or queueId of -1 means not yet assigned and is left out of the values.
 */
package uk.co.ixravio.data.network;

import android.content.ContentValues;
import android.database.Cursor;

import uk.co.ixravio.data.DbManager;

public class Postdata implements Uploadable {

    private static final long serialVersionUID = 2140244931214156363L;

    private int dbId = -1;
    private int queueId = -1;
    private String key;
    private String value;

    /**
     * Reads columns by position, so the cursor must return _id, _queueId, _postdataKey and
     * _postdataValue in that order, the table's creation order. A null cursor leaves the -1 ids
     * and a null key and value.
     */
    public Postdata(Cursor c) {
        if (c != null) {
            this.dbId = c.getInt(0);
            this.queueId = c.getInt(1);
            this.key = c.getString(2);
            this.value = c.getString(3);
        }
    }

    public Postdata(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return this.key;
    }

    public void setKey(String k) {
        this.key = k;
    }

    public String getValue() {
        return this.value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getDbId() {
        return dbId;
    }

    public void setDbId(int dbId) {
        this.dbId = dbId;
    }

    public int getQueueId() {
        return queueId;
    }

    public void setQueueId(int queueId) {
        this.queueId = queueId;
    }

    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        // Zero counts as a real id here, unlike Report, which writes only positive ids.
        if (this.getDbId() >= 0) {
            cv.put(DbManager.DatabaseColumns.ID, this.getDbId());
        }
        // Without a queue id the insert fails on the NOT NULL _queueId column, so the parent's id
        // must be stamped first, as UploadQueueItem.getPostdataItems does.
        if (this.getQueueId() >= 0) {
            cv.put(DbManager.DatabaseColumns.QUEUE_ID, this.getQueueId());
        }

        cv.put(DbManager.DatabaseColumns.POSTDATA_KEY, this.getKey());
        cv.put(DbManager.DatabaseColumns.POSTDATA_VALUE, this.getValue());

        return cv;
    }
}
