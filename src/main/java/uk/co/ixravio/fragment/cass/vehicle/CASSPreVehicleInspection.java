/*
 * Lets the user pick a vehicle, auditor or trailer inspection for one report. Each button stores
 * the choice as a ReportData entry for the report id taken from the arguments. It then asks the
 * hosting FragmentHolder to open the next screen, passing the same report id on.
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

public class CASSPreVehicleInspection extends Fragment{
     private int reportId;

     private DbContext dbContext;

    public static final String VEHICLE_INSPECTION_TYPE_ID_KEY = "vehicleInspectionTypeID";


    /**
     * These string values are stored under VEHICLE_INSPECTION_TYPE_ID_KEY, and each button writes
     * one of the three.
     */
    public static final String INSPECTION_VEHICLE = "1";
    public static final String INSPECTION_AUDITOR = "2";
    public static final String INSPECTION_TRAILER = "3";

    public CASSPreVehicleInspection() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        dbContext = new DbContext(getActivity());
        View v = inflater.inflate(R.layout.fragment_layout_vehicle_inspection, container, false);
        if (getArguments() != null){
            // A missing key gives -1. With no arguments at all the field keeps its default of 0,
            // and that value is still passed on.
            reportId = getArguments().getInt("_reportId", -1);
        }
        // One bundle is built per view and shared by all three listeners, so it carries the report
        // id to whichever screen is opened.
        Bundle args = new Bundle();
        args.putInt("_reportId", reportId);

        // Vehicle and trailer inspections share the inspection type screen; auditor inspections go
        // straight to the vehicle check options
        v.findViewById(R.id.btnVehicle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                  ReportData reportData = new ReportData(reportId, VEHICLE_INSPECTION_TYPE_ID_KEY, INSPECTION_VEHICLE);
                  // Each tap calls insertReportData, so tapping again writes the choice again
                  // before navigating.
                  dbContext.insertReportData(reportData);
                  ((FragmentHolder) getActivity()).navigate(FragmentHolder.SCREEN_CASS_INSPECTION_TYPE, args);
            }
        });

        v.findViewById(R.id.btnAuditor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ReportData reportData = new ReportData(reportId, VEHICLE_INSPECTION_TYPE_ID_KEY, INSPECTION_AUDITOR);
                dbContext.insertReportData(reportData);
                // Only this path puts a screen type into the bundle; the vehicle and trailer
                // listeners never set it.
                args.putInt("_screen_type", CASSInspectionType.AUDITORLY_TYPE);
                ((FragmentHolder) getActivity()).navigate(FragmentHolder.SCREEN_CASS_PRE_VEHICLE_CHECK_OPTION, args);
            }
        });

        v.findViewById(R.id.btnTrailer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ReportData reportData = new ReportData(reportId, VEHICLE_INSPECTION_TYPE_ID_KEY, INSPECTION_TRAILER);
                dbContext.insertReportData(reportData);
                ((FragmentHolder) getActivity()).navigate(FragmentHolder.SCREEN_CASS_INSPECTION_TYPE, args);
            }
        });


        return v;
    }

    @Override
    public void onResume() {
        // The title is set on every resume, so it comes back when the user returns here from the
        // next screen.
        super.onResume();
        ((FragmentHolder) getActivity()).setTitle("Inspection type", null);

    }
}
