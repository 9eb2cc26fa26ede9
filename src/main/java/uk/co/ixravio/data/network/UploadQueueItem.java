/*
 * One upload request held in the queue table: the server page, an optional job number, the time it
 * was queued and a list of Uploadable children, pairs and photos, kept in their own tables. After
 * inserting the queue row, the caller records its id with setDbId. getPostdataItems and
 * getPhotoItems then stamp that id onto each child, so the children's rows point back to this
 * entry. An entry read from a cursor has no children; items stays null until setItems or addItem.
 */
package uk.co.ixravio.data.network;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;
import java.util.ArrayList;

import uk.co.ixravio.data.DbManager;

public class UploadQueueItem implements Serializable {

    private static final long serialVersionUID = -2606013929965926566L;

    private int dbId;
    private String serverPage;
    private String jobNumber;
    private ArrayList<Uploadable> items;
    /**
     * -1 means unset, in which case getDateAdded reports the current time instead.
     */
    private long dateAdded = -1;

    public UploadQueueItem(int id, String url, ArrayList<Uploadable> items) {
        this.dbId = id;
        this.serverPage = url;
        this.items = items;
    }

    /**
     * Reads by column name, so column order does not matter, but the cursor must hold _id and
     * _serverPage as well as the two nullable columns.
     */
    public UploadQueueItem(Cursor c) {
        this.dbId = c.getInt(c.getColumnIndex(DbManager.DatabaseColumns.ID));
        this.serverPage = c.getString(c.getColumnIndex(DbManager.DatabaseColumns.SERVER_PAGE));
        // Check if date or job number have been added
        if (!c.isNull(c.getColumnIndex(DbManager.DatabaseColumns.JOB_NUMBER)))
            this.jobNumber = c.getString(c.getColumnIndex(DbManager.DatabaseColumns.JOB_NUMBER));
        if (!c.isNull(c.getColumnIndex(DbManager.DatabaseColumns.DATE_ADDED)))
            this.dateAdded = c.getLong(c.getColumnIndex(DbManager.DatabaseColumns.DATE_ADDED));
    }

    /**
     * dbId -1 marks an entry not yet stored, so toContentValues leaves out _id and SQLite assigns
     * one.
     */
    public UploadQueueItem(String serverPage) {
        this.dbId = -1;
        this.serverPage = serverPage;
        this.items = new ArrayList<Uploadable>();
    }

    public int getDbId() {
        return this.dbId;
    }

    public void setDbId(int id) {
        this.dbId = id;
    }

    public void setDateAdded(long date) {
        this.dateAdded = date;
    }

    /**
     * While the date is unset, each call returns a fresh clock reading, so two calls can differ;
     * toContentValues stores whichever reading it gets.
     */
    public long getDateAdded() {
        if (this.dateAdded == -1) {
            return System.currentTimeMillis();
        }
        return this.dateAdded;
    }

    public String getJobNumber() {
        return this.jobNumber;
    }

    public void setJobNumber(String job) {
        this.jobNumber = job;
    }

    public String getServerPage() {
        return this.serverPage;
    }

    public void setServerPage(String url) {
        this.serverPage = url;
    }

    public ArrayList<Uploadable> getItems() {
        return this.items;
    }

    /**
     * Changes the children: each returned photo gets this entry's current dbId as its queue id, so
     * call it only after dbId holds the stored row id; with dbId still -1 the photos are written
     * without a queue id. items must be non-null.
     */
    public ArrayList<Postphoto> getPhotoItems() {
        ArrayList<Postphoto> photos = new ArrayList<>();
        for (Uploadable item : items) {
            if (item instanceof Postphoto) {
                Postphoto photo = (Postphoto) item;
                photo.setQueueId(this.dbId);
                photos.add(photo);
            }
        }
        return photos;
    }

    /**
     * Same stamping as getPhotoItems; here the queue id is required, because the postdata table's
     * _queueId is NOT NULL.
     */
    public ArrayList<Postdata> getPostdataItems() {
        ArrayList<Postdata> postdataItems = new ArrayList<>();
        for (Uploadable item : items) {
            if (item instanceof Postdata) {
                Postdata postdata = (Postdata) item;
                postdata.setQueueId(this.dbId);
                postdataItems.add(postdata);
            }
        }
        return postdataItems;
    }

    public void setItems(ArrayList<Uploadable> itemlist) {
        this.items = itemlist;
    }

    /**
     * Creates the list on first use, so this works on an entry read from a cursor.
     */
    public void addItem(Uploadable item) {
        if (this.items == null) {
            this.items = new ArrayList<Uploadable>();
        }
        this.items.add(item);
    }

    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        if (this.getDbId() >= 0) {
            cv.put(DbManager.DatabaseColumns.ID, this.getDbId());
        }
        cv.put(DbManager.DatabaseColumns.SERVER_PAGE, this.getServerPage());
        // A date is always written: the stored one, or the current time when unset.
        cv.put(DbManager.DatabaseColumns.DATE_ADDED, this.getDateAdded());
        cv.put(DbManager.DatabaseColumns.JOB_NUMBER, this.getJobNumber());
        return cv;
    }
}
