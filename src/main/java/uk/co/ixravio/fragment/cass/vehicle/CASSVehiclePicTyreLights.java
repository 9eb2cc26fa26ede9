/*
 * Offers six photo buttons for the four tyres and the front and rear lights, each tagged with a
 * short report-data key and bound to a numeric photo type code. A click opens PhotoActivity with
 * the code as a string, the key as _reportDbKey and the vehicleID value as job number and client.
 * onResume ticks every button whose key already has a stored value, and the submit button requires
 * all six before navigating to the photo overview with the report id. The same six keys are
 * deleted by the disclaimer screen just before its upload.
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

import androidx.fragment.app.Fragment;

import uk.co.ixravio.activity.FragmentHolder;
import uk.co.ixravio.activity.PhotoActivity;
import uk.co.ixravio.civeng.R;
import uk.co.ixravio.data.DbContext;
import uk.co.ixravio.data.ReportData;
import uk.co.ixravio.dialog.SimpleAlertDialog;

public class CASSVehiclePicTyreLights extends Fragment {
    /**
     * These keys serve as button tags and as report-data keys; onResume and validateForm read them
     * back from the tags.
     */
    private static final String FRONT_LEFT_TYRE_DB_KEY = "flt";
    private static final String FRONT_RIGHT_TYRE_DB_KEY = "frt";
    private static final String REAR_LEFT_TYRE_DB_KEY = "rlt";
    private static final String REAR_RIGHT_TYRE_DB_KEY = "rrt";
    private static final String FRONT_LIGHT_DB_KEY = "fl";
    private static final String REAR_LIGHT_DB_KEY = "rl";

    /**
     * Photo type codes sent to PhotoActivity as strings, for example FRONT_LEFT_TYRE gives "740".
     */
    private static final int FRONT_LEFT_TYRE = 740;
    private static final int FRONT_RIGHT_TYRE = 741;
    private static final int REAR_LEFT_TYRE = 742;
    private static final int REAR_RIGHT_TYRE = 743;
    private static final int FRONT_LIGHT = 744;
    private static final int REAR_LIGHT = 745;

    /**
     * Stays 0 without arguments, the int field's default, and getInt also returns 0 when the key
     * is missing.
     */
    private int reportID;
    private DbContext dbContext;
    private Button[] buttonsList;
    private Drawable checkDrawable;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_layout_cass_vehicle_pic_tyre_light, container, false);

        dbContext = new DbContext(getActivity());

        if (getArguments() != null) {
            reportID = getArguments().getInt("_reportId");
        }

        // region : Defining tag for every button
        Button btnFrontLeftTyre = (Button) view.findViewById(R.id.btnFrontLeftTyre);
        // The tag of each button must equal the key its click listener passes below; a mismatch
        // would tick or validate a different photo from the one taken.
        btnFrontLeftTyre.setTag(FRONT_LEFT_TYRE_DB_KEY);
        Button btnFrontRightTyre = (Button) view.findViewById(R.id.btnFrontRightTyre);
        btnFrontRightTyre.setTag(FRONT_RIGHT_TYRE_DB_KEY);
        Button btnRearLeftTyre = (Button) view.findViewById(R.id.btnRearLeftTyre);
        btnRearLeftTyre.setTag(REAR_LEFT_TYRE_DB_KEY);
        Button btnRearRightTyre = (Button) view.findViewById(R.id.btnRearRightTyre);
        btnRearRightTyre.setTag(REAR_RIGHT_TYRE_DB_KEY);
        Button btnFrontLights = (Button) view.findViewById(R.id.btnFrontLights);
        btnFrontLights.setTag(FRONT_LIGHT_DB_KEY);
        Button btnRearLights = (Button) view.findViewById(R.id.btnRearLights);
        btnRearLights.setTag(REAR_LIGHT_DB_KEY);
        // endregion

        buttonsList = new Button[]{btnFrontLeftTyre, btnFrontRightTyre, btnRearLeftTyre,
                btnRearRightTyre, btnFrontLights, btnRearLights};

        // region: Click listener to take start camera and take photos ...
        view.findViewById(R.id.btnFrontLeftTyre).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each listener pairs one photo type code with the matching key, so front left
                // tyre sends "740" with "flt".
                startPhotoIntent(String.valueOf(FRONT_LEFT_TYRE), FRONT_LEFT_TYRE_DB_KEY);
            }
        });

        view.findViewById(R.id.btnFrontRightTyre).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPhotoIntent(String.valueOf(FRONT_RIGHT_TYRE), FRONT_RIGHT_TYRE_DB_KEY);
            }
        });

        view.findViewById(R.id.btnRearLeftTyre).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPhotoIntent(String.valueOf(REAR_LEFT_TYRE), REAR_LEFT_TYRE_DB_KEY);
            }
        });

        view.findViewById(R.id.btnRearRightTyre).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPhotoIntent(String.valueOf(REAR_RIGHT_TYRE), REAR_RIGHT_TYRE_DB_KEY);
            }
        });

        view.findViewById(R.id.btnFrontLights).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPhotoIntent(String.valueOf(FRONT_LIGHT), FRONT_LIGHT_DB_KEY);
            }
        });

        view.findViewById(R.id.btnRearLights).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPhotoIntent(String.valueOf(REAR_LIGHT), REAR_LIGHT_DB_KEY);
            }
        });
        // endregion

        // region: Submit button to next page of wizard...
        view.findViewById(R.id.btnSubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The report id is carried forward to the overview page, which reads it as
                // "_reportId".
                if (validateForm()) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("_reportId", reportID);
                    ((FragmentHolder) getActivity()).navigate(FragmentHolder.SCREEN_CASS_VEHICLE_PIC_OVERVIEW, bundle);
                } else {
                    showErrorDialog("Please provide all images above.");
                }
            }
        });
        // endregion

        //Checked drawable
        checkDrawable = getResources().getDrawable(R.drawable.ic_tick);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Draw the tick icon on buttons that already have a photo
        for (Button button : buttonsList) {
            // Runs whenever the screen comes back from PhotoActivity, so photos stored meanwhile
            // show their tick.
            String value = loadReportData((String) button.getTag(), null);

            if (value == null)
                continue;
            // Clears any left drawable and puts the tick on the right; the overview screen keeps
            // its left drawable instead.
            button.setCompoundDrawablesWithIntrinsicBounds(null, null, checkDrawable, null);
            button.invalidate();
        }

        ((FragmentHolder) getActivity()).setTitle("Vehicle Pics", null);
    }

    /**
     * Returns false at the first button whose key has no stored value, which blocks navigation.
     */
    private boolean validateForm() {

        for (Button button : buttonsList) {
            String value = loadReportData((String) button.getTag(), null);
            if (value == null)
                return false;
        }

        return true;
    }

    /**
     * Gives defaultValue only when no row exists; a row holding a null value also returns null,
     * and callers treat both as missing.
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

        // The vehicleID row is used for both _jobNumber and _jobClient below.
        ReportData reportData = dbContext.getReportData(reportID, "vehicleID");

        intent.putExtra("_autoQueue", true);
        intent.putExtra("_jobNumber", reportData.getValue());
        intent.putExtra("_photoType", photoType);
        intent.putExtra("_jobClient", reportData.getValue());
        // Differs from the overview screen, which sends uploadVehiclePhoto2.aspx.
        intent.putExtra("_service_page", "uploadVehiclePhoto.aspx");
        intent.putExtra("_reportId", reportID);
        // Adding key to db where the photo is linked to be added
        intent.putExtra("_reportDbKey", preKey);

        startActivity(intent);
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
}
