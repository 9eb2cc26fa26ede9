/*
 * Wraps a local SQLite database behind one class with four groups of operations. Saved jobs are
 * stored as a _job row plus key/value rows in _jobData. The upload queue keeps _queue rows that
 * own _postdata and _photos rows. Reports keep their key/value pairs in _reportData rows, and a
 * URL-keyed _cache holds strings. Most public methods get a handle from the manager, run their
 * queries and close the handle before returning, so calls need no particular order. The postdata
 * and photo methods also accept a handle from the caller; when one is given they neither open,
 * commit nor close it, which lets getUploadQueue and addUploadQueue run them inside their own read
 * or transaction.
 */
package uk.co.ixravio.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.collection.ArrayMap;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import uk.co.ixravio.data.network.Postdata;
import uk.co.ixravio.data.network.Postphoto;
import uk.co.ixravio.data.network.UploadQueueItem;
import uk.co.ixravio.data.network.Uploadable;

/**
 * All database interactions\methods are performed in this class
 *
 */
public class DbContext{
    /**
     * Key under which job maps carry the _dateAdded millisecond count as a decimal string. Job
     * data rows are put into the map after it, so a stored data key with this same text would
     * replace the timestamp.
     */
    public static final String LAST_UPDATED = "_LAST_UPDATED_";

    private Context context;
    /**
     * Source of the readable and writable database handles; every method here closes each handle
     * it obtains itself.
     */
    private DbManager dbm;

    /**
     * Keeps the context and builds the manager once; each method then asks it for a fresh handle
     * per call.
     */
    public DbContext(Context context){
        this.context = context;
        dbm = new DbManager(this.context);
    }

    /**
     * True when at least one _job row has this number; a null number returns false without
     * touching the database.
     */
    public boolean haveDataForJobNumber(String jobNumber){
        boolean retVal = false;

        if (jobNumber != null) {
            SQLiteDatabase db = dbm.getReadableDatabase();
            Cursor cr = db.query("_job", null, "_jobNumber = ?", new String[]{jobNumber}, null, null, null);
            if (cr.getCount() > 0) {
                retVal = true;
            }
            cr.close();
            db.close();
        }

        return retVal;
    }

    /**
     * Builds one map per _job row: the number under "Order Number", the _dateAdded value under
     * LAST_UPDATED, then every _key/_value pair of that job's _jobData rows. Those pairs are
     * queried by the job's _id on the same open handle. Rows come in whatever order the query
     * yields, and an empty table gives an empty list.
     */
    public ArrayList<HashMap<String, String>> getSavedJobs(){
        ArrayList<HashMap<String, String>> retVal = new ArrayList<>();

        SQLiteDatabase db = dbm.getReadableDatabase();
        Cursor cr = db.query("_job", null, null, null, null, null, null);
        if(cr.getCount() > 0){
            cr.moveToFirst();
            while(!cr.isAfterLast()){
                HashMap<String, String> row = new HashMap<>();
                row.put("Order Number", cr.getString(cr.getColumnIndex("_jobNumber")));
                // The long is turned into text by string concatenation, for example 42 becomes
                // "42".
                row.put(LAST_UPDATED, cr.getLong(cr.getColumnIndex("_dateAdded")) + "");

                // get data for job
                Cursor jobDataCursor = db.query("_jobData", null, "_jobId= ?", new String[]{cr.getInt(cr.getColumnIndex("_id")) + ""}, null, null, null);
                if(jobDataCursor.getCount() > 0){
                    jobDataCursor.moveToFirst();
                    while(!jobDataCursor.isAfterLast()){
                        // insertJobDetails stores the whole details map, including its "Order
                        // Number" entry, so that key is normally put again here with the same
                        // value.
                        row.put(jobDataCursor.getString(jobDataCursor.getColumnIndex("_key")), jobDataCursor.getString(jobDataCursor.getColumnIndex("_value")));
                        jobDataCursor.moveToNext();
                    }
                }
                jobDataCursor.close();

                retVal.add(row);
                cr.moveToNext();
            }
        }
        cr.close();
        db.close();

        return retVal;
    }

    /**
     * Same map layout as one entry of getSavedJobs, but for a single number. If several _job rows
     * share it, only the first is read. An unknown number yields an empty map rather than null.
     */
    public HashMap<String, String> getJobDetails(String number){
        HashMap<String, String> retVal = new HashMap<>();

        SQLiteDatabase db = dbm.getReadableDatabase();
        Cursor cursor = db.query("_job", null, "_jobNumber = ?", new String[]{number}, null, null, null);
        if(cursor.getCount() > 0){
            cursor.moveToFirst();
            int jobIndex = cursor.getInt(cursor.getColumnIndex("_id"));

            retVal.put("Order Number", number);
            retVal.put(LAST_UPDATED, cursor.getLong(cursor.getColumnIndex("_dateAdded")) + "");

            // get data for job
            Cursor jobDataCursor = db.query("_jobData", null, "_jobId = ?", new String[]{jobIndex + ""}, null, null, null);
            if(jobDataCursor.getCount() > 0){
                jobDataCursor.moveToFirst();
                while(!jobDataCursor.isAfterLast()){
                    retVal.put(jobDataCursor.getString(jobDataCursor.getColumnIndex("_key")), jobDataCursor.getString(jobDataCursor.getColumnIndex("_value")));
                    jobDataCursor.moveToNext();
                }
            }
            jobDataCursor.close();
        }
        cursor.close();
        db.close();

        return retVal;
    }

    /**
     * Upserts a job and returns false, writing nothing, when details is null or lacks "Order
     * Number". Otherwise it refreshes _dateAdded, clears the old data rows and stores every entry
     * of the map, "Order Number" included, as _jobData rows. A writable handle is opened even in
     * the false case and closed at the end.
     */
    public boolean insertJobDetails(HashMap<String, String> details){
        SQLiteDatabase db = dbm.getWritableDatabase();
        boolean retVal = true;

        if(details != null && details.containsKey("Order Number")){
            String jNum = details.get("Order Number");

            ContentValues ins = new ContentValues();
            ins.put("_jobNumber", jNum);
            ins.put("_dateAdded", System.currentTimeMillis());

            int jobId;
            // insert, or lookup id
            Cursor cr = db.query("_job", null, "_jobNumber = ?", new String[]{jNum}, null, null, null);
            if(cr.getCount() > 0){
                // job exists, update and then remove all data
                db.update("_job", ins, "_jobNumber = ?", new String[]{jNum});
                cr.moveToFirst();
                jobId = cr.getInt(cr.getColumnIndex("_id"));

                db.delete("_jobData", "_jobId = ?", new String[]{jobId + ""});
            }else{
                // job does not exist, insert
                jobId = (int)db.insert("_job", null, ins);
            }
            cr.close();

            // insert job data
            db.beginTransaction();
            for(Map.Entry<String, String> entry : details.entrySet()){
                ContentValues dataValues = new ContentValues();
                dataValues.put("_jobId", jobId);
                dataValues.put("_key", entry.getKey());
                dataValues.put("_value", entry.getValue());

                db.insert("_jobData", null, dataValues);
            }
            db.setTransactionSuccessful();
            db.endTransaction();

        }else{
            retVal = false;
        }

        db.close();
        return retVal;
    }

    /**
     * Deletes the job rows with this number and the data rows of the first one's _id. Returns true
     * only if a _job row was removed, and false for null or an unknown number.
     */
    public boolean removeJobDetails(String orderNumber){
        boolean retVal = false;
        if (orderNumber != null) {
            SQLiteDatabase db = dbm.getWritableDatabase();
            Cursor cr = db.query(
                    "_job",
                    null,
                    "_jobNumber = ?",
                    new String[]{orderNumber},
                    null,
                    null,
                    null);
            if (cr.getCount() > 0) {
                // get id
                cr.moveToFirst();
                int jobId = cr.getInt(cr.getColumnIndex("_id"));

                // delete job and its data
                int deleted = db.delete("_job", "_jobNumber = ?", new String[]{orderNumber});
                db.delete("_jobData", "_jobId = ?", new String[]{jobId + ""});

                retVal = deleted > 0;
            }
            cr.close();
            db.close();
        }

        return retVal;
    }
    /**
     * Clears both job tables entirely with no filter; queue, report and cache tables are not
     * touched.
     */
    public void removeAllSavedJobs(){
        SQLiteDatabase db = dbm.getWritableDatabase();

        db.delete("_job", null, null);

        // remove job details
        db.delete("_jobData", null, null);

        db.close();
    }

    /**
     * Loads every _queue row into an item and attaches its stored children, postdata first then
     * photos, looked up by the item's row id. The open handle is passed down, so those helpers
     * read on it and leave closing to this method.
     */
    public ArrayList<UploadQueueItem> getUploadQueue(){
        ArrayList<UploadQueueItem> retVal = new ArrayList<>();

        SQLiteDatabase db = dbm.getReadableDatabase();
        Cursor cr = db.query("_queue", null, null, null, null, null, null);
        if(cr.getCount() > 0){
            cr.moveToFirst();
            while (!cr.isAfterLast()) {
                UploadQueueItem item = new UploadQueueItem(cr);
                ArrayList<Uploadable> itemData = new ArrayList<>();
                itemData.addAll(getPostdata(item.getDbId(), db));
                itemData.addAll(getPhotodata(item.getDbId(), db));
                item.setItems(itemData);
                retVal.add(item);
                cr.moveToNext();
            }
        }
        cr.close();
        db.close();

        return retVal;
    }
    /**
     * Wraps the single item in a list so both overloads share one transaction path.
     */
    public boolean addUploadQueue(UploadQueueItem item){
        ArrayList<UploadQueueItem> list = new ArrayList<>();
        list.add(item);

        return addUploadQueue(list);
    }
    /**
     * Writes every item and its postdata and photo children in one transaction on one handle.
     * Returns false and opens nothing for an empty list, otherwise true.
     */
    public boolean addUploadQueue(ArrayList<UploadQueueItem> list){
        boolean retVal = false;

        if(list.size() > 0){
            SQLiteDatabase db = dbm.getWritableDatabase();
            db.beginTransaction();
            for (UploadQueueItem item : list) {
                // The new row id is stored on the item before its children are written, so the
                // item carries the id that removeUploadQueue later deletes by.
                int qId = (int)db.insert("_queue", null, item.toContentValues());
                item.setDbId(qId);
                // Passing the shared handle makes the helpers join this transaction instead of
                // opening, committing and closing their own.
                addPostdata(item.getPostdataItems(), db);
                addPhotodata(item.getPhotoItems(), db);
            }
            db.setTransactionSuccessful();
            db.endTransaction();
            db.close();
            retVal = true;
        }

        return retVal;
    }
    /**
     * Deletes the queue row by the item's stored id and, only if a row went, its postdata and
     * photo rows by the same id. Each of those deletes opens its own handle, so the three deletes
     * do not form one transaction. The return value reflects the queue row alone.
     */
    public boolean removeUploadQueue(UploadQueueItem item){
        boolean retVal = false;

        int id = item.getDbId();
        SQLiteDatabase db = dbm.getWritableDatabase();
        int aff = db.delete("_queue", "_id = ?", new String[]{id + ""});
        db.close();

        if(aff != 0){
            retVal = true;
            // remove associated postdata\photo
            removeAllPostdata(item);
            removeAllPhotodata(item);
        }

        return retVal;
    }
    /**
     * Wraps one postdata in a list and defers to the list overload with the same handle.
     */
    public boolean addPostdata(Postdata postdata, SQLiteDatabase ssdb){
        ArrayList<Postdata> list = new ArrayList<>();
        list.add(postdata);
        return addPostdata(list, ssdb);
    }
    /**
     * With a null handle this opens a writable one and its own transaction, then commits and
     * closes both at the end; with a caller's handle it only inserts. An empty list also returns
     * true.
     */
    public boolean addPostdata(ArrayList<Postdata> list, SQLiteDatabase ssdb){
        boolean retVal = false;

        boolean local = false;
        if(ssdb == null){
            ssdb = dbm.getWritableDatabase();
            ssdb.beginTransaction();
            local = true;
        }

        // True when every item was inserted.
        retVal = true;
        for (Postdata p : list) {
            // insert reports a failed row as -1, which turns the result false while the loop still
            // tries the remaining items.
            if (ssdb.insert("_postdata", null, p.toContentValues()) == -1)
                retVal = false;
        }

        if(local){
            ssdb.setTransactionSuccessful();
            ssdb.endTransaction();
            ssdb.close();
        }

        return retVal;
    }
    /**
     * Reads the _postdata rows with this queue id. A row whose conversion throws is printed and
     * skipped, so the list can be shorter than the row count. The handle is closed only if this
     * method opened it.
     */
    public ArrayList<Postdata> getPostdata(int qId, SQLiteDatabase ssdb){
        ArrayList<Postdata> retval = new ArrayList<>();

        boolean local = false;
        if(ssdb == null){
            local = true;
            ssdb = dbm.getReadableDatabase();
        }
        Cursor pc = ssdb.query("_postdata", null, "_queueId = ?", new String[]{qId + ""}, null, null, null);
        if(pc.getCount() > 0){
            pc.moveToFirst();
            while(!pc.isAfterLast()){
                try {
                    retval.add(new Postdata(pc));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                pc.moveToNext();
            }
        }
        pc.close();

        if(local){
            ssdb.close();
        }

        return retval;
    }
    /**
     * Deletes one postdata row by its stored id; a null argument returns false without opening the
     * database.
     */
    public boolean removePostdata(Postdata data){
        boolean retVal = false;

        if(data == null) return retVal;

        // get id
        int id = data.getDbId();
        SQLiteDatabase db = dbm.getWritableDatabase();
        int aff = db.delete("_postdata", "_id = ?", new String[]{id + ""});
        db.close();

        if(aff != 0){
            retVal = true;
        }

        return retVal;
    }
    /**
     * Deletes all postdata rows whose _queueId is the item's id; returns false when there were
     * none to delete.
     */
    public boolean removeAllPostdata(UploadQueueItem item){
        boolean retVal = false;

        // get id
        int id = item.getDbId();
        SQLiteDatabase db = dbm.getWritableDatabase();
        int aff = db.delete("_postdata", "_queueId = ?", new String[]{id + ""});
        db.close();

        if(aff != 0){
            retVal = true;
        }

        return retVal;
    }

    /**
     * Wraps one photo in a list and defers to the list overload with the same handle.
     */
    public boolean addPhotodata(Postphoto photodata, SQLiteDatabase ssdb){
        ArrayList<Postphoto> list = new ArrayList<>();
        list.add(photodata);

        return addPhotodata(list, ssdb);
    }
    /**
     * Unlike addPostdata, an empty list returns false and the individual insert results are not
     * checked. True means the loop finished without an exception; an exception is printed and
     * leaves the result false.
     */
    public boolean addPhotodata(ArrayList<Postphoto> list, SQLiteDatabase ssdb){
        boolean retVal = false;

        if(list.size() > 0){
            try{
                boolean local = false;
                if(ssdb == null){
                    local = true;
                    ssdb = dbm.getWritableDatabase();
                    ssdb.beginTransaction();
                }
                for (Postphoto photo : list) {
                    ssdb.insert("_photos", null, photo.toContentValues());
                }
                if(local){
                    ssdb.setTransactionSuccessful();
                    ssdb.endTransaction();
                    ssdb.close();
                }
                retVal = true;
            } catch(Exception e){
                e.printStackTrace();
            }
        }

        return retVal;
    }

    /**
     * Same lookup as getPostdata but on _photos; row conversion errors are not caught here and
     * reach the caller.
     */
    public ArrayList<Postphoto> getPhotodata(int qId, SQLiteDatabase ssdb){
        ArrayList<Postphoto> retval = new ArrayList<>();

        boolean local = false;
        if(ssdb == null){
            local = true;
            ssdb = dbm.getReadableDatabase();
        }

        Cursor pc = ssdb.query("_photos", null, "_queueId = ?", new String[]{qId + ""}, null, null, null);
        if(pc.getCount() > 0){
            pc.moveToFirst();
            while(!pc.isAfterLast()){
                retval.add(new Postphoto(pc));
                pc.moveToNext();
            }
        }
        pc.close();

        if(local){
            ssdb.close();
        }

        return retval;
    }
    /**
     * Deletes all photo rows whose _queueId is the item's id; false when none matched.
     */
    public boolean removeAllPhotodata(UploadQueueItem item){
        boolean retVal = false;

        // get id
        int id = item.getDbId();
        SQLiteDatabase db = dbm.getWritableDatabase();
        int aff = db.delete("_photos", "_queueId = ?", new String[]{id + ""});
        db.close();

        if(aff != 0){
            retVal = true;
        }

        return retVal;
    }
    /**
     * Removes the photo row and then the file at its stored path. The file is left in place if no
     * row was deleted, and the result of the file removal does not affect the return value.
     */
    public boolean removePhotodata(Postphoto p){
        boolean retVal = false;

        if(p == null)
            return retVal;

        // get id
        int id = p.getDbId();
        SQLiteDatabase db = dbm.getWritableDatabase();
        int aff = db.delete("_photos", "_id = ?", new String[]{id + ""});
        db.close();

        if(aff != 0){
            retVal = true;
            removeFile(p.getFilePath());
        }

        return retVal;
    }
    /**
     * False when the file could not be deleted, for example when nothing exists at the path.
     */
    private boolean removeFile(String path){
        File f = new File(path);
        return f.delete();
    }
    /**
     * Returns the report with this _id, or null if no row matches; the cursor is closed only
     * inside the non-null branch.
     */
    public Report getReport(int reportId){
        SQLiteDatabase db = dbm.getReadableDatabase();
        Cursor c = db.query(
                "_report",
                null,
                "_id = ?",
                new String[]{String.valueOf(reportId)},
                null,
                null,
                null
        );
        Report retval = null;
        if(c != null){
            if(c.getCount() > 0){
                c.moveToFirst();
                retval = new Report(c);
            }
            c.close();
        }
        db.close();
        return retval;
    }
    /**
     * Queries only the _orderNumber column and returns null when the id is unknown.
     */
    public String getReportOrderNumber(int reportId){

        String retval = null;
        SQLiteDatabase db = dbm.getReadableDatabase();
        String[] filters = {String.valueOf(reportId)};
        Cursor c = db.query("_report", new String[]{"_orderNumber"}, "_id = ?", filters, null, null, null);
        if (c.getCount() > 0) {
            c.moveToFirst();
            retval = c.getString(c.getColumnIndex("_orderNumber"));
        }
        c.close();
        db.close();

        return retval;
    }
    /**
     * Ids below 1 mark an unsaved report, which is inserted, and the new row id, or -1 on failure,
     * is returned; for example, id 0 returns 7 if that is the id assigned. Otherwise the row with
     * that id is updated, and the same id is returned whether or not a row matched.
     */
    public int insertReport(Report report){
        SQLiteDatabase db = dbm.getWritableDatabase();
        int retval;
        if(report.getId() < 1){
            // insert
            retval = (int)db.insert("_report", null, report.toContentValues());
        }else {
            // update
            retval = report.getId();
            db.update("_report", report.toContentValues(), "_id = ?", new String[]{String.valueOf(retval)});
        }
        db.close();
        return retval;
    }
    /**
     * Finds a report by order number and type. With several matches the first row the query
     * returns is used, and no match gives null.
     */
    public Report getExistingReportForSurvey(String orderNumber, int reportType){
        SQLiteDatabase db = dbm.getReadableDatabase();
        Cursor cursor = db.query(
                "_report",
                null,
                "_orderNumber = ? AND _reportType = ?",
                new String[]{orderNumber, String.valueOf(reportType)},
                null,
                null,
                null
        );
        Report retval = null;

        if(cursor.getCount() > 0){
            cursor.moveToFirst();
            retval = new Report(cursor);
        }
        cursor.close();
        db.close();

        return retval;
    }
    /**
     * Deletes by the report's id only; its data rows in _reportData are not removed here.
     */
    public boolean deleteReport(Report report){
        SQLiteDatabase db = dbm.getWritableDatabase();
        int result = db.delete(
                "_report",
                "_id = ?",
                new String[]{String.valueOf(report.getId())}
        );
        db.close();
        return result > 0;
    }
    /**
     * Same delete as deleteReport, taking the id directly; true when at least one row was removed.
     */
    public boolean deleteReportById(int reportId){
        SQLiteDatabase db = dbm.getWritableDatabase();
        int result = db.delete(
                "_report",
                "_id = ?",
                new String[]{String.valueOf(reportId)}
        );
        db.close();
        return result > 0;
    }
    /**
     * Returns every data row of the report in query order; an unknown id gives an empty list.
     */
    public ArrayList<ReportData> getReportData(int reportId){
        ArrayList<ReportData> retval = new ArrayList<>();
        SQLiteDatabase db = dbm.getReadableDatabase();
        Cursor c = db.query(
                "_reportData",
                null,
                "_reportId = ?",
                new String[]{String.valueOf(reportId)},
                null,
                null,
                null
        );

        if(c.getCount() > 0){
            c.moveToFirst();
            while(!c.isAfterLast()){
                retval.add(new ReportData(c));
                c.moveToNext();
            }
        }

        c.close();
        db.close();

        return retval;
    }
    /**
     * Sorted by _id descending, so if several rows share this report id and key, the one with the
     * highest _id is returned; null when none match.
     */
    public ReportData getReportData(int reportId, String key){
        ReportData retval = null;

        SQLiteDatabase db = dbm.getReadableDatabase();
        Cursor c = db.query(
                "_reportData",
                null,
                "_reportId = ? AND _key = ?",
                new String[]{String.valueOf(reportId), key},
                null,
                null,
                "_id DESC"
        );
        if(c.getCount() > 0){
            c.moveToFirst();

            retval = new ReportData(c);
        }

        c.close();
        db.close();

        return retval;
    }
    /**
     * Upserts one key of a report. It returns the new row id from insert, or the existing row's id
     * after a successful update. It returns -1 if the update changed nothing.
     */
    public int insertReportData(ReportData data){
        int retval = -1;
        SQLiteDatabase db = dbm.getWritableDatabase();
        // check if row exists, if it does we need to update instead
        Cursor cursor = db.query(
                "_reportData",
                null,
                "_reportId = ? AND _key = ?",
                new String[]{String.valueOf(data.getReportId()), data.getKey()},
                null,
                null,
                null
        );
        ReportData existingRecord = null;
        if(cursor.getCount() > 0){
            cursor.moveToFirst();
            existingRecord = new ReportData(cursor);
        }
        cursor.close();

        if(existingRecord == null){
            // insert
            retval = (int)db.insert("_reportData", null, data.toContentValues());
        }else{
            // update
            int result = db.update(
                    "_reportData",
                    data.toContentValues(),
                    "_id = ?",
                    new String[]{String.valueOf(existingRecord.getId())}
            );

            if(result > 0){
                retval = existingRecord.getId();
            }
        }

        db.close();
        return retval;
    }
    /**
     * Deletes one data row by its own id; true when a row was removed.
     */
    public boolean deleteReportData(ReportData data){
        boolean retval = false;
        SQLiteDatabase db = dbm.getWritableDatabase();
        int result = db.delete(
                "_reportData",
                "_id = ?",
                new String[]{String.valueOf(data.getId())}
        );
        db.close();
        if(result > 0){
            retval = true;
        }

        return retval;
    }
    /**
     * Deletes every row with this report id and key; true when at least one matched.
     */
    public boolean deleteReportData(int reportId, String key){
        boolean retval = false;
        SQLiteDatabase db = dbm.getWritableDatabase();
        int result = db.delete(
                "_reportData",
                "_reportId = ? AND _key = ?",
                new String[]{String.valueOf(reportId), key}
        );
        db.close();
        if(result > 0){
            retval = true;
        }

        return retval;
    }
    /**
     * Clears all data rows of one report; false when it had none.
     */
    public boolean deleteReportDataByReportId(int reportId){
        boolean retval = false;

        SQLiteDatabase db = dbm.getWritableDatabase();
        int result = db.delete(
                "_reportData",
                "_reportId = ?",
                new String[]{String.valueOf(reportId)}
        );
        db.close();
        if(result > 0){
            retval = true;
        }

        return retval;
    }
    /**
     * Builds a key-to-value map of all data rows of a report. If keys repeat, the row read last
     * wins, and an unknown report gives an empty map.
     */
    public ArrayMap<String, String> getReportDataAsMap(int reportId){
        SQLiteDatabase db = dbm.getReadableDatabase();
        ArrayMap<String, String> map = new ArrayMap<>();
        Cursor c = db.query(
                "_reportData",
                null,
                "_reportId = ?",
                new String[]{String.valueOf(reportId)},
                null,
                null,
                null
        );

        if(c.getCount() > 0){
            c.moveToFirst();

            while(!c.isAfterLast()){
                ReportData data = new ReportData(c);
                map.put(data.getKey(), data.getValue());
                c.moveToNext();
            }
        }

        c.close();
        db.close();

        return map;
    }

    /**
     * Returns the _data of at most one row for this URL, capped by the limit argument "1", or the
     * fallback when there is none.
     */
    public String fetchFromCache(String url, String fallback){
        SQLiteDatabase db = dbm.getReadableDatabase();
        String data = fallback;

        String[] args = {url};
        Cursor c = db.query(
                "_cache",
                new String[]{"_data"},
                "_url = ?",
                args,
                null, null,
                null,
                "1");

        if(c.getCount() > 0) {
            c.moveToFirst();
            // Column 0 is _data, the only column requested in the projection.
            data = c.getString(0);
        }

        c.close();
        db.close();

        return data;
    }

    /**
     * replace inserts the row after first removing any row that conflicts under the table's unique
     * constraints. It returns the new row id or -1, so any positive id counts as success. The
     * _date stamp is the current time in milliseconds.
     */
    public boolean insertIntoCache(String url, String data){
        boolean retval = false;

        SQLiteDatabase db = dbm.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("_url", url);
        values.put("_data", data);
        values.put("_date", System.currentTimeMillis());

        long result = db.replace("_cache", null, values);
        if(result > 0){
            retval = true;
        }

        db.close();

        return retval;
    }
}
