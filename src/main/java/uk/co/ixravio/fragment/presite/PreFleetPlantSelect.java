/*
 * Shows a screen with two buttons. The fleet button asks the hosting FragmentHolder activity to
 * open the vehicle-search screen, passing no arguments. The title is set in onResume, so the
 * fragment must always be hosted by a FragmentHolder, because both the cast and the navigation
 * depend on it.
 */
package uk.co.ixravio.fragment.presite;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import uk.co.ixravio.activity.FragmentHolder;
import uk.co.ixravio.civeng.R;

public class PreFleetPlantSelect extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_pre_fleet_plant_selection, container, false);

        // Passing null means the vehicle-search screen is opened without a Bundle of arguments.
        v.findViewById(R.id.btnFleet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((FragmentHolder)getActivity()).navigate(FragmentHolder.SCREEN_PRE_FLEET_VEHICLE_SEARCH, null);
            }
        });

        v.findViewById(R.id.btnPlant).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("MEOW", "Meow");
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        // Setting the title here rather than in onCreateView puts it back each time this fragment
        // resumes, including when the user returns to it.
        super.onResume();
        ((FragmentHolder)getActivity()).setTitle("Fleet & Plant", null);
    }

}
