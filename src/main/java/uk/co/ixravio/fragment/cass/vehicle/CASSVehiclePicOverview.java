/*
 * Lists one button per vehicle photo plus a submit button, all children of llItems and told apart
 * only by their view tags. Each photo tag is both a key into photoTypeTable, which gives the photo
 * type code sent to PhotoActivity, and the report-data key passed to it as _reportDbKey. onResume
 * draws a tick on each button whose tag already has a stored value. Submitting runs validateForm,
 * which requires a value under every photo tag, before navigating to the disclaimer with the
 * report id.
 */
package uk.co.ixravio.fragment.cass.vehicle;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import java.util.HashMap;

import uk.co.ixravio.activity.FragmentHolder;
import uk.co.ixravio.activity.PhotoActivity;
import uk.co.ixravio.civeng.R;
import uk.co.ixravio.data.DbContext;
import uk.co.ixravio.data.ReportData;
import uk.co.ixravio.dialog.SimpleAlertDialog;

public class CASSVehiclePicOverview extends Fragment {
    private static final String SUBMIT_BTN_TAG = "submit";

    private LinearLayout llItem;
    private Drawable checkDrawable;
    private DbContext dbContext;

    /**
     * Stays 0 without arguments; getInt without a default also returns 0 when the key is missing.
     */
    private int reportID;

    /**
     * Maps a button tag to its photo type code as a string, for example tag "left" gives "702"; a
     * tag not in the table yields a null photo type.
     */
    private HashMap<String, String> photoTypeTable = new HashMap<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_layout_cass_vehicle_pic_overview, container, false);
        if (getArguments() != null)
            reportID = getArguments().getInt("_reportId");
        llItem = (LinearLayout) view.findViewById(R.id.llItems);

        dbContext = new DbContext(getActivity());

        // Refilled on every onCreateView; put replaces existing entries, so a rebuilt view leaves
        // exactly these six.
        photoTypeTable.put("front", String.valueOf(701));
        photoTypeTable.put("left", String.valueOf(702));
        photoTypeTable.put("right", String.valueOf(703));
        photoTypeTable.put("rear", String.valueOf(704));
        photoTypeTable.put("interio", String.valueOf(738));
        photoTypeTable.put("rearInterio", String.valueOf(739));

        View.OnClickListener submitButtonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitForm();
            }
        };

        View.OnClickListener btnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String photoType = photoTypeTable.get((String) v.getTag());
                startPhotoIntent(photoType, (String) v.getTag());
            }
        };

        // Every child of llItems is cast to Button and its tag compared with equals, so the layout
        // must hold only buttons and each must carry a non-null String tag.
        for (int i = 0; i < llItem.getChildCount(); i++) {
            Button btn = (Button) llItem.getChildAt(i);

            if (btn.getTag().equals(SUBMIT_BTN_TAG)) {
                btn.setOnClickListener(submitButtonClickListener);
                continue;
            }

            btn.setOnClickListener(btnClickListener);
        }

        // Loaded once here and reused by onResume for every button that has a stored photo.
        checkDrawable = getResources().getDrawable(R.drawable.ic_tick);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume runs again when PhotoActivity finishes, so ticks appear for photos taken since
        // the last visit; a tick once set is never removed here.
        for (int i = 0; i < llItem.getChildCount(); i++) {
            Button btn = (Button) llItem.getChildAt(i);

            if (btn.getTag().equals(SUBMIT_BTN_TAG)) {
                continue;
            }

            String value = loadReportData((String) btn.getTag(), null);
            if (value == null)
                continue;
            // Keeps the existing left drawable and puts the tick on the right.
            btn.setCompoundDrawablesWithIntrinsicBounds(btn.getCompoundDrawables()[0], null, checkDrawable, null);
            btn.invalidate();
        }


        ((FragmentHolder) getActivity()).setTitle("Vehicle Pics", null);
    }

    /**
     * Only the report id is passed forward to the disclaimer screen.
     */
    private void submitForm() {

        if (validateForm()) {
            Bundle bundle = new Bundle();
            bundle.putInt("_reportId", reportID);
            ((FragmentHolder) getActivity()).navigate(FragmentHolder.SCREEN_CASS_VEHICLE_DISCLAIMER, bundle);
        } else {
            showErrorDialog("Please provide all images above.");
        }
    }

    private void showErrorDialog(String message) {
        new SimpleAlertDialog.Builder(getActivity())
                .setTitle("Error")
                .setMessage(message)
                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .build().show(getChildFragmentManager(), "_ERRORDIALOG");
    }

    /**
     * Stops at the first photo tag with no stored value; a layout holding only the submit button
     * would pass.
     */
    private boolean validateForm() {
        for (int i = 0; i < llItem.getChildCount(); i++) {
            Button btn = (Button) llItem.getChildAt(i);

            if (btn.getTag().equals(SUBMIT_BTN_TAG)) {
                continue;
            }

            String value = loadReportData((String) btn.getTag(), null);
            if (value == null)
                return false;
        }
        return true;
    }

    /**
     * Returns defaultValue only when no row exists; a row whose value is null also yields null, so
     * callers treat both as missing.
     */
    private String loadReportData(String key, String defaultValue) {
        ReportData reportData = dbContext.getReportData(reportID, key);
        if (reportData != null) {
            return reportData.getValue();
        }
        return defaultValue;
    }

    private void startPhotoIntent(String photoType, String preKey) {
        Intent intent = new Intent(getActivity(), PhotoActivity.class);

        // The vehicleID value is sent as both job number and job client.
        ReportData reportData = dbContext.getReportData(reportID, "vehicleID");

        intent.putExtra("_autoQueue", true);
        intent.putExtra("_jobNumber", reportData.getValue());
        intent.putExtra("_photoType", photoType);
        intent.putExtra("_jobClient", reportData.getValue());
        // This screen uploads through uploadVehiclePhoto2.aspx, while the tyre and lights screen
        // uses uploadVehiclePhoto.aspx.
        intent.putExtra("_service_page", "uploadVehiclePhoto2.aspx");
        intent.putExtra("_reportId", reportID);
        intent.putExtra("_reportDbKey", preKey);

        startActivity(intent);
    }


}
