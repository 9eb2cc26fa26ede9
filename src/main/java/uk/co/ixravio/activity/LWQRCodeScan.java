package uk.co.ixravio.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * QR scanner for the LW screens. Scans like zxing's CaptureActivity; a button over the camera lets
 * the user type the code instead, which returns result code 200 with the code in the
 * "ENTER_QR_CODE" extra.
 */
public class LWQRCodeScan extends CaptureActivity {

    private static final int RESULT_ENTERED_CODE = 200;
    private static final String EXTRA_ENTER_QR_CODE = "ENTER_QR_CODE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Button btnEnterCode = new Button(this);
        btnEnterCode.setText("Enter code");
        btnEnterCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEnterCodeDialog();
            }
        });

        // Added on top of the scanner view, at the top so it stays clear of the scanner's prompt.
        addContentView(btnEnterCode, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
    }

    private void showEnterCodeDialog() {
        final EditText etCode = new EditText(this);
        etCode.setSingleLine(true);

        new AlertDialog.Builder(this)
                .setTitle("Enter QR code")
                .setView(etCode)
                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String code = etCode.getText().toString().trim();

                        // An empty code keeps the scanner open.
                        if (code.length() > 0) {
                            Intent data = new Intent();
                            data.putExtra(EXTRA_ENTER_QR_CODE, code);
                            setResult(RESULT_ENTERED_CODE, data);
                            finish();
                        }
                    }
                })
                .setNegativeButton(getString(android.R.string.cancel), null)
                .show();
    }
}
