/*
 * Pre-downloads every kitbag document as a PDF, but only when a username is stored. A background
 * thread first fetches the category list. It then fetches the documents of each category in turn
 * and hands all of that category's filenames to PDFHelper.downloadPDF in one batch. Nothing is
 * reported back to the caller.
 */
package uk.co.ixravio.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import uk.co.ixravio.data.network.AuthenticationHelper;
import uk.co.ixravio.data.network.ConnectionHelper;
import uk.co.ixravio.json.KitbagCategoryResponse;
import uk.co.ixravio.json.KitbagDocumentResponse;

public class PrecacheHelper {

    public static void performPreCache(final Context context) {
        final Handler updateHandler = new Handler();
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        AuthenticationHelper.LoginInfo loginInfo = new AuthenticationHelper.LoginInfo(context);

        // With no stored username, the method returns before any thread starts or any request is
        // made.
        if (loginInfo.getUsername() == null)
            return;

        // The requests block, and Android refuses network calls on the main thread, so all the
        // work runs on a separate thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ConnectionHelper connectionHelper = new ConnectionHelper(context);

                    KitbagCategoryResponse categories = connectionHelper.getKitbagDocumentCategories();

                    // A null response or a null data array means there is nothing to cache, and
                    // the thread simply ends.
                    if (categories != null && categories.getData() != null) {

                        KitbagCategoryResponse.KitbagCategory[] cats = categories.getData();

                        for (KitbagCategoryResponse.KitbagCategory cat : cats) {
                            // One request per category, made one after another on this same
                            // thread.
                            KitbagDocumentResponse docs = connectionHelper.getKitbagCategoryDocuments(cat.getId());

                            if (docs != null && docs.getData() != null) {
                                String[] documentPaths = new String[docs.getData().length];
                                for (int i = 0; i < docs.getData().length; i++)
                                    documentPaths[i] = docs.getData()[i].getFilename().replace(" ", "%20");
                                // A category whose data array is empty still makes this call, with
                                // a zero-length array.
                                PDFHelper.downloadPDF(context, documentPaths, true);
                            }
                        }

                    }
                } catch (Exception e) {
                    // An exception in any category ends the whole loop, so later categories are
                    // not downloaded; the error is only printed.
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
