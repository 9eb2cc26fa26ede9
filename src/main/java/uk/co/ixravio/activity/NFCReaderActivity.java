package uk.co.ixravio.activity;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import uk.co.ixravio.civeng.R;
import uk.co.ixravio.widget.TextView;

public class NFCReaderActivity extends AppCompatActivity {

    /**
     * Result extra key holding the int id; it is -1 when the last path segment is not an integer.
     */
    public static final String RESULT_ID = "result_id";

    private TextView tvPrompt;
    private ImageView ivIcon;

    private NfcAdapter mNfcAdapter;
    private PendingIntent mNfcPendingIntent;

    /**
     * Only when this is true does onNewIntent act on a tag intent; enableTagReadMode sets it and
     * disableTagReadMode clears it.
     */
    boolean mReadMode = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // FLAG_ACTIVITY_SINGLE_TOP sends tag intents to onNewIntent of the running instance
        // instead of starting a new copy of this activity.
        mNfcPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this,
                        NFCReaderActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Toast.makeText(this, "This feature is not compatible with your device.", Toast.LENGTH_LONG).show();
            finish();
        }

        setContentView(R.layout.activity_nfc_write);
        tvPrompt = findViewById(R.id.tvPrompt);
        ivIcon = findViewById(R.id.ivIcon);

    }

    @Override
    protected void onResume() {
        super.onResume();

        enableTagReadMode();

    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    public void finish() {
        try {
            // Any exception from turning dispatch off is caught, so closing still reaches
            // super.finish().
            disableTagReadMode();
        } catch (Exception e){
            e.printStackTrace();
        }
        super.finish();
    }

    private void enableTagReadMode() {
        mReadMode = true;
        IntentFilter[] mReadTagFilters = new IntentFilter[] {
                new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED) };
        // Passing null as the tech list means every ACTION_TAG_DISCOVERED tag is sent here while
        // this activity is in the foreground.
        mNfcAdapter.enableForegroundDispatch(this, mNfcPendingIntent, mReadTagFilters, null);
    }

    private void disableTagReadMode() {
        mReadMode = false;
        mNfcAdapter.disableForegroundDispatch(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        tvPrompt.setText(getString(R.string.nfc_write_hold));
        if (mReadMode) {
            if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())) {

                Parcelable[] ndefMessages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
                String URI = null;
                if (ndefMessages != null) {
                    for (Parcelable m : ndefMessages) {
                        // Each message's raw serialized bytes are turned into a string so the URI
                        // text can be found by a plain substring search.
                        String d = new String(((NdefMessage) m).toByteArray());
                        // The match must start after index 0. When several messages match, the
                        // last one wins.
                        if (d.indexOf("ixravio://") > 0) {
                            URI = d.substring(d.indexOf("ixravio://"), d.length());
                        }
                    }
                }

                // Tag without a ixravio:// record: keep waiting for another tag
                if (URI == null) {
                    return;
                }

                Log.e("URI", URI);

                Uri u = Uri.parse(URI);

                Log.e("URI", u + "");

                if (u != null) {
                    String p = u.getLastPathSegment();
                    Log.e("LAST_PATH", p + "");
                    // Stays -1 if the segment is missing or not a number, but the activity still
                    // returns RESULT_OK.
                    int id = -1;
                    try {
                        id = Integer.parseInt(p);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Intent i = new Intent();
                    i.putExtra(RESULT_ID, id);
                    setResult(RESULT_OK, i);
                    finish();
                }
            }
        }
    }
}
