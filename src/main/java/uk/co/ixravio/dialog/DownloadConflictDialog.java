/*
 * Builds its view from dialog_alert, filling the title, a message and two buttons in code. Each
 * button calls its listener method only when a listener has been set, then dismisses the dialog.
 * The listener is a plain field set through setOnOptionSelectedListener, not kept in the
 * arguments.
 */
package uk.co.ixravio.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import uk.co.ixravio.civeng.R;
import uk.co.ixravio.widget.TextView;

/**
 * Asks whether to open the copy of a file already saved on the device or to download it again.
 * The "_fileDate" argument is the saved copy's modification time in milliseconds; it is shown
 * when above 0. Uses the dialog_alert layout.
 */
public class DownloadConflictDialog extends DialogFragment {

    private static final String ARG_FILE_DATE = "_fileDate";

    private OnOptionSelectedListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.dialog_alert, container, false);

        TextView tvTitle = (TextView) v.findViewById(R.id.tvTitle);
        TextView tvMessage = (TextView) v.findViewById(R.id.tvMessage);
        Button btnPositive = (Button) v.findViewById(R.id.btnPositive);
        Button btnNegative = (Button) v.findViewById(R.id.btnNegative);

        // Missing arguments or a missing key leave 0, which keeps the date out of the message.
        long fileDate = 0;
        if (getArguments() != null) {
            fileDate = getArguments().getLong(ARG_FILE_DATE, 0);
        }

        String message = "A copy of this file is already saved on this device";
        if (fileDate > 0) {
            // The pattern gives day, full English month name, year and 24-hour time, so the
            // message reads "... this device (saved <date> 14:05). Open the saved copy or download
            // it again?".
            message += " (saved " + new SimpleDateFormat("dd MMMM yyyy HH:mm", Locale.UK).format(new Date(fileDate)) + ")";
        }
        message += ". Open the saved copy or download it again?";

        tvTitle.setText("File already downloaded");
        tvMessage.setText(message);

        // The positive button means downloading again and maps to onDownloadSelected; the negative
        // one keeps the saved copy.
        btnPositive.setText("Download again");
        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener runs before dismiss, while the dialog is still attached.
                if (listener != null) listener.onDownloadSelected();

                dismiss();
            }
        });

        btnNegative.setText("Use saved copy");
        // Made visible here so both choices are offered whatever the layout sets for this button.
        btnNegative.setVisibility(View.VISIBLE);
        btnNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) listener.onExistingSelected();

                dismiss();
            }
        });

        return v;
    }

    public void setOnOptionSelectedListener(OnOptionSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Both methods are abstract, so every caller must handle both choices.
     */
    public static abstract class OnOptionSelectedListener {
        public abstract void onExistingSelected();

        public abstract void onDownloadSelected();
    }
}
