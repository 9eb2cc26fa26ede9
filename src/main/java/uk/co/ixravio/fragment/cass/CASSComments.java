/*
 * Edits free-text comments for one report and stores them as ReportData under the key "Comments"
 * and the report id from the arguments. The text is loaded in onResume and written in onPause, so
 * it survives moving between screens. Next opens the DSLAM photos screen and passes on the same
 * report id.
 */
package uk.co.ixravio.fragment.cass;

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

public class CASSComments extends Fragment
{
	public static final String ARG_REPORT_ID = "_reportId";

	private EditText etComments;
	private DbContext dbContext;
	/**
	 * Stays 0 when no arguments are supplied.
	 */
	private int reportId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.fragment_cass_comments, container, false);

		etComments = (EditText)view.findViewById(R.id.etComments);

		dbContext = new DbContext(getActivity());

		if(getArguments() != null)
		{
			reportId = getArguments().getInt(ARG_REPORT_ID);
		}

		view.findViewById(R.id.btnNext).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Bundle arguments = new Bundle();
				// Reuses this class's key constant, so the next screen must read its report id
				// under the same "_reportId" string.
				arguments.putInt(CASSComments.ARG_REPORT_ID, reportId);
				((FragmentHolder)getActivity()).navigate(FragmentHolder.SCREEN_CASS_DSLAM_PHOTOS, arguments);
			}
		});

		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		restoreInputs();
		((FragmentHolder)getActivity()).setTitle(getString(R.string.survey_comments_title), null);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Saving on pause covers leaving through Next as well as going back.
		saveInputs();
	}

	private void saveInputs()
	{
		ReportData reportData = new ReportData(reportId, "Comments", etComments.getText().toString());
		dbContext.insertReportData(reportData);
	}

	private void restoreInputs()
	{
		ReportData reportData = dbContext.getReportData(reportId, "Comments");

		// With no stored row the field keeps whatever it already holds.
		if(reportData != null)
		{
			etComments.setText(reportData.getValue());
		}
	}
}
