/*
 * Writes a URI, passed in by the caller as ARG_URI, onto an NFC tag as a single NDEF record.
 * onCreate reads the URI, finishes at once if none was given, and loads a success sound in the
 * background. onResume turns on foreground dispatch so tag taps reach onNewIntent, which calls
 * writeTag. On success it stops further writes, plays the sound if it has finished loading, and
 * returns RESULT_OK after three seconds. The mediaPlayerReady flag, set by the player's prepare
 * callback, links the sound setup to the success path.
 */
package uk.co.ixravio.activity;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;

import uk.co.ixravio.civeng.R;
import uk.co.ixravio.widget.TextView;

public class NFCWriterActivity extends AppCompatActivity {

    /**
     * Required string extra holding the URI to write; if it is missing the activity finishes
     * during onCreate.
     */
    public static final String ARG_URI = "uri_data";

    private TextView tvPrompt;
    private ImageView ivIcon;

    private Handler handler;

    private NfcAdapter mNfcAdapter;
    private PendingIntent mNfcPendingIntent;

    /**
     * Set in onResume and cleared after a successful write, so a second tag tap during the
     * three-second delay is ignored.
     */
    boolean mWriteMode = false;

    private MediaPlayer mediaPlayer;
    private String nfcUri = null;

    /**
     * Becomes true only in the asynchronous onPrepared callback. A write that succeeds before the
     * sound has loaded finishes without playing it.
     */
    private boolean mediaPlayerReady = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // FLAG_ACTIVITY_SINGLE_TOP sends each tag intent to onNewIntent of this running instance
        // instead of starting a new one.
        mNfcPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this,
                        NFCWriterActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Toast.makeText(this, "This feature is not compatible with your device.", Toast.LENGTH_LONG).show();
            finish();
        }

        setContentView(R.layout.activity_nfc_write);
        tvPrompt = findViewById(R.id.tvPrompt);
        ivIcon = findViewById(R.id.ivIcon);

        handler = new Handler();

        mediaPlayer = new MediaPlayer();

        try {
            AssetFileDescriptor afd = getAssets().openFd("sound/success.m4a");

            mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());

            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {

                    mediaPlayerReady = true;

                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {

                    // The player is released after one playback and is not used again.
                    mediaPlayer.stop();
                    mediaPlayer.release();

                }
            });
            // Prepares without blocking onCreate; readiness is signalled through onPrepared.
            mediaPlayer.prepareAsync();
        } catch (Exception e){
            e.printStackTrace();
        }

        if (getIntent() != null && getIntent().getExtras() != null)
            nfcUri = getIntent().getStringExtra(ARG_URI);

        if (nfcUri == null){
            Toast.makeText(this, "DEV: You did not include a URI with your Intent extras. Going to have to quit now.", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        enableTagWriteMode();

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
            disableTagWriteMode();
        } catch (Exception e){
            e.printStackTrace();
        }
        super.finish();
    }

    private void enableTagWriteMode() {
        mWriteMode = true;
        IntentFilter[] mWriteTagFilters = new IntentFilter[] {
                new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED) };
        // Passing a null tech list lets every discovered tag through while this screen is in the
        // foreground.
        mNfcAdapter.enableForegroundDispatch(this, mNfcPendingIntent, mWriteTagFilters, null);
    }

    private void disableTagWriteMode() {
        mWriteMode = false;
        mNfcAdapter.disableForegroundDispatch(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        tvPrompt.setText(getString(R.string.nfc_write_hold));
        if (mWriteMode) {
            if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())) {
                Tag t = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

                // The URI is stored as one standard NDEF URI record.
                NdefRecord record = NdefRecord.createUri(nfcUri);
                boolean result = writeTag(new NdefMessage(new NdefRecord[] { record }), t);

                if (result){
                    ivIcon.setImageDrawable(getResources().getDrawable(R.drawable.bg_done));
                    tvPrompt.setText(getString(R.string.nfc_write_done));
                    mWriteMode = false;
                    if (mediaPlayerReady)
                        mediaPlayer.start();
                    // Delays the result by 3000 ms so the done icon and text stay visible. The
                    // caller gets its own launching intent back, with ARG_URI still inside.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setResult(RESULT_OK, getIntent());
                            finish();
                        }
                    }, 3000);
                } else {
                    // Write mode stays on, so the user can tap the same or another tag to try
                    // again.
                    tvPrompt.setText(getString(R.string.nfc_write_error));
                }

            }
        }
    }

    /**
     * Returns true only if the message was written or formatted onto the tag. Every failure path
     * returns false, and any exception along the way also gives false.
     */
    public boolean writeTag(NdefMessage message, Tag tag) {
        // The full serialized length is what counts against the tag's capacity in the check below.
        int size = message.toByteArray().length;

        try {
            Ndef ndef = Ndef.get(tag);
            if (ndef != null) {
                ndef.connect();

                if (!ndef.isWritable()) {
                    Toast.makeText(getApplicationContext(),
                            "Error: tag not writable",
                            Toast.LENGTH_SHORT).show();
                    return false;
                }
                // For example, a 40-byte message on a tag whose getMaxSize() is 30 is rejected
                // before any write is tried.
                if (ndef.getMaxSize() < size) {
                    Toast.makeText(getApplicationContext(),
                            "Error: tag too small",
                            Toast.LENGTH_SHORT).show();
                    return false;
                }

                ndef.writeNdefMessage(message);
                return true;
            } else {
                // A tag without NDEF support that can be formatted gets formatted with the message
                // in one step.
                NdefFormatable format = NdefFormatable.get(tag);
                if (format != null) {
                    try {
                        format.connect();
                        format.format(message);
                        return true;
                    } catch (IOException e) {
                        return false;
                    }
                } else {

                    return false;
                }
            }
        } catch (Exception e) {

            return false;
        }

    }

}
