/*
 * Asks for the opening mileage of the vehicle on a survey report. On Next, the value must be
 * non-empty and parse as a number; otherwise an error dialog is shown and the user stays on the
 * screen. A valid entry is stored as "openingMileage" on the report, and the user moves to the
 * inspection screen with the same report id.
 */
package uk.co.ixravio.fragment.cass.vehicle;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import uk.co.ixravio.activity.FragmentHolder;
import uk.co.ixravio.civeng.R;
import uk.co.ixravio.data.DbContext;
import uk.co.ixravio.data.ReportData;
import uk.co.ixravio.dialog.SimpleAlertDialog;

public class CASSPreVehicleConditionCheck extends Fragment {

    private DbContext dbContext;

    private int reportId = -1;
    private EditText mileageEt;

    public CASSPreVehicleConditionCheck() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        dbContext = new DbContext(getActivity());

        View view = inflater.inflate(R.layout.fragment_layout_vehicle_condiction_check, container, false);

        mileageEt = view.findViewById(R.id.etOpeningMileage);

        view.findViewById(R.id.btnNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubmit();
            }
        });

        if(getArguments() != null) {
            // Stays -1 when no arguments are given, and the mileage is then stored against that
            // id.
            reportId = getArguments().getInt("_reportId", -1);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((FragmentHolder)getActivity()).setTitle("Vehicle Mileage", null);
    }

    private void onSubmit(){
        if(validateForm()){

            // The text is stored exactly as typed, not as the parsed number.
            ReportData mileage = new ReportData(reportId, "openingMileage", mileageEt.getText().toString());
            dbContext.insertReportData(mileage);

            Bundle bundle = new Bundle();
            bundle.putInt("_reportId", reportId);
            ((FragmentHolder) getActivity()).navigate(FragmentHolder.SCREEN_CASS_PRE_VEHICLE_INSPECTION, bundle);
        }
    }

    private boolean validateForm(){
        String mileage = mileageEt.getText().toString();
        if(mileage.equals("")){
            showErrorDialog("Please provide an Opening Mileage");
            return false;
        }else {

            try{
                // The parse is only a format check: "1234.5" and "1e3" pass, "12,345" fails, and
                // surrounding spaces are accepted because Double.parseDouble trims them.
                double mileageDub = Double.parseDouble(mileage);
            }catch (NumberFormatException exception){
                showErrorDialog("The provided Opening Mileage is not in the correct format");
                return false;
            }
        }

        return true;
    }

    private void showErrorDialog(String errorMsg) {
        // The dialog goes through the child fragment manager under a fixed tag, and OK just
        // dismisses it.
        new SimpleAlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.generic_error))
                .setMessage(errorMsg)
                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).build().show(getChildFragmentManager(), "_ERROR_DIALOG");
    }

    /**
     * Returns the stored value for the key on this report, or defaultVal when there is none.
     */
    private String loadReportData(String key, String defaultVal){
        String ret = defaultVal;
        ReportData data = dbContext.getReportData(reportId, key);
        if(data != null){
            ret = data.getValue();
        }

        return ret;
    }
}
