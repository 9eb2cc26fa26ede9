package uk.co.ixravio.fragment.cass;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import uk.co.ixravio.activity.FragmentHolder;
import uk.co.ixravio.civeng.R;
import uk.co.ixravio.widget.TextView;

/**
 * Shows the outcome of a survey submission.
 */
public class CASSSurveyEnd extends Fragment {

    // Static values
    public static final String ARG_SUBMISSION_STATUS = "_submitStatus";
    /**
     * Passed in ARG_SUBMISSION_STATUS. Only STATUS_FAILURE changes the message shown.
     */
    public static final int STATUS_SUCCESS = 1;
    public static final int STATUS_FAILURE = 2;

    // Class variables
    private Handler handler = new Handler();

    public CASSSurveyEnd() {
        // Required empty public constructor
    }

    /**
     * When the fragment is created, this method is called
     *
     * @param inflater Used to inflate the layout of the fragment
     * @param container Defines the root of the inflated view
     * @param savedInstanceState Used to restore a previous state when instance has changed (e.g. screen rotation)
     * @return The created view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_cass_survey_end, container, false);

        // Read args for status
        int message = R.string.survey_submission_immediate;
        // No arguments, a missing key (getInt returns 0), or STATUS_SUCCESS all show the immediate
        // message. Only STATUS_FAILURE shows the deferred one.
        if (getArguments() != null && getArguments().getInt(ARG_SUBMISSION_STATUS) == STATUS_FAILURE)
            message = R.string.survey_submission_deferred;
        ((TextView)view.findViewById(R.id.tvMessage)).setText(getString(message));

        // Define back button
        view.findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Behaves the same as the system back button.
                getActivity().onBackPressed();
            }
        });

        // Finally return created view
        return view;
    }

    /**
     * Called when the fragment resumes after being placed on the background
     */
    @Override
    public void onResume() {
        super.onResume();
        // Set activity title
        ((FragmentHolder)getActivity()).setTitle(getString(R.string.app_name), null);
    }

}
