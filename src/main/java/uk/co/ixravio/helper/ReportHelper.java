/*
 * Turns a stored report into an UploadQueueItem and sends it. The item's page comes from the
 * report, followed by an "OrderNumber" pair and then one pair per ReportData row, in list order.
 * With no network the item goes straight to the upload queue and the callback gets
 * "NO_CONNECTION". Otherwise a worker thread sends it, and any failure is queued for a later
 * upload. Callback results are posted to the thread that called submitReport.
 */
package uk.co.ixravio.helper;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;

import uk.co.ixravio.data.DbContext;
import uk.co.ixravio.data.Report;
import uk.co.ixravio.data.ReportData;
import uk.co.ixravio.data.network.ConnectionHelper;
import uk.co.ixravio.data.network.Postdata;
import uk.co.ixravio.data.network.UploadQueueItem;

public class ReportHelper {
    /**
     * The callback may be null. When the network is up, the calling thread must have a Looper,
     * because the no-argument Handler below binds to it.
     */
    public static void submitReport(final Context context, final int reportId, final ReportCallback callback) {
        final DbContext dbContext = new DbContext(context);

        // acquire relevant report data
        final Report report = dbContext.getReport(reportId);
        ArrayList<ReportData> reportData = dbContext.getReportData(reportId);

        // build upload queue item
        final UploadQueueItem queueItem = new UploadQueueItem(report.getServerPage());
        queueItem.addItem(new Postdata("OrderNumber", report.getOrderNumber()));
        for (int i = 0; i < reportData.size(); i++) {
            ReportData item = reportData.get(i);
            queueItem.addItem(new Postdata(item.getKey(), item.getValue()));
        }

        // Without a network the report is queued for UploadService to send later, and the caller
        // gets NO_CONNECTION.
        if (!ConnectionHelper.isNetworkAvailable(context)) {
            dbContext.addUploadQueue(queueItem);
            if (callback != null)
                callback.onError(reportId, "NO_CONNECTION");
            return;
        }

        // set up handlers and post result to queue
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // sendQueueItem blocks until the send finishes and reports only success or
                // failure.
                boolean success = new ConnectionHelper(context)
                        .sendQueueItem(queueItem);
                // A failed send is added to the upload queue, here with a callback and below without.
                if (callback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (success) {
                                callback.onSuccess(reportId);
                            } else {
                                // The item is queued on the handler's thread before onError runs,
                                // so the queue already holds it when the caller is told.
                                dbContext.addUploadQueue(queueItem);
                                callback.onError(reportId, "UNKNOWN");
                            }
                        }
                    });
                } else if (!success) {
                    dbContext.addUploadQueue(queueItem);
                }
            }
        }).start();
    }

    /**
     * Both methods must be implemented. The error strings passed by submitReport are
     * "NO_CONNECTION" and "UNKNOWN".
     */
    public static abstract class ReportCallback {
        public abstract void onSuccess(int reportId);
        public abstract void onError(int reportId, String error);
    }
}
