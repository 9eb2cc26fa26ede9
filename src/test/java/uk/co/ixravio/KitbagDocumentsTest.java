/*
 * Checks the kitbag's document categories, their PDFs, the gang pack browser, and the documents
 * stored by the precache that runs after login. Every test first waits for that precache and then
 * clears the recorded posts, so later checks see only requests the screens themselves make. PDFs
 * are compared byte for byte with the server's copy or the app's bundled asset. The network is
 * switched off to show that stored copies still open while a re-download fails.
 */
package uk.co.ixravio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

import java.nio.file.Files;
import java.nio.file.Paths;

import uk.co.ixravio.civeng.R;
import uk.co.ixravio.fragment.DynamicGangPack;
import uk.co.ixravio.fragment.GangPackBrowser;

/** Issue 6: kitbag document categories, opening their documents, the gang pack browser and the precache after login. */
public class KitbagDocumentsTest extends AppTestBase {

    /**
     * The three downloadable documents the precache stores. One name contains spaces, and posts
     * for it are looked up by that name as it stands.
     */
    private static final String[] CACHED = {"Documents/Kitbag/excavation_method_statement.pdf",
            "Documents/Kitbag/reinstatement method statement.pdf", "Documents/Kitbag/chapter8_risk_assessment.pdf"};

    @Test
    public void browseCategoriesAndTheirDocuments() {
        openCategories();
        assertEquals("Method Statements", rowText(0));
        tapRow(1);
        waitFor(() -> screen() instanceof DynamicGangPack && list().getCount() == 3);
        assertEquals("Streetworks", rowText(0));
        assertEquals("Chapter 8 risk assessment", rowText(1));
        assertEquals("Safety briefing (on device)", rowText(2));
        assertEquals("2", server.lastPost("callProcedureGeneric.aspx").procArgs().get("kitbaglevel"));
        assertEquals("app_Kitbag_Docs", server.lastPost("callProcedureGeneric.aspx").param("proc"));
    }

    @Test
    public void openAssetAndDownloadedDocuments() throws Exception {
        openCategories();
        tapRow(0);
        waitFor(() -> list().getCount() == 5);
        // Row 4 is a document held in the app's assets, so it opens with no download.
        tapRow(4);
        assertArrayEquals(asset("gangpack/method_statement.pdf"), viewerPdf());

        // Calls the long-click listener directly, as a long press on row 2 would, which offers a
        // re-download.
        list().getOnItemLongClickListener().onItemLongClick(list(), row(2), 2, 2);
        idle();
        assertEquals("Re-download document", text(R.id.tvTitle));
        view(R.id.btnPositive).performClick();
        assertArrayEquals(serverFile(CACHED[1]), viewerPdf());
        assertEquals("live.assets.example", server.lastPost("reinstatement method statement.pdf").host);

        server.clearPosts();
        tapRow(1);
        // Row 1's document is already stored, so it opens without a new request.
        assertArrayEquals(serverFile(CACHED[0]), viewerPdf());
        assertTrue(server.posts("excavation_method_statement.pdf").isEmpty());
    }

    @Test
    public void gangPackBrowserOpensItsPdfLinks() throws Exception {
        openCategories();
        tapRow(3);
        assertTrue(screen() instanceof GangPackBrowser);
        WebView web = (WebView) view(R.id.wvBrowser);
        ShadowWebView shadow = shadowOf(web);
        // The browser starts on the bundled gang pack page.
        assertEquals("file:///android_asset/gangpack/gang.html", shadow.getLastLoadedUrl());
        // the history a WebView keeps of its start page and a page link followed from it
        shadow.pushEntryToHistory(shadow.getLastLoadedUrl());
        shadow.pushEntryToHistory("file:///android_asset/gangpack/next.html");
        view(R.id.ibBack).performClick();
        view(R.id.ibForward).performClick();
        view(R.id.ibReload).performClick();
        assertEquals(1, shadow.getGoBackInvocations());
        assertEquals(1, shadow.getGoForwardInvocations());
        assertEquals(1, shadow.getReloadInvocations());

        String page = new String(asset("gangpack/gang.html"), "UTF-8");
        assertTrue(page.contains("href=\"risk_assessment.pdf\""));
        // A return of true means the app handles the link itself: a PDF link opens in a viewer.
        // The HTML page returns false and loads in the WebView.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "file:///android_asset/gangpack/risk_assessment.pdf"));
        assertArrayEquals(asset("gangpack/risk_assessment.pdf"), viewerPdf());
        assertFalse(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "file:///android_asset/gangpack/gang.html"));

        // A link to a PDF the pack doesn't hold says so, and hands no file to a viewer.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "file:///android_asset/gangpack/permit_to_dig.pdf"));
        waitFor(() -> notice() != null);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void documentsArePrecachedAfterLoginAndOpenOffline() throws Exception {
        loginAndWaitForPrecache();
        network(false);
        click(R.id.ibKitbag);
        click(R.id.btnGangPack);
        waitFor(() -> list().getCount() == 4);
        tapRow(1);
        waitFor(() -> list().getCount() == 3);
        tapRow(1);
        assertArrayEquals(serverFile(CACHED[2]), viewerPdf());
        assertTrue(server.posts("callProcedureGeneric.aspx").isEmpty() && server.posts("chapter8_risk_assessment.pdf").isEmpty());
    }

    @Test
    public void otherRowsOpenTheBrowserOrALinkAndOfflineRedownloadFails() throws Exception {
        openCategories();
        tapRow(2);
        waitFor(() -> list().getCount() == 4);
        tapRow(0);
        assertNull(shadowOf(activity).getNextStartedActivity());
        tapRow(3);
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://portal.example/", link.getDataString());
        tapRow(1);
        assertTrue(screen() instanceof GangPackBrowser);

        // Two back presses leave the browser and the document list, returning to the four
        // categories.
        activity.onBackPressed();
        activity.onBackPressed();
        waitFor(() -> list().getCount() == 4);
        tapRow(0);
        waitFor(() -> list().getCount() == 5);
        network(false);
        list().getOnItemLongClickListener().onItemLongClick(list(), row(1), 1, 1);
        idle();
        click(R.id.btnPositive);
        assertEquals("Could not access this PDF, please connect to the internet and try again.", text(R.id.tvMessage));
        assertFalse(downloaded(CACHED[0]));
    }

    /** Logs in and waits until the precache has asked for every category's documents and stored the downloadable ones. */
    private void loginAndWaitForPrecache() {
        login("ann.cass", "survey961");
        waitFor(() -> downloaded(CACHED[0]) && downloaded(CACHED[1]) && downloaded(CACHED[2]) && server.posts("callProcedureGeneric.aspx")
                .stream().anyMatch(r -> "-1".equals(r.procArgs().get("kitbaglevel"))));
        // Clearing the posts keeps the precache's requests out of each test's checks.
        server.clearPosts();
    }

    /** Kitbag, then its gang pack button: the categories. */
    private void openCategories() {
        loginAndWaitForPrecache();
        click(R.id.ibKitbag);
        click(R.id.btnGangPack);
        waitFor(() -> list().getCount() == 4);
        // The categories come from the app_Kitbag_Level procedure, and the gang pack is the fourth
        // row.
        assertEquals("app_Kitbag_Level", server.lastPost("callProcedureGeneric.aspx").param("proc"));
        assertEquals("Gang Pack", rowText(3));
    }

    private String rowText(int position) {
        // Category and document rows are bare TextViews, so the row itself is cast.
        return ((android.widget.TextView) row(position)).getText().toString();
    }

    private static byte[] asset(String path) throws Exception {
        // Reads the bundled asset from the source tree, relative to the directory the tests run
        // in.
        return Files.readAllBytes(Paths.get("src/main/assets", path));
    }
}
