/*
 * A photo waiting for upload, stored with its file path and metadata as a row of the photos table.
 * Before sending, readExif fills in GPS position and image size from the file's EXIF tags, and
 * toPostdata turns the fields into name/value pairs for the request. The cursor constructor and
 * toContentValues mirror the table's columns, with -1 ids meaning not yet stored. If readExif is
 * not run first, toPostdata sends the defaults of 0.0 and 0.
 */
package uk.co.ixravio.data.network;

import android.content.ContentValues;
import android.database.Cursor;
import android.media.ExifInterface;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import uk.co.ixravio.data.DbManager;

public class Postphoto implements Uploadable {
    private static final long serialVersionUID = 5235580130374234269L;

    private int dbId = -1;
    private int queueId = -1;
    private String filePath;
    /**
     * Kept as strings because they go straight into the posted pairs.
     */
    private String originalSize = "0";
    private String originalHeight = "0";
    private String originalWidth = "0";

    // postdata
    private String clientId;
    private String referenceNumber;
    private String photoType;
    private String comments;
    private String latitude = "0.0";
    private String longitude = "0.0";

    /**
     * Reads columns by position in table order: _id, _queueId, _filePath, _clientId, _referenceNo,
     * _photoType, _comments. Unlike Postdata, a null cursor is not accepted.
     */
    public Postphoto(Cursor c) {
        this.dbId = c.getInt(0);
        this.queueId = c.getInt(1);
        this.filePath = c.getString(2);
        this.clientId = c.getString(3);
        this.referenceNumber = c.getString(4);
        this.photoType = c.getString(5);
        this.comments = c.getString(6);
    }

    public Postphoto(String filePath, String clientId, String reference, String type, String comments) {
        this.filePath = filePath;
        this.clientId = clientId;
        this.referenceNumber = reference;
        this.photoType = type;
        this.comments = comments;
    }

    public int getDbId() { return this.dbId; }

    public void setDbId(int dbId) {
        this.dbId = dbId;
    }

    public int getQueueId() { return this.queueId; }

    public void setQueueId(int queueId) {
        this.queueId = queueId;
    }

    public String getFilePath() { return this.filePath; }

    public void setFilePath(String path) {
        this.filePath = path;
    }

    public String getClientId() { return this.clientId; }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getReferenceNumber() { return this.referenceNumber; }

    public void setReferenceNumber(String ref) {
        this.referenceNumber = ref;
    }

    public String getPhotoType() { return this.photoType; }

    public void setPhotoType(String type) {
        this.photoType = type;
    }

    public String getComments() { return this.comments; }

    public void setComments(String comments) {
        this.comments = comments;
    }

    /**
     * A null path skips reading; any exception, such as an unreadable file, is caught and printed,
     * and fields assigned before it keep their new values.
     */
    public void readExif() {
        if (this.filePath != null) {
            try {
                ExifInterface exif = new ExifInterface(this.filePath);
                // South and west come from the reference tags and make the degrees negative.
                this.latitude = "" + ("S".equals(exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF)) ? -1 : 1) * convertToDegree(exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
                this.longitude = "" + ("W".equals(exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF)) ? -1 : 1) * convertToDegree(exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE));
                // getAttribute returns null when a tag is missing, and that null replaces the "0"
                // default.
                this.originalHeight = exif.getAttribute(ExifInterface.TAG_IMAGE_LENGTH);
                this.originalWidth = exif.getAttribute(ExifInterface.TAG_IMAGE_WIDTH);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public String[][] toPostdata() {
        // The timestamp is the time toPostdata runs, not when the photo was taken; the pattern
        // gives a two-digit day, English short month name, four-digit year and a 12-hour time with
        // an AM/PM marker.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy hh:mm:ss aa", Locale.ENGLISH);
        String formattedDate = dateFormat.format(Calendar.getInstance().getTime());

        // filePath and clientId are not among the pairs, and the reference number is sent under
        // the name jobId.
        String[][] data = new String[][]{
                {"jobId", this.referenceNumber},
                {"photoType", this.photoType},
                {"comment", this.comments},
                {"latitude", this.latitude},
                {"longitude", this.longitude},
                {"photoTS", formattedDate},
                {"originalSize", this.originalSize},
                {"originalHeight", this.originalHeight},
                {"originalWidth", this.originalWidth}
        };
        return data;
    }

    /**
     * Converts an EXIF position of three comma-separated rationals (degrees, minutes, seconds,
     * each numerator/denominator) into decimal degrees. For example, "51/1,30/1,3600/100" gives 51
     * + 30/60 + 36/3600 = 51.51. Null or empty input returns 0.0.
     */
    public static double convertToDegree(String stringDMS) {
        if (TextUtils.isEmpty(stringDMS)) {
            return 0.0;
        }
        // Stays 0.0 if parsing throws, because it is assigned only after all three parts have
        // parsed; too few parts or a missing slash throws an index error that is caught below.
        double result = 0.0;
        try {
            String[] DMS = stringDMS.split(",", 3);

            String[] stringD = DMS[0].split("/", 2);
            Double d0 = Double.parseDouble(stringD[0]);
            Double d1 = Double.parseDouble(stringD[1]);
            Double degrees = d0 / d1;

            String[] stringM = DMS[1].split("/", 2);
            Double d2 = Double.parseDouble(stringM[0]);
            Double d3 = Double.parseDouble(stringM[1]);
            Double minutes = d2 / d3;

            String[] stringS = DMS[2].split("/", 2);
            Double d4 = Double.parseDouble(stringS[0]);
            Double d5 = Double.parseDouble(stringS[1]);
            Double seconds = d4 / d5;

            result = (degrees + (minutes / 60) + (seconds / 3600));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        if (this.getDbId() >= 0) {
            cv.put(DbManager.DatabaseColumns.ID, this.getDbId());
        }
        if (this.getQueueId() >= 0) {
            cv.put(DbManager.DatabaseColumns.QUEUE_ID, this.getQueueId());
        }
        cv.put(DbManager.DatabaseColumns.PHOTO_FILE_PATH, this.getFilePath());
        // The client column is NOT NULL, so a missing client is stored as "-1"; this also changes
        // the object's own clientId.
        if (this.getClientId() == null) {
            this.setClientId("-1");
        }
        cv.put(DbManager.DatabaseColumns.PHOTO_CLIENT_ID, this.getClientId());
        cv.put(DbManager.DatabaseColumns.PHOTO_REFERENCE, this.getReferenceNumber());
        // photoType is a string, but the column is INTEGER, so SQLite stores numeric text as an
        // integer.
        cv.put(DbManager.DatabaseColumns.PHOTO_TYPE, this.getPhotoType());
        cv.put(DbManager.DatabaseColumns.PHOTO_COMMENTS, this.getComments());

        return cv;
    }
}
