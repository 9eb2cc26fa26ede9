/*
 * Entry screen for choosing between a fleet inspection, a plant inspection and recording that a
 * vehicle is not being inspected. The fleet button inserts a new vehicle report and passes its id
 * to the fleet vehicle search screen. The not-inspecting button opens that form with no arguments.
 * The host activity must be a FragmentHolder.
 */
package uk.co.ixravio.fragment.cass.vehicle;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import uk.co.ixravio.activity.FragmentHolder;
import uk.co.ixravio.civeng.R;
import uk.co.ixravio.data.DbContext;
import uk.co.ixravio.data.Report;

public class CASSPreFleetPlantSelect extends Fragment {
	/**
	 * Id of the report most recently created by the fleet button.
	 */
	private int reportID;
	private DbContext db;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		db = new DbContext(getActivity());
		View rootView = inflater.inflate(R.layout.fragment_pre_fleet_plant_selection, container, false);
		rootView.findViewById(R.id.btnFleet).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each tap inserts another new report row, even if the user comes back and taps
				// again.
				Report report = new Report(Report.TYPE_REG_VEHICLE, "", "");
				reportID = db.insertReport(report);
				Bundle b = new Bundle();
				// The id goes under the lower-case key "reportid".
				b.putInt("reportid", reportID);
				((FragmentHolder) getActivity()).navigate(FragmentHolder.SCREEN_CASS_PRE_FLEET_VEHICLE_SEARCH, b);
			}
		});

		rootView.findViewById(R.id.btnPlant).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The plant button has no action.
			}
		});
        rootView.findViewById(R.id.btnNotInspectign).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((FragmentHolder)getActivity()).navigate(FragmentHolder.SCREEN_CASS_NOT_INSPECTING, null);
            }
        });

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		((FragmentHolder)getActivity()).setTitle("Fleet & Plant", null);
	}
}
