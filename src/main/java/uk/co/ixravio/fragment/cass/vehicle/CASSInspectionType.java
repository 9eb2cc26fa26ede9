/*
 * Lets the user pick how often a vehicle inspection occurs (daily, weekly or monthly) for an
 * existing report, stores that choice and moves to the next screen. When the view is created it
 * reads the report's stored vehicle inspection type once. Each button writes an occurrence row for
 * the report, then navigates with the report id and a screen type constant. It goes to the trailer
 * detail screen when the stored type is "3" and to the pre-vehicle check options otherwise. The
 * host activity must be a FragmentHolder, since every navigation and the title call cast to it.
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
import uk.co.ixravio.data.ReportData;

public class CASSInspectionType extends Fragment {

	/**
	 * Report data key under which the chosen occurrence ("1", "2" or "3") is inserted.
	 */
	public static final String INSPECTION_OCCURRENCE_TYPE_ID = "inspectionOccurrenceTypeID";
	/**
	 * Bundle key for the screen type sent to the next screen; its value is one of the type
	 * constants below.
	 */
	public static final String ARG_PRE_SCREEN_TYPE = "_screen_type";
	public static final int MONTHLY_TYPE = 0;
	public static final int WEEKLY_TYPE = 1;
	public static final int DAILY_TYPE = 2;
	public static final int AUDITORLY_TYPE = 3;
	public static final int TRAILER_TYPE = 4;
	private DbContext dbContext;
	/**
	 * Stays "" when there are no arguments or no stored type, so equals("3") is false and every
	 * button goes to the pre-vehicle check options.
	 */
	private String inspection_type ="";
	/**
	 * Stays -1 when no "_reportId" argument is given, and that -1 is then used as-is in the
	 * inserts and bundles.
	 */
	private int reportID = -1;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
		super.onCreateView(inflater, container, bundle);
        dbContext = new DbContext(getActivity());
		View rootView = inflater.inflate(R.layout.fragment_layout_inspection_type, container, false);
		if(getArguments()!=null) {
			reportID = getArguments().getInt("_reportId", -1);
			// A report with no stored type keeps "".
			ReportData typeData = dbContext.getReportData(reportID, "vehicleInspectionTypeID");
			if(typeData != null)
				inspection_type = typeData.getValue();
		}
		rootView.findViewById(R.id.btnDaily).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                // The stored occurrence value and the screen type are separate codes: daily stores
                // "1" but passes DAILY_TYPE, which is 2.
                ReportData data = new ReportData(reportID, INSPECTION_OCCURRENCE_TYPE_ID, "1");
				dbContext.insertReportData(data);
				Bundle b = new Bundle();
				b.putInt("_reportId", reportID);
				b.putInt(ARG_PRE_SCREEN_TYPE, DAILY_TYPE);
				// The inspection type is read only in onCreateView, so a change made elsewhere is
				// not seen until the view is created again.
				if(inspection_type.equals("3"))
					((FragmentHolder) getActivity()).navigate(FragmentHolder.SCREEN_CASS_TRAILER_DETAIL, b);
				else 
				    ((FragmentHolder) getActivity()).navigate(FragmentHolder.SCREEN_CASS_PRE_VEHICLE_CHECK_OPTION, b);
			}
		});

		rootView.findViewById(R.id.btnWeekly).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                // Weekly stores "2" and passes WEEKLY_TYPE (1).
                ReportData data = new ReportData(reportID, INSPECTION_OCCURRENCE_TYPE_ID, "2");
                dbContext.insertReportData(data);
				Bundle b = new Bundle();
				b.putInt("_reportId", reportID);
				b.putInt(ARG_PRE_SCREEN_TYPE, WEEKLY_TYPE);
				if(inspection_type.equals("3"))
					((FragmentHolder) getActivity()).navigate(FragmentHolder.SCREEN_CASS_TRAILER_DETAIL, b);
				else 
				    ((FragmentHolder) getActivity()).navigate(FragmentHolder.SCREEN_CASS_PRE_VEHICLE_CHECK_OPTION, b);
			}
		});

		rootView.findViewById(R.id.btnMonthly).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                // Monthly stores "3" and passes MONTHLY_TYPE (0).
                ReportData data = new ReportData(reportID, INSPECTION_OCCURRENCE_TYPE_ID, "3");
                dbContext.insertReportData(data);
				Bundle b = new Bundle();
				b.putInt("_reportId", reportID);
				b.putInt(ARG_PRE_SCREEN_TYPE, MONTHLY_TYPE);

				if(inspection_type.equals("3"))
					((FragmentHolder) getActivity()).navigate(FragmentHolder.SCREEN_CASS_TRAILER_DETAIL, b);
				else 
				    ((FragmentHolder) getActivity()).navigate(FragmentHolder.SCREEN_CASS_PRE_VEHICLE_CHECK_OPTION, b);
			}
		});
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		((FragmentHolder) getActivity()).setTitle("Inspection type", null);
	}
	
	@Override
	public String toString() {
		return "CASS_Vehicle_inspection";
	}
}
