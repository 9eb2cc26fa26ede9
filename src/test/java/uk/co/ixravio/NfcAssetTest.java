/*
 * Exercises the NFC asset screens using Robolectric's NFC shadows and hand-built tags. open()
 * builds each reader or writer activity from the intent the app started for a result and keeps
 * that intent in started. Tags are then delivered as new intents, as foreground dispatch would
 * deliver them. Each tag's chip is a proxy that keeps any NDEF message written to it in written,
 * so tests compare what the writer wrote with the URI stored for the asset. Results are handed
 * back to the NFC start flow to check the next screen and what the stub server received.
 */
package uk.co.ixravio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Map;

import stubserver.Data;
import uk.co.ixravio.activity.NFCReaderActivity;
import uk.co.ixravio.activity.NFCWriterActivity;
import uk.co.ixravio.civeng.R;
import uk.co.ixravio.fragment.Home;
import uk.co.ixravio.fragment.nfc.NFCActivity;
import uk.co.ixravio.fragment.nfc.NFCRegister;
import uk.co.ixravio.fragment.nfc.NFCStart;

/** Issue 8: register an asset and write its NFC tag; read a tag and record an activity against its asset. */
public class NfcAssetTest extends AppTestBase {
    /**
     * The last intent the app started for a result, set by open() and read for the writer's URI.
     */
    private ShadowActivity.IntentForResult started;
    /**
     * The message last written to a tag's chip; stays null when no write reaches the chip.
     */
    private NdefMessage written;
    /** TagTechnology.NDEF. */
    private static final int NDEF = 6;

    @Before
    public void phoneHasNfc() {
        // Each test runs on a phone reporting both NFC hardware and the NFC system feature.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
    }

    @Test
    public void registerAssetAndWriteItsTag() {
        openNfcStart();
        click(R.id.btnStoreroom);
        assertTrue(screen() instanceof NFCRegister);
        waitFor(() -> view(R.id.svContent).getVisibility() == View.VISIBLE);
        ((Spinner) view(R.id.spnAssetType)).setSelection(2);
        type(R.id.etAssetNotes, "Step ladder, van 3");
        click(R.id.btnSubmit);
        // Submit saves the asset and starts the writer for a result, and the wait ends once that
        // intent is recorded.
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);

        ActivityController<NFCWriterActivity> c = open(NFCWriterActivity.class);
        NFCWriterActivity writer = c.get();
        assertEquals(writer.getString(R.string.nfc_write_hold), ((TextView) writer.findViewById(R.id.tvPrompt)).getText().toString());
        String uri = started.intent.getStringExtra(NFCWriterActivity.ARG_URI);
        assertTrue(uri, uri.startsWith("ixravio://nfc.asset/"));
        // The app's asset URI prefix is 20 characters long, so substring(20) is the new asset's
        // id, used to look up its stored row.
        Map<String, String> asset = Data.rows("assets", "id", uri.substring(20)).get(0);
        assertEquals("3", asset.get("typeId"));
        assertEquals("Step ladder, van 3", asset.get("notes"));

        holdTag(c, writableTag());
        // The first record of the written message holds exactly the URI the writer was given.
        assertEquals(uri, written.getRecords()[0].toUri().toString());
        assertEquals(writer.getString(R.string.nfc_write_done), text(writer));
        // Advancing the main looper three seconds lets the writer's delayed finish run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(writer.isFinishing());
        returnResult(writer);
        assertTrue(screen() instanceof NFCStart);
    }

    @Test
    public void tagOfAnAssetLeadsToAnActivityRecordedForIt() {
        openNfcStart();
        readTag("ixravio://nfc.asset/1002");
        assertTrue(screen() instanceof NFCActivity);
        waitFor(() -> view(R.id.svContent).getVisibility() == View.VISIBLE);
        ((Spinner) view(R.id.spnActivities)).setSelection(1);
        type(R.id.etOrderNumber, "ORD-10001");
        type(R.id.etComments, "Fuel line replaced");
        click(R.id.btnSubmit);
        waitFor(() -> "Successfully submitted Action".equals(ShadowToast.getTextOfLatestToast()));

        // The post carries the asset id taken from the tag's URI along with the typed values.
        Map<String, String> posted = server.lastPost("Asset_PerformAction.aspx").fields;
        assertEquals("1002", posted.get("assetId"));
        assertEquals("2", posted.get("activityId"));
        assertEquals("ORD-10001", posted.get("orderNumber"));
        assertEquals("Fuel line replaced", posted.get("comments"));
        assertTrue(screen() instanceof NFCStart);
    }

    @Test
    public void readerWaitsForAnAssetTagAndTheFormRefusesNoOrderAndKeepsARefusedAction() {
        openNfcStart();
        click(R.id.btnSite);
        ActivityController<NFCReaderActivity> reader = open(NFCReaderActivity.class);
        // A URI outside the app's asset scheme is ignored, and the reader keeps waiting.
        reader.newIntent(tagIntent(writableTag(), uriMessage("https://example.org/asset/1002")));
        idle();
        assertFalse(reader.get().isFinishing());
        // An asset URI in the app's scheme makes the reader finish, even for 9999, which the
        // server later refuses.
        reader.newIntent(tagIntent(writableTag(), uriMessage("ixravio://nfc.asset/9999")));
        idle();
        returnResult(reader.get());
        waitFor(() -> view(R.id.svContent).getVisibility() == View.VISIBLE);

        // With no order number the form refuses with a toast and posts nothing.
        click(R.id.btnSubmit);
        assertEquals("You must provide an Order Number", ShadowToast.getTextOfLatestToast());
        assertNull(server.lastPost("Asset_PerformAction.aspx"));

        type(R.id.etOrderNumber, "ORD-10001");
        click(R.id.btnSubmit);
        // When the server refuses the action, the form stays open with its content shown.
        waitFor(() -> "Failed to submit Action".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("9999", server.lastPost("Asset_PerformAction.aspx").fields.get("assetId"));
        assertTrue(screen() instanceof NFCActivity);
        assertEquals(View.VISIBLE, view(R.id.svContent).getVisibility());

        // Leaving at once after Submit: the answer finds no screen to show on.
        server.clearPosts();
        // Pressed and left at once: the screen is back on NFCStart and the post is still made.
        view(R.id.btnSubmit).performClick();
        leave();
        settle();
        assertTrue(screen() instanceof NFCStart);
        assertEquals("9999", server.lastPost("Asset_PerformAction.aspx").fields.get("assetId"));
    }

    @Test
    public void failedWriteSaysSoAndLeavingTheWriterKeepsTheForm() {
        openNfcStart();
        click(R.id.btnStoreroom);
        waitFor(() -> view(R.id.svContent).getVisibility() == View.VISIBLE);
        click(R.id.btnSubmit);
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ActivityController<NFCWriterActivity> c = open(NFCWriterActivity.class);
        NFCWriterActivity writer = c.get();

        Bundle readOnly = new Bundle();
        readOnly.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 137);
        readOnly.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_ONLY);
        // A read-only card state makes the write fail, so no message reaches the chip.
        holdTag(c, tag(readOnly));
        assertNull(written);
        assertEquals(writer.getString(R.string.nfc_write_error), text(writer));
        assertEquals("Error: tag not writable", ShadowToast.getTextOfLatestToast());

        // Backing out of the writer after the failure returns to the register form with its
        // content kept.
        writer.onBackPressed();
        returnResult(writer);
        assertEquals("Tag was not written.", ShadowToast.getTextOfLatestToast());
        assertTrue(screen() instanceof NFCRegister);
        assertEquals(View.VISIBLE, view(R.id.svContent).getVisibility());
    }

    /** Logs in as a role-961 user and goes HomeGrid menu "legacy home" → Home menu "NFC". */
    private void openNfcStart() {
        login("ann.cass", "survey961");
        menu(R.id.action_legacy_home);
        assertTrue(screen() instanceof Home);
        menu(R.id.action_nfc);
        assertTrue(screen() instanceof NFCStart);
    }

    /** NFCStart's site button, then a tag carrying uri held to the phone while the reader waits. */
    private void readTag(String uri) {
        click(R.id.btnSite);
        ActivityController<NFCReaderActivity> reader = open(NFCReaderActivity.class);
        reader.newIntent(tagIntent(writableTag(), uriMessage(uri)));
        idle();
        assertTrue(reader.get().isFinishing());
        returnResult(reader.get());
    }

    /** Builds the reader/writer from the intent the app started, as Android would, and checks it waits for tags. */
    private <T extends Activity> ActivityController<T> open(Class<T> cls) {
        // Takes the intent off the shadow's list, so each call to open() consumes one started
        // activity.
        started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(cls.getName(), started.intent.getComponent().getClassName());
        // setup() takes the activity through its start-up, after which foreground dispatch must be
        // enabled for it.
        ActivityController<T> c = Robolectric.buildActivity(cls, started.intent).setup();
        ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(c.get()));
        assertEquals(c.get(), nfc.getEnabledActivity());
        assertTrue(nfc.getFilters()[0].hasAction(NfcAdapter.ACTION_TAG_DISCOVERED));
        return c;
    }

    private static void holdTag(ActivityController<NFCWriterActivity> writer, Tag tag) {
        // No NDEF message is put on the tag, since the writer only writes to it.
        writer.newIntent(tagIntent(tag, null));
        idle();
    }

    /** The intent the NFC service hands a foreground-dispatch activity for a discovered tag. */
    private static Intent tagIntent(Tag tag, NdefMessage onTag) {
        // EXTRA_ID carries the same id bytes the tag was built with.
        Intent i = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, tag)
                .putExtra(NfcAdapter.EXTRA_ID, tag.getId());
        // Messages are attached only for reads, where the reader takes the URI from them.
        if (onTag != null)
            i.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[]{onTag});
        return i;
    }

    private static NdefMessage uriMessage(String uri) {
        return new NdefMessage(new NdefRecord[]{NdefRecord.createUri(uri)});
    }

    /**
     * A tag reporting read-write mode with room for 137 bytes of NDEF data.
     */
    private Tag writableTag() {
        Bundle ndef = new Bundle();
        ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 137);
        ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE);
        return tag(ndef);
    }

    /**
     * An NDEF tag (NTAG213-sized) whose chip, as the phone's NFC service sees it, keeps the message
     * written to it in {@link #written}. Robolectric's ShadowBasicTagTechnology.connect() only sets a
     * flag of its own, so the tag is marked connected to NDEF here, as the real connect() does.
     */
    private Tag tag(Bundle ndefExtras) {
        ndefExtras.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        INfcTag chip = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[]{INfcTag.class},
                (proxy, m, args) -> {
                    // ndefWrite's second argument is the message, which is kept in written.
                    if (m.getName().equals("ndefWrite"))
                        written = (NdefMessage) args[1];
                    // Every call returning boolean gets true and every call returning int gets 0,
                    // so the chip reports success; any other call gets null.
                    if (m.getReturnType() == boolean.class)
                        return true;
                    return m.getReturnType() == int.class ? 0 : null;
                });
        // The tag has a single technology, NDEF, with the given extras.
        Tag tag = new Tag(new byte[]{4, 0x3a, 0x51, 0x12, 0x7c, 0x22, (byte) 0x80}, new int[]{NDEF}, new Bundle[]{ndefExtras}, 1, 0L, chip);
        tag.setConnectedTechnology(NDEF);
        return tag;
    }

    /**
     * Reads the writer's prompt, which shows the hold, done and error messages.
     */
    private static String text(Activity a) {
        return ((android.widget.TextView) a.findViewById(R.id.tvPrompt)).getText().toString();
    }
}
