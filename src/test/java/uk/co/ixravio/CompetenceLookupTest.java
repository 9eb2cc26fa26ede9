/*
 * Checks the QR competence lookup. Tapping Scan starts LWQRCodeScan for a result, the returned
 * code is looked up through getOptions.aspx, and the competences appear in a list screen. scan
 * feeds a result back through the shadow activity, while the second test drives the real scanner's
 * Enter code dialog and hands its result back. rows and row read the list adapter directly.
 */
package uk.co.ixravio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.client.android.Intents;
import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.List;

import stubserver.Request;
import uk.co.ixravio.activity.LWQRCodeScan;
import uk.co.ixravio.civeng.R;
import uk.co.ixravio.fragment.lwr.LWHomeScreen;
import uk.co.ixravio.fragment.lwr.LWQRCodeOptionView;

/** Issue 13: role 8 scans (or types) an employee's QR code and sees their competences. */
public class CompetenceLookupTest extends AppTestBase {

    @Test
    public void scannedCodeListsCompetencesAndASecondScanLooksUpOnce() throws Exception {
        login("lee.lwr", "lwr8pass");
        assertTrue(screen() instanceof LWHomeScreen);

        // The posted type joins the procedure name, the qrCode key and the scanned text.
        scan(Activity.RESULT_OK, scanned("EMP-0002"));
        waitFor(() -> screen() instanceof LWQRCodeOptionView && rows() == 2);
        assertEquals("Priya Shah", row(0, R.id.employeeNameTv));
        assertEquals("NRSWA Supervisor", row(0, R.id.competenceNameTv));
        assertEquals("30/06/2028", row(0, R.id.exprieDateTv));
        assertEquals("Confined Spaces", row(1, R.id.competenceNameTv));
        assertEquals("12/09/2026", row(1, R.id.exprieDateTv));
        assertEquals("proc_EmployeeCompetenceList:qrCode:EMP-0002", server.lastPost("getOptions.aspx").param("type"));

        activity.onBackPressed();
        idle();
        assertTrue(screen() instanceof LWHomeScreen);
        // Posts are cleared so the count below covers only the second scan.
        server.clearPosts();
        scan(Activity.RESULT_OK, scanned("EMP-0001"));
        waitFor(() -> screen() instanceof LWQRCodeOptionView && rows() == 3);
        // Waiting a second and idling again gives any repeated lookup time to be posted. Exactly
        // one getOptions post and one back stack entry must remain.
        Thread.sleep(1000);
        idle();
        assertEquals(1, server.posts("getOptions.aspx").size());
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void typedUnknownCodeShowsNoDataAndACancelledScanLooksNothingUp() throws Exception {
        login("lee.lwr", "lwr8pass");
        // A cancelled scan returns no intent and must post no lookup.
        scan(Activity.RESULT_CANCELED, null);
        Thread.sleep(500);
        idle();
        assertTrue(server.posts("getOptions.aspx").isEmpty());

        // The real scanner, resumed as on a phone; its "Enter code" button returns the typed code.
        startScan();
        LWQRCodeScan scanner = startedActivity(LWQRCodeScan.class);
        assertFalse(scanner.isFinishing());
        ViewGroup content = scanner.findViewById(android.R.id.content);
        // The Enter code button is the last child of the content view.
        Button enterCode = (Button) content.getChildAt(content.getChildCount() - 1);
        assertEquals("Enter code", enterCode.getText().toString());
        enterCode.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(" EMP-0003 ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(scanner.isFinishing());
        // Handing back the finished scanner's result for this unknown code brings up the no-data
        // toast, and the user stays on the home screen.
        returnResult(scanner);
        String noData = activity.getString(R.string.no_data_return_from_query);
        waitFor(() -> noData.equals(ShadowToast.getTextOfLatestToast()));
        List<Request> looked = server.posts("getOptions.aspx");
        assertEquals(1, looked.size());
        assertEquals("proc_EmployeeCompetenceList:qrCode:EMP-0003", looked.get(0).param("type"));
        assertTrue(screen() instanceof LWHomeScreen);
    }

    /** Taps Scan and answers the capture activity's intent as the scanner would. */
    private void scan(int resultCode, Intent result) {
        // receiveResult answers the intent the app started, as if the capture activity had
        // finished with this result code and data.
        shadowOf(activity).receiveResult(startScan().intent, resultCode, result);
        idle();
    }

    /** Taps Scan and checks the intent the app starts the capture activity with. */
    private ShadowActivity.IntentForResult startScan() {
        click(R.id.btnScan);
        // The scan must be started for a result with the integrator's request code and QR_CODE as
        // the only format.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(started);
        assertEquals(LWQRCodeScan.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(IntentIntegrator.REQUEST_CODE, started.requestCode);
        assertEquals("QR_CODE", started.intent.getStringExtra(Intents.Scan.FORMATS));
        return started;
    }

    /** The result zxing's CaptureActivity returns for a read QR code. */
    private static Intent scanned(String text) {
        // The extras mirror a successful read: the text, the format, the ISO-8859-1 bytes,
        // orientation 0 and error correction level L.
        return new Intent(Intents.Scan.ACTION)
                .putExtra(Intents.Scan.RESULT, text)
                .putExtra(Intents.Scan.RESULT_FORMAT, "QR_CODE")
                .putExtra(Intents.Scan.RESULT_BYTES, text.getBytes(StandardCharsets.ISO_8859_1))
                .putExtra(Intents.Scan.RESULT_ORIENTATION, 0)
                .putExtra(Intents.Scan.RESULT_ERROR_CORRECTION_LEVEL, "L");
    }

    private int rows() {
        ListView list = view(R.id.listView);
        // Returns -1 when no list view is found, so a wait on the row count stays false until the
        // list screen appears.
        return list == null ? -1 : list.getAdapter().getCount();
    }

    private String row(int position, int id) {
        ListView list = view(R.id.listView);
        // Builds a fresh row view from the adapter, passing no view to reuse, and reads the text
        // of the given child.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
