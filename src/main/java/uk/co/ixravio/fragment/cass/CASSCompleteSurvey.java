/*
 * The last step of a survey: a fluid-job switch, a final status picked on the generic select-list
 * screen, final notes, and a submit button. Each value is stored as ReportData under this report's
 * id. The switch is written as soon as it changes, and the notes are written in onPause and just
 * before submitting. The status is read back under the key passed to the select list. Submitting
 * requires a stored status. Then ReportHelper.submitReport runs, and either callback deletes the
 * local report, pops back to the job menu and opens the survey end screen with the result.
 */
package uk.co.ixravio.fragment.cass;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import uk.co.ixravio.activity.FragmentHolder;
import uk.co.ixravio.civeng.R;
import uk.co.ixravio.data.DbContext;
import uk.co.ixravio.data.ReportData;
import uk.co.ixravio.dialog.SimpleAlertDialog;
import uk.co.ixravio.helper.ReportHelper;

public class CASSCompleteSurvey extends Fragment
{
	public static final String ARG_REPORT_ID = "_reportId";

	private int reportId = 0;
	private SwitchCompat swFluidJob;
	private Button btnSurveyStatus;
	private EditText etFinalNotes;
	private ProgressDialog dialog;
	private DbContext dbContext;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.fragment_cass_complete_survey, container, false);

		swFluidJob = (SwitchCompat)view.findViewById(R.id.swFluidJob);
		btnSurveyStatus = (Button)view.findViewById(R.id.btnSurveyStatus);
		etFinalNotes = (EditText)view.findViewById(R.id.etFinalNotes);

		dbContext = new DbContext(getActivity());

		if(getArguments() != null)
		{
			reportId = getArguments().getInt(ARG_REPORT_ID);
		}

		swFluidJob.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean checked)
			{
				// Stored as "1" or "0". restoreStates reads this back with "0" as the default.
				String value = checked ? "1" : "0";

				ReportData reportData = new ReportData(reportId, "CompleteJobFluid", value);
				// restoreStates calls setChecked, which can fire this listener. When it does, it
				// only writes back the value that was just read.
				dbContext.insertReportData(reportData);
			}
		});

		btnSurveyStatus.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The last argument is the report key for the chosen status. validateForm and
				// restoreStates later read that same key.
				launchSelectList("i38_SelectFinalStatuses", "FinalStatusID", "FinalStatus", "CompleteFinalStatus");
			}
		});

		view.findViewById(R.id.btnSubmit).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if(validateForm())
				{
					startSubmission();
				}
				else
				{
					new SimpleAlertDialog.Builder(getActivity())
						.setTitle(getString(R.string.survey_error_title))
						.setMessage(getString(R.string.survey_error_validation))
						.build()
						.show(getChildFragmentManager(), "_ERRORDIALOG");
				}
			}
		});

		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		restoreStates();

		((FragmentHolder)getActivity()).setTitle(getString(R.string.survey_complete_survey), null);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		saveStates();
	}

	private boolean validateForm()
	{
		// Any stored value passes. Only a missing row fails validation.
		String status = readDatabaseValue("CompleteFinalStatus", null);

		if(status == null)
		{
			return false;
		}

		return true;
	}

	private void startSubmission()
	{
		// Writes the notes row before submitReport is given the report id.
		saveStates();

		dialog = new ProgressDialog(getActivity());
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setMessage("Please wait, uploading report...");
		dialog.setCancelable(false);
		// The dialog cannot be cancelled, so it stays up until one of the callbacks dismisses it.
		dialog.show();

		ReportHelper.submitReport(getActivity(), reportId, new ReportHelper.ReportCallback()
		{
			@Override
			public void onSuccess(int reportId)
			{
				// The report is removed locally once it has been sent.
				dbContext.deleteReportById(reportId);
				moveToConfirmation(true);
				// Dismissed after navigation has been requested.
				dialog.dismiss();
			}

			@Override
			public void onError(int reportId, String message)
			{
				// Deleted here as well: ReportHelper has put the unsent report in the upload queue,
				// which UploadService sends later.
				dbContext.deleteReportById(reportId);
				moveToConfirmation(false);
				dialog.dismiss();
			}
		});
	}

	private void moveToConfirmation(boolean success)
	{
		((FragmentHolder)getActivity()).popBackStack("_CASS_JOB_MENU");

		// 1 when the report was sent, 2 otherwise
		int status = success ? CASSSurveyEnd.STATUS_SUCCESS : CASSSurveyEnd.STATUS_FAILURE;

		// The survey end screen reads the outcome from "_submitStatus".
		Bundle arguments = new Bundle();
		arguments.putInt("_submitStatus", status);
		((FragmentHolder)getActivity()).navigate(FragmentHolder.SCREEN_CASS_SURVEY_END, arguments);
	}

	private void saveStates()
	{
		ReportData reportData = new ReportData(reportId, "CompleteFinalNotes", etFinalNotes.getText().toString());
		dbContext.insertReportData(reportData);
	}

	private void restoreStates()
	{
		// A report that never touched the switch reads "0" and shows it unchecked.
		String value = readDatabaseValue("CompleteJobFluid", "0");

		if(value.equals("1"))
		{
			swFluidJob.setChecked(true);
		}
		else
		{
			swFluidJob.setChecked(false);
		}

		String status = readDatabaseValue("CompleteFinalStatus", null);

		if(status != null)
		{
			// The tick shows that a status has been picked. Nothing on this screen removes it
			// again.
			btnSurveyStatus.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_tick), null);
		}

		etFinalNotes.setText(readDatabaseValue("CompleteFinalNotes", ""));
	}

	private void launchSelectList(String procName, String procNameId, String procNameTitle, String reportKey)
	{
		Bundle arguments = new Bundle();
		arguments.putString("_procName", procName);
		arguments.putString("_procFieldNameID", procNameId);
		arguments.putString("_procFieldNameTitle", procNameTitle);
		arguments.putInt("_reportId", reportId);
		arguments.putString("_reportKey", reportKey);
		((FragmentHolder)getActivity()).navigate(FragmentHolder.SCREEN_GENERIC_SELECT_LIST, arguments);
	}

	private String readDatabaseValue(String key, String defValue)
	{
		// A missing row makes this return defValue, which may be null, as it is for the status
		// check.
		ReportData reportData = dbContext.getReportData(reportId, key);

		if(reportData != null)
		{
			return reportData.getValue();
		}

		return defValue;
	}
}
