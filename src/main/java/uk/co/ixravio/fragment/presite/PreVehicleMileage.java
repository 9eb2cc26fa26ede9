package uk.co.ixravio.fragment.presite;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import uk.co.ixravio.activity.FragmentHolder;
import uk.co.ixravio.civeng.R;
import uk.co.ixravio.data.DbContext;
import uk.co.ixravio.data.ReportData;
import uk.co.ixravio.dialog.SimpleAlertDialog;

/**
 * Collects opening and closing mileage. Both are written only after both pass validation.
 */
public class PreVehicleMileage extends Fragment {

	/*
	 * Constants
	 */
	
	public static final String ARG_REPORT_ID = "_reportId";
	
	/*
	 * Class Members
	 */
	
	private EditText etOpeningMileage, etClosingMileage;
	private Button btnNext;
	private DbContext dbContext;
	private int reportId = -1;
	
	/*
	 * Public Methods
	 */
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View fragmentLayout = inflater.inflate(R.layout.fragment_pre_vehicle_mileage, container, false);
		
		// Instantiate views
		etOpeningMileage = (EditText) fragmentLayout.findViewById(R.id.etOpeningMileage);
		etClosingMileage = (EditText) fragmentLayout.findViewById(R.id.etClosingMileage);
		btnNext = (Button) fragmentLayout.findViewById(R.id.btnNext);
		dbContext = new DbContext(getActivity());
		
		// Retrieve arguments
		if (getArguments() != null)
			reportId = getArguments().getInt(ARG_REPORT_ID, -1);
		
		// Pre-polulate data
		etOpeningMileage.setText(loadReportData("openingMileage", ""));
		// Saved values are pre-filled only when the view is created, not on each resume.
		etClosingMileage.setText(loadReportData("closingMileage", ""));
		
		btnNext.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onSubmit();
			}
			
		});
		
		return fragmentLayout;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		((FragmentHolder) getActivity()).setTitle("Vehicle Mileage", null);
	}

	/*
	 * Private Methods
	 */
	
	private void onSubmit() {
		// Check that all fields have been filled correctly
		if (validateForm()) {
			// Save report data
			dbContext.insertReportData(new ReportData(reportId, "openingMileage", etOpeningMileage.getText().toString()));
			// Nothing is written unless every field validated, so the stored pair is never
			// half-updated by this screen.
			dbContext.insertReportData(new ReportData(reportId, "closingMileage", etClosingMileage.getText().toString()));
			
			// Navigate to the next fragment
			Bundle bundle = new Bundle();
			bundle.putInt(ARG_REPORT_ID, reportId);
			((FragmentHolder) getActivity()).navigate(FragmentHolder.SCREEN_PRE_VEHICLE_CHECK, bundle);
		}
	}
	
	/**
	 * Check that all values in the fields are consistent with the expected format. 
	 * If not, notify the user via a modal dialog
	 * 
	 * @return True if all fields are correctly provided
	 */
	private boolean validateForm() {
		// Opening Mileage check
		String openingMileage = etOpeningMileage.getText().toString();
		// Only an exactly empty string is rejected here. Whitespace-only text goes on to parsing
		// and fails there.
		if (openingMileage.equals("")) {
			showErrorDialog("Please provide an Opening Mileage");
			return false;
		} else {
			// Check if mileage is in the correct format
			try {
				// Double.parseDouble trims surrounding whitespace and accepts decimals, signs and
				// exponents. For example "12.5", "-3" and "1e3" all pass, and the untrimmed text
				// is what gets saved.
				Double.parseDouble(openingMileage);
			} catch (NumberFormatException e) {
				showErrorDialog("The provided Opening Mileage is not in the correct format");
				// Validation stops at the first failure, so only one dialog shows at a time.
				return false;
			}
		}
		
		// Closing Mileage check
		String closingMileage = etClosingMileage.getText().toString();
		if (closingMileage.equals("")) {
			showErrorDialog("Please provide a Closing Mileage");
			return false;
		} else {
			// Check if mileage is in the correct format
			try {
				Double.parseDouble(closingMileage);
			} catch (NumberFormatException e) {
				showErrorDialog("The provided Closing Mileage is not in the correct format");
				return false;
			}
		}
		
		// All fields have passed the checks
		return true;
	}
	
	/**
	 * Display a simple alert dialog containing the supplied message
	 * 
	 * @param message	The message to show the user
	 */
	private void showErrorDialog(String message) {
		SimpleAlertDialog dialog = new SimpleAlertDialog.Builder(getActivity())
										.setTitle(getString(R.string.generic_error))
										.setMessage(message)
										.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
											}
										})
										.build();
		// The dialog is attached to the child fragment manager under a fixed tag.
		dialog.show(getChildFragmentManager(), "_ERROR_DIALOG");
	}
	
	private String loadReportData(String key, String fallback) {
		ReportData data = dbContext.getReportData(reportId, key);
		return data != null ? data.getValue() : fallback;
	}
	
}
